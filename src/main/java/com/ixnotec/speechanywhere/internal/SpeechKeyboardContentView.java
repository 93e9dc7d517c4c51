/*
 * A one-row speech-control bar that builds its own layout in code, sized from the screen and the
 * background image. An options button and a volume meter sit on the left, and the Bluetooth,
 * keyboard and record buttons sit on the right. Paired icons share one spot, and changing their
 * visibility decides which one shows. The view keeps its state in flags (recording, processing,
 * keyboard open, WCIS on) and applies them in updateGUI and the setters. It intercepts every touch
 * and hit-tests the buttons to call the session or the soft-key listener. willShow registers a
 * Bluetooth broadcast receiver and willClose unregisters it, so calls must come in that order.
 */
package com.ixnotec.speechanywhere.internal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

public class SpeechKeyboardContentView extends RelativeLayout
{
  /**
   * Images are loaded once in the constructor and sized with the shared scale ratio, except the
   * progress animations, which updateGUI loads again on each call.
   */
  private BitmapDrawable showkeyboard_drawable;
  private BitmapDrawable hidekeyboard_drawable;
  private BitmapDrawable record_normal_drawable;
  private BitmapDrawable record_active_drawable;
  private BitmapDrawable record_button_drawable;
  private BitmapDrawable optionsbutton_drawable;
  private BitmapDrawable bluetooth_active_drawable;
  private BitmapDrawable bluetooth_passive_drawable;
  private BitmapDrawable backgroundDrawable;

  /**
   * The background, normal, active and spinner views are stacked in one RelativeLayout, so each
   * one shows only through its visibility.
   */
  private ImageView recordbutton_background;
  private ImageView recordbutton_active;
  private ImageView recordbutton_normal;
  private ImageView progressbar;

  /**
   * Both keyboard icons are placed in the same spot, and setKeyboardOpen shows one at a time while
   * setWCISOn can hide both.
   */
  private ImageView keyboardbutton_closed;
  private ImageView keyboardbutton_open;

  private ImageView optionsbutton;

  private VolumeMeter theVolumeMeter;

  private ImageView bluetooth_active;
  private ImageView bluetooth_passive;

  /**
   * animationOn controls only the spinner's visibility, while isRecording picks the red or grey
   * animation and the active or normal microphone icon.
   */
  private boolean animationOn;
  private boolean isRecording;
  private boolean isKeyboardOpen;
  private boolean isWCISOn;

  private BluetoothState bluetoothState;

  /**
   * width is the full screen width, and height is the scaled background height that
   * getContentWidth and getContentHeight report.
   */
  private int width, height;

  private SoftKeyListener softKeyListener;

  public SpeechKeyboardContentView(Context ctx, SoftKeyListener softKeyListener) {
    super(ctx);

    this.softKeyListener = softKeyListener;

    DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();

    ImageView background = new ImageView(ctx);

    backgroundDrawable = (BitmapDrawable) ctx.getResources().getDrawable(SDKResources.getInstance(ctx).drawable.com_ixnotec_speechanywhere_background);

    // set default height to 8% of bigger dimension
    int relativeHeight = (int) (Math.max(metrics.heightPixels, metrics.widthPixels) * 0.08);

    // TODO: think about relative height layout
    double ratio = Math.min(1.0, ((double) relativeHeight) / backgroundDrawable.getIntrinsicHeight());
    
    // The ratio never exceeds 1, so images only shrink. On a 1080x1920 screen the target is
    // 1920*0.08 = 153. With a 200 px background, ratio = 0.765 and height = 153. With a 100 px
    // background, ratio = min(1, 1.53) = 1 and height stays 100.
    height = (int) (backgroundDrawable.getIntrinsicHeight() * ratio);
	width = metrics.widthPixels;
    Logger.t("GUI", "SpeechKeyboardContentView ratio=" + ratio + ", intrinsic=" + backgroundDrawable.getIntrinsicHeight() + ", height=" + height + ", width=" + width);
    
    RelativeLayout.LayoutParams laybackground = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

    background.setLayoutParams(laybackground);
    background.setImageDrawable(backgroundDrawable);
    
    record_normal_drawable = (BitmapDrawable) ctx.getResources().getDrawable(SDKResources.getInstance(ctx).drawable.com_ixnotec_speechanywhere_record_normal);
    record_active_drawable = (BitmapDrawable) ctx.getResources().getDrawable(SDKResources.getInstance(ctx).drawable.com_ixnotec_speechanywhere_record_active);
    record_button_drawable = (BitmapDrawable) ctx.getResources().getDrawable(SDKResources.getInstance(ctx).drawable.com_ixnotec_speechanywhere_record_button);
    showkeyboard_drawable = (BitmapDrawable) ctx.getResources().getDrawable(SDKResources.getInstance(ctx).drawable.com_ixnotec_speechanywhere_showkeyboard);
    hidekeyboard_drawable = (BitmapDrawable) ctx.getResources().getDrawable(SDKResources.getInstance(ctx).drawable.com_ixnotec_speechanywhere_hidekeyboard);
    optionsbutton_drawable = (BitmapDrawable) ctx.getResources().getDrawable(SDKResources.getInstance(ctx).drawable.com_ixnotec_speechanywhere_options);
    bluetooth_passive_drawable = (BitmapDrawable) ctx.getResources().getDrawable(SDKResources.getInstance(ctx).drawable.com_ixnotec_speechanywhere_bluetooth_passive);
    bluetooth_active_drawable = (BitmapDrawable) ctx.getResources().getDrawable(SDKResources.getInstance(ctx).drawable.com_ixnotec_speechanywhere_bluetooth_active);

    // Scale
    int button_height = (int) (showkeyboard_drawable.getIntrinsicHeight() * ratio);
    
    int recordbutton_width = (int) (record_normal_drawable.getIntrinsicWidth() * ratio);
    int recordbutton_background_width = (int) (record_button_drawable.getIntrinsicWidth() * ratio);
    int keyboardbutton_width = (int) (showkeyboard_drawable.getIntrinsicWidth() * ratio);
    int optionsbutton_width = (int) (optionsbutton_drawable.getIntrinsicWidth() * ratio);
    int bluetooth_width = (int) (bluetooth_active_drawable.getIntrinsicWidth() * ratio);

    BitmapDrawable volumeSegment = (BitmapDrawable) ctx.getResources().getDrawable(SDKResources.getInstance(ctx).drawable.com_ixnotec_speechanywhere_volumesegment);
    int volumeSegmentWidth = (int) (volumeSegment.getIntrinsicWidth() * ratio);
    
    // The space kept for the volume meter is ten segment widths, each widened by 2 pixels. With a
    // 10 px segment this gives 120.
    int volumeBarWidth = 10 * (volumeSegmentWidth + 2);
    
    // Padding
    int vertical_padding = (height - button_height) / 2;
    // The gap is the smaller of an eighth of the free row width and 20% of the keyboard button
    // width (at least 4). Example: width 1080 with widths 80+80+100+120 leaves 700/8 = 87, and
    // max(16,4) = 16, so the gap is 16. If the buttons are wider than the screen, the first term
    // goes negative.
    int horizontal_padding = Math.min((width - (keyboardbutton_width
                                                + optionsbutton_width
                                                + recordbutton_width
                                                + volumeBarWidth)) / 8,
                                      Math.max((int) (keyboardbutton_width * 0.2), 4));

    // show keyboard button
    keyboardbutton_closed = new ImageView(ctx);
    keyboardbutton_closed.setImageDrawable(showkeyboard_drawable);
    keyboardbutton_closed.setId(SDKResources.getInstance(ctx).id.com_ixnotec_speechanywhere_keyboardbutton_closed);

    // Each slot is the icon width plus a gap on both sides, at full bar height, with the icon
    // centered in it.
    View keyboardbutton_closed_w = wrapInDoubleRelativeLayout(ctx, keyboardbutton_closed, keyboardbutton_width, button_height, keyboardbutton_width + 2 * horizontal_padding, height);

    // hide keyboard button
    keyboardbutton_open = new ImageView(ctx);
    keyboardbutton_open.setImageDrawable(hidekeyboard_drawable);
    keyboardbutton_open.setId(SDKResources.getInstance(ctx).id.com_ixnotec_speechanywhere_keyboardbutton_open);
    View keyboardbutton_open_w = wrapInDoubleRelativeLayout(ctx, keyboardbutton_open, keyboardbutton_width, button_height, keyboardbutton_width + 2 * horizontal_padding, height);

    // Layouts for the RIGHT side of the screen

    // normal microphone
    recordbutton_normal = new ImageView(ctx);
    recordbutton_normal.setImageDrawable(record_normal_drawable);
    recordbutton_normal.setId(SDKResources.getInstance(ctx).id.com_ixnotec_speechanywhere_recordbutton_normal);
    // The microphone icons are drawn at 90% size inside a slot as wide as the record background
    // image, so they sit inside that frame. The slot is 2 px shorter than the bar.
    View recordbutton_normal_w = wrapInDoubleRelativeLayout(ctx, recordbutton_normal,
        (int) (recordbutton_width * 0.9), (int) (button_height * 0.9),
        recordbutton_background_width + 2 * horizontal_padding, height-2);

    // active microphone
    recordbutton_active = new ImageView(ctx);
    recordbutton_active.setImageDrawable(record_active_drawable);
    recordbutton_active.setId(SDKResources.getInstance(ctx).id.com_ixnotec_speechanywhere_recordbutton_active);
    View recordbutton_active_w = wrapInDoubleRelativeLayout(ctx, recordbutton_active,  
        (int) (recordbutton_width * 0.9), (int) (button_height * 0.9),
        recordbutton_background_width + 2 * horizontal_padding, height-2);

    // microphone button background
    recordbutton_background = new ImageView(ctx);
    recordbutton_background.setImageDrawable(record_button_drawable);
    recordbutton_background.setId(SDKResources.getInstance(ctx).id.com_ixnotec_speechanywhere_recordbutton_background);
    View recordbutton_background_w = wrapInDoubleRelativeLayout(ctx, recordbutton_background, recordbutton_background_width, button_height, recordbutton_background_width + 2 * horizontal_padding, height-2);

    // busy spinner 
    progressbar = new ImageView(ctx);
    // The spinner is a square of 81% of the button height (90% of 90%), centered over the
    // microphone. Its image is set later by updateGUI.
    View progressbar_w = wrapInDoubleRelativeLayout(ctx, progressbar,
      (int) ((button_height * 0.9) * 0.9),
      (int) ((button_height * 0.9) * 0.9),
       recordbutton_background_width + 2 * horizontal_padding, height-2);
    progressbar.setId(SDKResources.getInstance(ctx).id.com_ixnotec_speechanywhere_recordprogressbar);

    // Views added later draw on top, so the spinner sits above the microphone icons, which sit
    // above their background.
    RelativeLayout rl = new RelativeLayout(ctx);
    rl.setVerticalGravity(android.view.Gravity.CENTER_VERTICAL);
    rl.addView(recordbutton_background_w);
    rl.addView(recordbutton_normal_w);
    rl.addView(recordbutton_active_w);
    rl.addView(progressbar_w);
    
    // volume meter
    theVolumeMeter = new VolumeMeter(ctx, ratio, height);
    // The vertical padding centers a meter of bar height around the button height, using the same
    // horizontal gap as the buttons.
    theVolumeMeter.setPadding(horizontal_padding, vertical_padding, horizontal_padding, vertical_padding);

    // WCIS/MCD icon
    optionsbutton = new ImageView(ctx);
    optionsbutton.setImageDrawable(optionsbutton_drawable);
    optionsbutton.setId(SDKResources.getInstance(ctx).id.com_ixnotec_speechanywhere_options);
    View optionsbutton_w = wrapInDoubleRelativeLayout(ctx, optionsbutton, optionsbutton_width, button_height, optionsbutton_width + 2 * horizontal_padding, height);

    // bluetooth icon (active state)
    bluetooth_active = new ImageView(ctx);
    bluetooth_active.setImageDrawable(bluetooth_active_drawable);
    bluetooth_active.setId(SDKResources.getInstance(ctx).id.com_ixnotec_speechanywhere_bluetooth_active);
    View bluetooth_active_w = wrapInDoubleRelativeLayout(ctx, bluetooth_active, bluetooth_width, button_height, bluetooth_width + 2 * horizontal_padding, height);
    
    // bluetooth icon (passive state)
    bluetooth_passive = new ImageView(ctx);
    bluetooth_passive.setImageDrawable(bluetooth_passive_drawable);
    bluetooth_passive.setId(SDKResources.getInstance(ctx).id.com_ixnotec_speechanywhere_bluetooth_passive);
    View bluetooth_passive_w = wrapInDoubleRelativeLayout(ctx, bluetooth_passive, bluetooth_width, button_height, bluetooth_width + 2 * horizontal_padding, height);

    // The two tables are pinned to opposite edges of this layout, so any free width ends up
    // between the left and right groups.
    RelativeLayout.LayoutParams lpLeftmost = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lpLeftmost.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

    RelativeLayout.LayoutParams lpRightmost = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lpRightmost.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

    TableLayout lefttable = new TableLayout(ctx);
    TableRow trl = new TableRow(ctx);
    trl.setLayoutParams(new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    
    RelativeLayout wcisrl = new RelativeLayout(ctx);
    wcisrl.setVerticalGravity(android.view.Gravity.CENTER_VERTICAL);
    wcisrl.addView(optionsbutton_w);

    // In the left row the options button is column 0 and the volume meter is column 1.
    trl.addView(wcisrl, 0);

    LinearLayout ll = new LinearLayout(ctx);
    ll.setVerticalGravity(android.view.Gravity.CENTER);
    trl.setVerticalGravity(android.view.Gravity.CENTER);
    ll.addView(theVolumeMeter);

    trl.addView(ll, 1);
    lefttable.addView(trl);
    
    TableLayout righttable = new TableLayout(ctx);
    TableRow trr = new TableRow(ctx);
    trr.setLayoutParams(new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    
    RelativeLayout keyboardrl = new RelativeLayout(ctx);
    keyboardrl.setVerticalGravity(android.view.Gravity.CENTER_VERTICAL);
    keyboardrl.addView(keyboardbutton_closed_w);
    keyboardrl.addView(keyboardbutton_open_w);
    
    RelativeLayout bluetoothrl = new RelativeLayout(ctx);
    bluetoothrl.setVerticalGravity(android.view.Gravity.CENTER_VERTICAL);
    bluetoothrl.addView(bluetooth_active_w);
    bluetoothrl.addView(bluetooth_passive_w);
    
    
    // In the right row, from left to right, come Bluetooth, keyboard, then the record group.
    trr.addView(bluetoothrl, 0);
    trr.addView(keyboardrl, 1);
    trr.addView(rl, 2);
    righttable.addView(trr);
    
    addView(lefttable, lpLeftmost);
    addView(righttable, lpRightmost);
        
    // The initial state is applied through the setters so that visibilities match the flags.
    // Bluetooth is checked once here, before willShow registers the receiver.
    animationOn = false;
    isRecording = false;

    refreshBluetoothState();
    setProcessing(false);
    setLevelAndQuality(0, AudioQuality.Off);
    setRecording(false);
    setKeyboardOpen(false);
    setWCISOn(false);
  }

  /**
   * Calling this before willShow, or twice, makes the framework throw because the receiver is not
   * registered. One unregister call removes all three filters registered in willShow.
   */
  public void willClose() {
	  Logger.t("GUI", "SpeechKeyboardContentView willClose");
	  getContext().unregisterReceiver(mReceiver);      
  }
  /**
   * The same receiver is registered under three filters: ACL connect, ACL disconnect and SCO audio
   * state. Each arrival triggers refreshBluetoothState.
   */
  public void willShow() {
	  Logger.t("GUI", "SpeechKeyboardContentView willShow");
	    // register for bluetooth announcements
	    getContext().registerReceiver(mReceiver, new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED"));
	    getContext().registerReceiver(mReceiver, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"));
	    getContext().registerReceiver(mReceiver, new IntentFilter("android.media.ACTION_SCO_AUDIO_STATE_UPDATED"));
  }
  
  /**
   * Each broadcast refreshes the Bluetooth icon right away and again 1000 ms later, so a headset
   * or SCO state that settles after the broadcast is still shown.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, final Intent intent) 
      {
        	Logger.t("GUI", "Bluetooth callback: Intent=" + intent.toString() + ", action=" + intent.getAction());
	        refreshBluetoothState();
	
	        // check the state once more after a delay
	        postDelayed( new Runnable() { public void run() { 
	        	Logger.t("GUI", "OnReceive late Bluetooth refresh"); 
	        	refreshBluetoothState();
	        	} } , 1000);
      }
  };
  
  /**
   * Builds an outer box of totalWidth x totalHeight with an inner box of viewWidth x viewHeight
   * centered in it, holding v. For example, a 80 px icon in a 112 px slot gets 16 px on each side.
   */
  public static View wrapInDoubleRelativeLayout(Context ctx, View v, int viewWidth, int viewHeight, int totalWidth, int totalHeight) {
    RelativeLayout rl_inner = new RelativeLayout(ctx);
    rl_inner.setLayoutParams(new RelativeLayout.LayoutParams(viewWidth, viewHeight));
    rl_inner.addView(v);

    RelativeLayout rl_outer = new RelativeLayout(ctx);

    int horizontal_padding = (totalWidth - viewWidth)/2;
    rl_outer.setLayoutParams(new RelativeLayout.LayoutParams(totalWidth, totalHeight));
    
    RelativeLayout.LayoutParams center = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
    center.addRule(RelativeLayout.CENTER_IN_PARENT);

    rl_outer.addView(rl_inner, center);
    return rl_outer;
  }

  public int getContentWidth()
  {
    return width;
  }

  public int getContentHeight()
  {
    return height;
  }

  public BitmapDrawable getBackgroundDrawable()
  {
    return backgroundDrawable;
  }

  /**
   * Refreshes at once and again after 200 ms on the UI queue, so the spinner reflects the latest
   * flags even if another state change lands in between.
   */
  public void setProcessing(boolean status)
  {
    animationOn = status;

    updateGUI();
    progressbar.postDelayed(new Runnable() { public void run() { updateGUI(); } }, 200);
  }
  
  public void setLevelAndQuality(int level, AudioQuality quality)
  {
    theVolumeMeter.setLevelAndQuality(level, quality);
  }

  /**
   * Runs updateGUI again with the current flags, which reloads and restarts the spinner animation.
   */
  public void refreshAnimationState()
  {
    setProcessing(animationOn);
  }

  /**
   * Only stores the flag and schedules updateGUI after 50 ms. The icons and meter therefore change
   * on the next UI pass, not within this call.
   */
  public void setRecording(boolean isRecording)
  {
    this.isRecording = isRecording;
    
    progressbar.postDelayed(new Runnable() { public void run() { updateGUI(); } }, 50);
  }

  /**
   * Returns false when either the BROADCAST_STICKY or the BLUETOOTH permission is missing, which
   * hides the icons. Before Honeycomb the profile API does not exist, so it returns true, and the
   * icon then depends only on whether SCO is on. Any exception from the adapter, such as a device
   * without Bluetooth, is logged and counts as not connected.
   */
  private boolean isBluetoothConnected() {
	  
	if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.BROADCAST_STICKY) != android.content.pm.PackageManager.PERMISSION_GRANTED)
	{
		Logger.t("GUI", "Bluetooth: deliberately disabling Bluetooth because app doesn't have the " + android.Manifest.permission.BROADCAST_STICKY + " permission.");
		return false;		
	}
	if (getContext().checkCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH) != android.content.pm.PackageManager.PERMISSION_GRANTED)
	{
		Logger.t("GUI", "Bluetooth: deliberately disabling Bluetooth because app doesn't have the " + android.Manifest.permission.BLUETOOTH + " permission.");
		return false;		
	}
	
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		Logger.t("GUI", "Bluetooth API not available, returning true");
		return true;
	}
	
	boolean retval = false;
	
	try {
	    // Any headset profile state other than disconnected counts, so "connecting" and
	    // "disconnecting" also report true.
	    retval = (BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) != BluetoothProfile.STATE_DISCONNECTED);
		
	} catch (Exception exc) {
		Logger.w("GUI", "isBluetoothConnected: " + exc.toString());
	}
		
	Logger.t("GUI", "isBluetoothConnected: " + retval);
	return retval;
	
  }
  
  /**
   * Maps to three states: no headset hides both icons, a headset with SCO off shows the passive
   * icon, and SCO on shows the active icon.
   */
  private void refreshBluetoothState() {
	  if (! isBluetoothConnected()) {
		  setBluetoothState(BluetoothState.NOT_AVAILABLE);
	  } else {
		  AudioManager am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
		  Logger.t("GUI", "am.isBluetoothScoOn()=" + am.isBluetoothScoOn());
		  if (am.isBluetoothScoOn()) {
			  setBluetoothState(BluetoothState.ON);
		  } else {
			  setBluetoothState(BluetoothState.OFF);
		  }
	  }
  }
  
  public enum BluetoothState {NOT_AVAILABLE, OFF, ON};
  
  /**
   * Only one Bluetooth icon is ever visible, and in NOT_AVAILABLE neither is, which also makes
   * both untappable in handleTouch.
   */
  public void setBluetoothState(BluetoothState state) {
    if(state==BluetoothState.NOT_AVAILABLE) {
        bluetooth_active.setVisibility(View.INVISIBLE);
        bluetooth_passive.setVisibility(View.INVISIBLE);
    } else if(state==BluetoothState.OFF) {
        bluetooth_active.setVisibility(View.INVISIBLE);
        bluetooth_passive.setVisibility(View.VISIBLE);
    } else {
      bluetooth_active.setVisibility(View.VISIBLE);
      bluetooth_passive.setVisibility(View.INVISIBLE);
    }
    bluetoothState = state;
  }

  /**
   * A new AnimationDrawable is loaded and started on each call, red while recording and grey
   * otherwise. The spinner stays invisible unless animationOn is true. Clearing the image first
   * leaves only the animated background drawn.
   */
  private void updateGUI()
  {
    Context ctx = progressbar.getContext();

    progressbar.setVisibility(animationOn ? View.VISIBLE : View.INVISIBLE);

    if (isRecording)
    {
      recordbutton_active.setVisibility(View.VISIBLE);
      recordbutton_normal.setVisibility(View.INVISIBLE);

      progressbar.setImageDrawable(null);

      AnimationDrawable progressbar_animation_red = (AnimationDrawable) ctx.getResources().getDrawable(SDKResources.getInstance(ctx).drawable.com_ixnotec_speechanywhere_progressanimation_red);

      progressbar.setBackgroundDrawable(progressbar_animation_red);
      progressbar_animation_red.start();
    }
    else
    {
      recordbutton_active.setVisibility(View.INVISIBLE);
      recordbutton_normal.setVisibility(View.VISIBLE);

      progressbar.setImageDrawable(null);

      AnimationDrawable progressbar_animation_grey = (AnimationDrawable) ctx.getResources().getDrawable(SDKResources.getInstance(ctx).drawable.com_ixnotec_speechanywhere_progressanimation_grey);

      progressbar.setBackgroundDrawable(progressbar_animation_grey);
      progressbar_animation_grey.start();
    }
    
    // reset meter:
    if (! isRecording) {
    	setLevelAndQuality(0, AudioQuality.Off);
    }
  }

  /**
   * This does not check isWCISOn, so calling it while WCIS is on makes one keyboard icon visible
   * again.
   */
  public void setKeyboardOpen(boolean isOpen)
  {
    if(isOpen)
    {
    	keyboardbutton_open.setVisibility(View.VISIBLE);
    	keyboardbutton_closed.setVisibility(View.INVISIBLE);
    }
    else
    {
    	keyboardbutton_open.setVisibility(View.INVISIBLE);
    	keyboardbutton_closed.setVisibility(View.VISIBLE);
    } 
    isKeyboardOpen = isOpen;
  }
  
  public boolean isKeyboardOpen()
  {
    return isKeyboardOpen;
  }

  /**
   * Turning WCIS on hides both keyboard icons, so the keyboard cannot be toggled. Turning it off
   * restores whichever icon matches the last stored keyboard state.
   */
  public void setWCISOn(boolean isOn)
  {
	
    if (isOn)
    {
    	keyboardbutton_open.setVisibility(View.INVISIBLE);
    	keyboardbutton_closed.setVisibility(View.INVISIBLE);
    }
    else
    {
      // trigger the reset of the keyboard buttons:
      setKeyboardOpen(isKeyboardOpen);
    }
    isWCISOn = isOn;
  }

  /**
   * Returning true takes every touch from the child views. All button behavior therefore lives in
   * handleTouch, and the child ImageViews never receive clicks.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev)
  {
    handleTouch(ev);
    return true;
  }

  /**
   * Acts only on ACTION_DOWN, so each tap fires once. Each button is tested on its own with a
   * shared Rect, and only visible buttons can match. Bluetooth and keyboard pairs never have both
   * icons visible, so one tap fires at most one of each pair.
   */
  private void handleTouch(MotionEvent event)
  {
    int x = (int) event.getX();
    int y = (int) event.getY();

    Rect rect = null;
    boolean visible = false;

    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
    	rect = new Rect();

        visible = false;
        if (recordbutton_background.getVisibility() == View.VISIBLE)
        {
          visible = recordbutton_background.getGlobalVisibleRect(rect);
        }
        if (visible && rect.contains(x,y))
        {
          // The session decides the new recording state, and the view changes only when
          // setRecording or setProcessing is called back.
          SessionImplementation.getSessionImplementationInstance().toggleRecording();
        }

        
        visible = false;
        // The closed icon is checked before the open one because both share a rectangle.
        // isKeyboardOpen decides whether to hide or show, and the flag changes only when
        // setKeyboardOpen is called later.
        if (keyboardbutton_closed.getVisibility() == View.VISIBLE)
        {
          visible = keyboardbutton_closed.getGlobalVisibleRect(rect);
        }
        else if (keyboardbutton_open.getVisibility() == View.VISIBLE)
        {
          visible = keyboardbutton_open.getGlobalVisibleRect(rect);
        }
        if (visible && rect.contains(x,y) )
        {
          if (isKeyboardOpen)
          {
            softKeyListener.hideSoftKeyboard();
          }
          else
          {
            softKeyListener.showSoftKeyboard();
          }
        }

        visible = false;
        if (bluetooth_passive.getVisibility() == View.VISIBLE)
        {
          visible = bluetooth_passive.getGlobalVisibleRect(rect);
        }
        if (visible && rect.contains(x,y) )
        {
          AudioManager am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
          Logger.t("GUI", "Starting Bluetooth SCO");
      	  // Starting SCO does not swap the icon here. The swap happens when the SCO state
      	  // broadcast reaches mReceiver and refreshBluetoothState runs.
      	  am.startBluetoothSco();
        }
        
        visible = false;
        if (bluetooth_active.getVisibility() == View.VISIBLE)
        {
          visible = bluetooth_active.getGlobalVisibleRect(rect);
        }
        if (visible && rect.contains(x,y) )
        {
          AudioManager am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
          Logger.t("GUI", "Stopping Bluetooth SCO");
          am.stopBluetoothSco();
        }
        
        visible = false;
        if (optionsbutton.getVisibility() == View.VISIBLE)
        {
          visible = optionsbutton.getGlobalVisibleRect(rect);
        }
        if (visible && rect.contains(x,y) )
        {
          // This toggles based on isWCISOn but does not change that flag. It flips only when
          // setWCISOn is called, and until then further taps repeat the same action.
          if (isWCISOn)
          {
            softKeyListener.hideWCIS();
            SessionImplementation.getSessionImplementationInstance().hideView();
          }
          else
          {
            softKeyListener.showWCIS();
            SessionImplementation.getSessionImplementationInstance().showView("commands");            
          }
        }        
    }
  }

}

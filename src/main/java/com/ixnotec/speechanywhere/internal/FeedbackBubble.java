/*
 * Shows a small floating bubble with a ten-bar level meter, a flame image that can animate, a stop
 * button and an arrow toward the anchor view. The constructor first resolves all resource IDs into
 * static fields. It then inflates the layout, sizes the window in density-scaled pixels and puts
 * every part into its idle state. Callers drive the display through setProcessing and
 * setLevelAndQuality, and every show and update override recomputes the arrow and forces the flame
 * state to be re-applied. A press inside an enlarged stop-button area shows the tapped image, and
 * the matching release asks the session implementation instance to stop recording.
 */
package com.ixnotec.speechanywhere.internal;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Passes itself to setTouchInterceptor in the constructor, which is how onTouch comes to receive
 * the window's touch events.
 */
public class FeedbackBubble extends MyPopupWindow implements View.OnTouchListener {

	/**
	 * Fraction by which the stop-button hit box grows: lower bounds are multiplied by 0.5 and
	 * upper bounds by 1.5. The scaling is about the origin, not the button's center, so the box
	 * also shifts. At density 2 the x range becomes 15 to 117 px instead of 30 to 78. The field is
	 * not final, so a change affects every instance.
	 */
	static float STOP_BUTTON_ACTIVE_AREA_EXTENSION = 0.5f;

	/**
	 * Ten resource IDs per color, with index i holding bar i+1. These and the other static IDs are
	 * shared by all instances and rewritten by initIDs on each construction.
	 */
	static int[] volumebarDisabledIDs;
	static int[] volumebarRedIDs;
	static int[] volumebarYellowIDs;
	static int[] volumebarGreenIDs;
	static int arrow_topID;
	static int arrow_bottomID;
	static int stop_defaultID;
	static int stop_tapID;
	static int flameID;
	static int flameanimationdrawableID;
	static int flamedrawableID;
	static int feedback_bubbleID;

	/**
	 * Root of the inflated layout; every findViewById lookup goes through it, so the display
	 * methods depend on it being set first.
	 */
	private View contentView;
	/**
	 * Display density from DisplayMetrics, used to turn dp values into pixels; at density 1.5 the
	 * window becomes 282 by 84 px.
	 */
	private float scale;
	/**
	 * Set only by a press inside the stop-button area and cleared on every release. A release
	 * therefore stops recording only when the same gesture began on the button.
	 */
	private boolean touchedStopButton;
	/**
	 * Whether the flame currently has the animated drawable. It lets setProcessing skip a request
	 * for the state already in place, and lets show and update re-apply that state.
	 */
	private boolean animationOn;


	public FeedbackBubble(Context ctx) {
		super(ctx);
		Logger.t("GUI", "FeedbackBubble constructor enter", this.getClass().getSimpleName(), "constructor", 30);

		// resolve SDK.IDs

		initIDs(SDKResources.getInstance(ctx));

		// initIDs has to run before this, because feedback_bubbleID, used for the inflation, is
		// set there.
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(feedback_bubbleID, null, false);
		setContentView(contentView);

		scale = ctx.getResources().getDisplayMetrics().density;
		// input method needed
	    setInputMethodMode(INPUT_METHOD_NEEDED);

	    // Fixed 188 by 56 dp, with the pixel size truncated to int.
	    setWidth((int)(188*scale));
	    setHeight((int)(56*scale));

		setBackgroundDrawable(new BitmapDrawable());
		setClippingEnabled(true);

	    setTouchable(true);
	    setTouchInterceptor(this);

	    // Both arrows start hidden; fixArrow shows one only once the window is shown or updated.
	    contentView.findViewById(arrow_bottomID).setVisibility(View.INVISIBLE);
	    contentView.findViewById(arrow_topID).setVisibility(View.INVISIBLE);

	    animationOn = false;
	    // With animationOn false and force false, neither branch of setProcessing runs, so the
	    // flame keeps whatever background the layout gave it.
	    setProcessing(false);
	    // Clears the meter: all bars show the disabled image and none is colored.
	    setLevelAndQuality(0, AudioQuality.Off);
	    setStopButtonStatus(false);

		Logger.t("GUI", "FeedbackBubble constructor exit", this.getClass().getSimpleName(), "constructor", 46);
	}

	/**
	 * Never forces, so asking for the state already in place changes nothing.
	 */
	public void setProcessing(boolean status) {
		setProcessing(status, false);
	}

	private void setProcessing(boolean status, boolean force) {
		// status==true -> start (or continue) flame animation
		// status==false -> just display flame
		Logger.t("GUI", "FeedbackBubble setProcessing(" + status + "," + force + ") enter", this.getClass().getSimpleName(), "setProcessing", 30);

		ImageView img = (ImageView) contentView.findViewById(flameID);
		// A start runs only when not already animating, unless forced. A forced start sets the
		// background again and calls start again. Example: setProcessing(true) twice sets the
		// background once, but a later show or update sets it once more.
		if (status && (animationOn == false || force == true)) {
			img.setBackgroundResource(flameanimationdrawableID);
			// The cast requires the drawable named by flameanimationdrawableID to be an
			// AnimationDrawable; any other type throws ClassCastException here.
			AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
			frameAnimation.start();
			animationOn = true;
		}
		else if (status == false && (animationOn == true || force == true)) {
			img.setBackgroundResource(flamedrawableID);
			animationOn = false;
		}
	}

	public void setLevelAndQuality(int level, AudioQuality quality) {
		// set level 1-10, green=ok, yellow=soft, red=loud/noisy
		// level 0 means all disabled

		for (int i=0; i<=9; i++) {
			// Each call first resets all ten bars to disabled with no color, so the display
			// reflects only the latest call.
			contentView.findViewById(volumebarDisabledIDs[i]).setVisibility(View.VISIBLE);
			contentView.findViewById(volumebarGreenIDs[i]).setVisibility(View.INVISIBLE);
			contentView.findViewById(volumebarYellowIDs[i]).setVisibility(View.INVISIBLE);
			contentView.findViewById(volumebarRedIDs[i]).setVisibility(View.INVISIBLE);
		}

		// Off and BelowVA leave the reset state whatever level is passed, and so does any quality
		// not tested below.
		if (quality == AudioQuality.Off || quality == AudioQuality.BelowVA) {
			// must be already disabled
			Logger.t("GUI", "setLevelAndQuality exit 1", this.getClass().getSimpleName(), "setLevelAndQuality", 69);
			return;
		}

		// level counts lit bars from index 0: level 4 with OK makes indices 0 to 3 green. Zero or
		// a negative level lights none. A level above 10 runs past the ten-slot array and throws
		// ArrayIndexOutOfBoundsException after the first ten are lit.
		if (quality == AudioQuality.OK){
			for (int i=0; i<=level-1; i++) {
				// The disabled images stay VISIBLE underneath the colored ones.
				contentView.findViewById(volumebarGreenIDs[i]).setVisibility(View.VISIBLE);
			}
		}
		if (quality == AudioQuality.tooSoft){
			for (int i=0; i<=level-1; i++) {
				contentView.findViewById(volumebarYellowIDs[i]).setVisibility(View.VISIBLE);
			}
		}
		// Too loud and too noisy share the red bars.
		if (quality == AudioQuality.tooLoud || quality == AudioQuality.tooNoisy){
			for (int i=0; i<=level-1; i++) {
				contentView.findViewById(volumebarRedIDs[i]).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * After the window appears, the arrow and the flame state are brought up to date.
	 */
	public void showAsDropDown(View anchor, int xoff, int yoff)  {

		Logger.t("GUI", "showAsDropDown(View, int, int) enter, view=" + anchor, this.getClass().getSimpleName(), "showAsDropDown", 92);

		try {
			super.showAsDropDown(anchor, xoff, yoff);
			fixArrow();
			setProcessing(animationOn, true);
		}
		catch (Exception ex) {
			// An exception from the super call, fixArrow or setProcessing is logged with its stack
			// trace and not rethrown, and the steps after the one that threw are skipped.
			Logger.w("GUI", "showAsDropDown(View, int, int) exception: " + ex.toString(), this.getClass().getSimpleName(), "showAsDropDown(View, int, int)", 95);
			for (StackTraceElement ste : ex.getStackTrace()) {
				Logger.w("GUI", ste.toString(), this.getClass().getSimpleName(), "showAsDropDown(View, int, int)", 95);
			}
		}

		Logger.t("GUI", "showAsDropDown(View, int, int) exit", this.getClass().getSimpleName(), "showAsDropDown", 95);
	}

	/**
	 * Each update overload keeps the same order: the superclass moves or resizes first, so
	 * fixArrow reads isAboveAnchor after the move, and then the flame state is forced back.
	 */
	public void update(View anchor, int xoff, int yoff, int width, int height) {
		Logger.t("GUI", "update(View, int, int, int, int) enter", this.getClass().getSimpleName(), "update", 100);
		super.update(anchor, xoff, yoff, width, height);
		fixArrow();
		setProcessing(animationOn, true);
		Logger.t("GUI", "update(View, int, int, int, int) exit", this.getClass().getSimpleName(), "update", 103);
	}

	/**
	 * Same sequence as the other update overloads, without new position or size.
	 */
	public void update() {
		Logger.t("GUI", "update() enter", this.getClass().getSimpleName(), "update", 108);
		super.update();
		fixArrow();
		setProcessing(animationOn, true);
		Logger.t("GUI", "update() exit", this.getClass().getSimpleName(), "update", 111);
	}

	public void update(int x, int y, int width, int height) {
		Logger.t("GUI", "update(int,  int,  int, int)", this.getClass().getSimpleName(), "update", 116);
		super.update(x, y, width, height);
		fixArrow();
		setProcessing(animationOn, true);
		Logger.t("GUI", "update(int,  int,  int, 119)", this.getClass().getSimpleName(), "update", 116);
	}

	public void update(int x, int y, int width, int height, boolean force) {
		Logger.t("GUI", "update(int, int, int, int, boolean) enter", this.getClass().getSimpleName(), "update", 132);
		super.update(x, y, width, height, force);
		fixArrow();
		setProcessing(animationOn, true);
		Logger.t("GUI", "update(int, int, int, int, boolean) exit", this.getClass().getSimpleName(), "update", 135);
	}

	public void update(View anchor, int width, int height)  {
		Logger.t("GUI", "update(View, int, int) enter", this.getClass().getSimpleName(), "update", 140);
	    super.update(anchor, width, height);
	    fixArrow();
	    setProcessing(animationOn, true);
	    Logger.t("GUI", "update(View, int, int) exit", this.getClass().getSimpleName(), "update", 143);
	}

	/**
	 * Exactly one arrow is visible afterward: the bottom one when the window sits above its
	 * anchor, the top one otherwise.
	 */
	private void fixArrow() {
		Logger.t("GUI", "fixArrow enter", this.getClass().getSimpleName(), "fixArrow", 147);
		if (isAboveAnchor()) {
		    contentView.findViewById(arrow_bottomID).setVisibility(View.VISIBLE);
		    contentView.findViewById(arrow_topID).setVisibility(View.INVISIBLE);
		}
		else {
			contentView.findViewById(arrow_bottomID).setVisibility(View.INVISIBLE);
		    contentView.findViewById(arrow_topID).setVisibility(View.VISIBLE);
		}
		Logger.t("GUI", "fixArrow exit", this.getClass().getSimpleName(), "fixArrow", 155);
	}

	/**
	 * Returns true for every event, marking each as handled, after passing it to handleTouch.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		handleTouch(event);
		return true;
	}

	/**
	 * Swaps between the two stop images so exactly one is visible; touchedStopButton is left to
	 * the caller.
	 */
	private void setStopButtonStatus(boolean tapped) {
		if (tapped) {
			contentView.findViewById(stop_defaultID).setVisibility(View.INVISIBLE);
			contentView.findViewById(stop_tapID).setVisibility(View.VISIBLE);
		}
		else {
			contentView.findViewById(stop_tapID).setVisibility(View.INVISIBLE);
			contentView.findViewById(stop_defaultID).setVisibility(View.VISIBLE);
		}
	}

	private void handleTouch(MotionEvent event) {
		// Coordinates are relative to the view that received the event and are truncated to whole
		// pixels before the hit test.
		int x = (int)event.getX();
		int y = (int)event.getY();

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Is inside the stop button?
			if ((15.F*scale)*(1.F-STOP_BUTTON_ACTIVE_AREA_EXTENSION) <= x && x <= (39.F*scale)*(1.F+STOP_BUTTON_ACTIVE_AREA_EXTENSION)
				&& (17.F*scale)*(1.F-STOP_BUTTON_ACTIVE_AREA_EXTENSION) <= y && y <= (34.F*scale)*(1.F+STOP_BUTTON_ACTIVE_AREA_EXTENSION)) {
				// The bounds are the dp values 15 to 39 by 17 to 34, scaled by density and then
				// widened by the extension; at density 1 that is x 7.5 to 58.5 and y 8.5 to 51.
				setStopButtonStatus(true);
				touchedStopButton = true;
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Recording stops on release, not on press, and only if the press landed in the area;
			// where the finger is at release is not checked.
			if (touchedStopButton == true) {
				// Stop recording
				SessionImplementation.getSessionImplementationInstance().stopRecording();
			}
			// The image and the flag reset on every ACTION_UP. ACTION_MOVE and ACTION_CANCEL
			// change neither, so after a cancelled press both stay set until the next ACTION_UP.
			setStopButtonStatus(false);
			touchedStopButton = false;
		}
	}


	/**
	 * Fills every static ID field from the SDKResources lookups; the constructor calls it before
	 * inflating, since the layout ID comes from here.
	 */
	private void initIDs(SDKResources sdkr) {
		// initialize IDs
		volumebarDisabledIDs = new int[10];
		volumebarDisabledIDs[0] = sdkr.id.com_ixnotec_speechanywhere_volumebar_1_disabled;
		volumebarDisabledIDs[1] = sdkr.id.com_ixnotec_speechanywhere_volumebar_2_disabled;
		volumebarDisabledIDs[2] = sdkr.id.com_ixnotec_speechanywhere_volumebar_3_disabled;
		volumebarDisabledIDs[3] = sdkr.id.com_ixnotec_speechanywhere_volumebar_4_disabled;
		volumebarDisabledIDs[4] = sdkr.id.com_ixnotec_speechanywhere_volumebar_5_disabled;
		volumebarDisabledIDs[5] = sdkr.id.com_ixnotec_speechanywhere_volumebar_6_disabled;
		volumebarDisabledIDs[6] = sdkr.id.com_ixnotec_speechanywhere_volumebar_7_disabled;
		volumebarDisabledIDs[7] = sdkr.id.com_ixnotec_speechanywhere_volumebar_8_disabled;
		volumebarDisabledIDs[8] = sdkr.id.com_ixnotec_speechanywhere_volumebar_9_disabled;
		volumebarDisabledIDs[9] = sdkr.id.com_ixnotec_speechanywhere_volumebar_10_disabled;

		volumebarRedIDs = new int[10];
		volumebarRedIDs[0] = sdkr.id.com_ixnotec_speechanywhere_volumebar_1_red;
		volumebarRedIDs[1] = sdkr.id.com_ixnotec_speechanywhere_volumebar_2_red;
		volumebarRedIDs[2] = sdkr.id.com_ixnotec_speechanywhere_volumebar_3_red;
		volumebarRedIDs[3] = sdkr.id.com_ixnotec_speechanywhere_volumebar_4_red;
		volumebarRedIDs[4] = sdkr.id.com_ixnotec_speechanywhere_volumebar_5_red;
		volumebarRedIDs[5] = sdkr.id.com_ixnotec_speechanywhere_volumebar_6_red;
		volumebarRedIDs[6] = sdkr.id.com_ixnotec_speechanywhere_volumebar_7_red;
		volumebarRedIDs[7] = sdkr.id.com_ixnotec_speechanywhere_volumebar_8_red;
		volumebarRedIDs[8] = sdkr.id.com_ixnotec_speechanywhere_volumebar_9_red;
		volumebarRedIDs[9] = sdkr.id.com_ixnotec_speechanywhere_volumebar_10_red;

		volumebarYellowIDs = new int[10];
		volumebarYellowIDs[0] = sdkr.id.com_ixnotec_speechanywhere_volumebar_1_yellow;
		volumebarYellowIDs[1] = sdkr.id.com_ixnotec_speechanywhere_volumebar_2_yellow;
		volumebarYellowIDs[2] = sdkr.id.com_ixnotec_speechanywhere_volumebar_3_yellow;
		volumebarYellowIDs[3] = sdkr.id.com_ixnotec_speechanywhere_volumebar_4_yellow;
		volumebarYellowIDs[4] = sdkr.id.com_ixnotec_speechanywhere_volumebar_5_yellow;
		volumebarYellowIDs[5] = sdkr.id.com_ixnotec_speechanywhere_volumebar_6_yellow;
		volumebarYellowIDs[6] = sdkr.id.com_ixnotec_speechanywhere_volumebar_7_yellow;
		volumebarYellowIDs[7] = sdkr.id.com_ixnotec_speechanywhere_volumebar_8_yellow;
		volumebarYellowIDs[8] = sdkr.id.com_ixnotec_speechanywhere_volumebar_9_yellow;
		volumebarYellowIDs[9] = sdkr.id.com_ixnotec_speechanywhere_volumebar_10_yellow;

		volumebarGreenIDs = new int[10];
		volumebarGreenIDs[0] = sdkr.id.com_ixnotec_speechanywhere_volumebar_1_green;
		volumebarGreenIDs[1] = sdkr.id.com_ixnotec_speechanywhere_volumebar_2_green;
		volumebarGreenIDs[2] = sdkr.id.com_ixnotec_speechanywhere_volumebar_3_green;
		volumebarGreenIDs[3] = sdkr.id.com_ixnotec_speechanywhere_volumebar_4_green;
		volumebarGreenIDs[4] = sdkr.id.com_ixnotec_speechanywhere_volumebar_5_green;
		volumebarGreenIDs[5] = sdkr.id.com_ixnotec_speechanywhere_volumebar_6_green;
		volumebarGreenIDs[6] = sdkr.id.com_ixnotec_speechanywhere_volumebar_7_green;
		volumebarGreenIDs[7] = sdkr.id.com_ixnotec_speechanywhere_volumebar_8_green;
		volumebarGreenIDs[8] = sdkr.id.com_ixnotec_speechanywhere_volumebar_9_green;
		volumebarGreenIDs[9] = sdkr.id.com_ixnotec_speechanywhere_volumebar_10_green;

	    arrow_topID = sdkr.id.com_ixnotec_speechanywhere_arrow_top;
	    arrow_bottomID = sdkr.id.com_ixnotec_speechanywhere_arrow_bottom;
	    stop_defaultID = sdkr.id.com_ixnotec_speechanywhere_stop_default;
	    stop_tapID = sdkr.id.com_ixnotec_speechanywhere_stop_tap;
	    flameID = sdkr.id.com_ixnotec_speechanywhere_flame;
	    // The flame view's two backgrounds, the animated one for processing and the still one
	    // otherwise; these are drawable IDs, not view IDs.
	    flameanimationdrawableID = sdkr.drawable.com_ixnotec_speechanywhere_flameanimationdrawable;
	    flamedrawableID = sdkr.drawable.com_ixnotec_speechanywhere_flame;
	    // The layout that the constructor inflates into contentView.
	    feedback_bubbleID = sdkr.layout.com_ixnotec_speechanywhere_feedback_bubble;
	}
}

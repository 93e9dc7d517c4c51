/*
 * Connects a voice-input controller to an Android host view (the parent VuiController), which
 * forwards its lifecycle, layout, measure, touch and pre-IME key callbacks to the public methods
 * here. Those callbacks update one shared state object, whose vuiEnabledObject is always used as a
 * VuiEnabledViewCollection, and keep two overlays in step with the host size: a SpeechKeyboard
 * popup along the bottom and a WCIS view added to the top of the parent. Measurement is deferred:
 * onMeasure posts a callback that calls onSizeChanged, which rebuilds the WCIS and recreates the
 * popup. For speech, updateDomainModel gathers the eligible EditTexts in reading order and turns
 * them into DomainModel nodes. init must run before anything else, and the constructor calls it.
 */
package com.ixnotec.speechanywhere.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnotec.speechanywhere.VuiController;
import com.ixnotec.speechanywhere.VuiControllerEventListener;
import com.ixnotec.speechanywhere.internal.applicationcommands.ApplicationCommandsInfo;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceEndEvent;
import com.ixnotec.speechanywhere.internal.events.local.VolumeEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Also listens to global focus changes, gestures from its own GestureDetector, and soft-key
 * callbacks from the SpeechKeyboard, which receives this object as its listener.
 */
@SuppressWarnings ({})
public class VuiControllerImplementation_Android
		extends VuiControllerImplementation 
		implements ViewTreeObserver.OnGlobalFocusChangeListener, GestureDetector.OnGestureListener, SoftKeyListener
{

	// Swipe thresholds used in onFling: a horizontal move of at least 60 px with a horizontal
	// speed of at least 200 px per second counts as a swipe, unless the vertical drift exceeds 120
	// px.
	private static final int SWIPE_MIN_DISTANCE = 60;
	private static final int SWIPE_MAX_OFF_PATH = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	// Smallest and largest heights seen by onSizeChanged since the last width change, with -1
	// meaning not yet set; their spread drives the guess whether the soft keyboard is open.
	private int minHeight = -1, maxHeight = -1;
	
	//Variables for WCIS
	private int wcisHeight;
	private boolean wcisSizeChanged = true;
	
	protected VuiController parent;
	
 	private GestureDetector gestureDetector;
	
	private boolean isFirstMeasurement = true;
	private boolean willResurrect = false;
	
	// Result of the height heuristic in onSizeChanged; dispatchKeyEventPreIme uses it to decide
	// whether Back closes the soft keyboard or dismisses the WCIS.
	private boolean isKeyboardOpen;
	
	// Replaced by a new instance whenever showSpeechKeyboard finds a pending size change or the
	// popup not showing; its height is subtracted from the space given to the other children.
	private SpeechKeyboard theSpeechKeyboard;
	
	// Last size passed on to onSizeChanged, compared against the last size seen by onMeasure when
	// the deferred callback runs.
	private int lastSetWidth;
	private int lastSetHeight;
	// Latest size reported by onMeasure, written on every measure pass before the deferred check.
	private int lastMeasuredWidth;
	private int lastMeasuredHeight;
	
	// Parent height minus the speech keyboard height, refreshed on every onSizeChanged;
	// measureChild and measureChildWithMargins give the WCIS exactly this height.
	private int trueWcisHeight;

	// The parent's context is handed to the superclass and init runs once, so every field below is
	// ready before the parent forwards any callback.
	public VuiControllerImplementation_Android(VuiController parentView) {
		super(parentView.getContext());
		this.parent = parentView;
		
		init();
	}
	
	@Override
	protected void init(){
		// Order matters: the new state object must exist before updateListener and
		// fetchCustomAttrs write into it, and the popup must be created before any layout pass
		// calls showSpeechKeyboard.
		Logger.t("GUI", "Init enter", this.getClass().getSimpleName(), "init", 81);

		super.init();
		parent.setSaveEnabled(true);
		isFirstMeasurement = true;
		speechKeyboardSizeChanged = true;
		state = new VuiControllerState_Android();
		
		updateListener();
		
		theSpeechKeyboard = new SpeechKeyboard(parent.getContext(), this);

		gestureDetector = new GestureDetector(this); 
				
		// Routes every focus change in the parent's view tree to onGlobalFocusChanged, which moves
		// VUI focus along with it.
		parent.getViewTreeObserver().addOnGlobalFocusChangeListener(this);
		
		fetchCustomAttrs();
		
		parent.setFocusable(true);
		
		Logger.t("GUI", "Init exit", this.getClass().getSimpleName(), "init", 92);
	}
	
	public void fetchCustomAttrs(){
		// The parent's tag must be a String or null; any other tag object fails this cast. Without
		// a tag the attributes fall back to a freshly constructed VuiControllerAttributes.
		String attrString = (String) parent.getTag();
		if(attrString != null){
			state.attributes = Serializer.splitVuiControllerAttributes(attrString);
		}
		else{
			state.attributes = new VuiControllerAttributes();
		}
	}
	
	private void updateListener(){
		// Called from init and again after a restore, because the restored state carries its own
		// view collection that needs the listener set again. When the context does not implement
		// the interface, only the collection's listener is cleared and this.listener is left as it
		// was.
		if(VuiControllerEventListener.class.isInstance(parent.getContext())){
			Logger.i("GUI", "Parent activity implements VuiControllerEventListener, registering callback.", this.getClass().getSimpleName(),"init", 81);
			
			((VuiEnabledViewCollection)state.vuiEnabledObject).setVuiControllerEventListener((VuiControllerEventListener) parent.getContext());
			this.listener = (VuiControllerEventListener) parent.getContext();
		}
		else{
			Logger.i("GUI", "Parent activity does not implement VuiControllerEventListener.", this.getClass().getSimpleName(),"init", 81);
			((VuiEnabledViewCollection)state.vuiEnabledObject).setVuiControllerEventListener(null);
		}
	}

	@Override
	public void setConceptName(View v, String name){
		Logger.t("GUI","setConceptName(view="+v+", name="+name+")", this.getClass().getSimpleName(), "setConceptName", 81);
		// A null view is ignored rather than passed to the collection; enableView below follows
		// the same rule.
		if(v != null){
			((VuiEnabledViewCollection)state.vuiEnabledObject).setConceptName(v, name);
		}
	}

	@Override
	public void enableView(View v, boolean enabled){	
		Logger.t("GUI","enableView(view="+v+", enabled="+enabled+")", this.getClass().getSimpleName(),"enableView", 81);
		if(v != null){
			((VuiEnabledViewCollection)state.vuiEnabledObject).enableView(v, enabled);
		}
	}
	
	protected int getId() {
		return parent.getId();
	}
	
	////////////////////////////////////////////
	// Lifecycle methods
	//////////////////////////////////////////
	public Parcelable onSaveInstanceState(Parcelable superParcel) {
		// Marks that the state is being saved, so a detach that follows does not stop recording.
		Logger.t("GUI", "onSaveInstanceState(VuiController) enter", this.getClass().getSimpleName(), "onSaveInstanceState", 158);
		willResurrect = true;
		
		Bundle bundle = new Bundle();
		// The controller state and the parent's own saved state go into one Bundle under two keys;
		// onRestoreInstanceState reads back only the controller state entry.
		bundle.putParcelable("VuiControllerState_Android", state);
		bundle.putParcelable("superState", superParcel);

		Logger.t("GUI", "onSaveInstanceState(VuiController) exit",this.getClass().getSimpleName(),"onSaveInstanceState", 158);

		return bundle;
	}
	
	public void onRestoreInstanceState(Parcelable state) {
		Logger.t("GUI", "onRestoreInstanceState(VuiController) enter", this.getClass().getSimpleName(), "onRestoreInstanceState", 168);
		
		// The argument must be the Bundle built by onSaveInstanceState, or the cast fails; the
		// listener is then registered again on the restored collection.
		this.state = (VuiControllerState) ((Bundle)state).getParcelable("VuiControllerState_Android");
		updateListener();

		Logger.t("GUI", "onRestoreInstanceState exit",this.getClass().getSimpleName(),"onRestoreInstanceState", 180);
	}
	
	public void onDetachedFromWindow() {
		Logger.t("GUI","onDetachedFromWindow enter",this.getClass().getSimpleName(),"onDetachedFromWindow", 186);

		// Both overlays are removed before the window goes away, whether or not recording
		// continues.
		hideSpeechKeyboard();
		doDismissWCIS();
			
		// willResurrect is set by onSaveInstanceState and cleared when the window has focus again.
		// While state is saved, detaching does not stop recording.
		if(!willResurrect) {
			SessionImplementation.getSessionImplementationInstance().stopRecording();
		}

		Logger.t("GUI","onDetachedFromWindow exit",this.getClass().getSimpleName(),"onDetachedFromWindow", 189);
	}
	
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		Logger.t("GUI","onWindowFocusChanged enter",this.getClass().getSimpleName(),"onWindowFocusChanged", 195);

		Logger.i("GUI","hasWindowFocus="+hasWindowFocus,this.getClass().getSimpleName(),"onWindowFocusChanged", 196);

		// Losing window focus only tells the session the controller is hidden; on regaining it the
		// controller becomes active again through switchTo and both overlays are shown again, the
		// WCIS only if it was on.
		if(!hasWindowFocus) {
			SessionImplementation.getSessionImplementationInstance().vuiControllerHidden();
		} else {
			willResurrect = false;
			switchTo();
			showSpeechKeyboard();
			if(state.WCISon){
				showWCIS();
			}
		}
		
		Logger.t("GUI","onWindowFocusChanged exit",this.getClass().getSimpleName(),"onWindowFocusChanged", 205);
	}
	@Override
	public void synchronize() {
		// syncNewViews is set before requestLayout so that the layout pass that follows, through
		// onLayout and checkDomainModelChange, sees it.
		applyChanges();
		syncNewViews = true;
		parent.requestLayout();
	}
	public void onLayout (boolean changed, int left, int top, int right, int bottom) {

		Logger.t("GUI", "onLayout enter", this.getClass().getSimpleName(), "onLayout", 213);

		// Runs on every layout pass; showSpeechKeyboard recreates the popup only after a size
		// change or when it is not showing, otherwise it only refreshes its flags.
		checkDomainModelChange();
		
		showSpeechKeyboard();
		if(state.WCISon){
			showWCIS();
		}

		Logger.t("GUI", "onLayout exit", this.getClass().getSimpleName(), "onLayout", 216);
	}
	
	@Override
	protected void checkDomainModelChange(){
		super.checkDomainModelChange();	
		
		// After the base check, VUI focus is set to whatever view Android currently focuses, so
		// both stay in agreement.
		if(getCurrentGuiFocus() != null){
			((VuiEnabledViewCollection)state.vuiEnabledObject).setVuiFocus(getCurrentGuiFocus(), true, true);
		}
	}
	
	@Override
	protected DomainModel updateDomainModel(boolean syncNewViews) {
		// The filtered, ordered EditTexts are fed to the collection first, so the domain model
		// below is built from the collection's up-to-date sorted views.
		ArrayList<View> sortedViews = getSortedViews();
		((VuiEnabledViewCollection)state.vuiEnabledObject).update(sortedViews, syncNewViews);
		
		return createDomainModel(state.attributes.language, 
				 state.attributes.topic, 
				 "1.6.105.0881",
				 state.attributes.autotextFilters,
				 state.applicationCommandsInfo,
				 ((VuiEnabledViewCollection)state.vuiEnabledObject).getSortedVuiEnabledViews());
	}
	
	///////////////////////////////
	// Touch methods
	/////////////////////////////
		
	public boolean onTouchEvent(MotionEvent ev) {
		// While the WCIS is on, every touch goes to it and is consumed even when no WCIS exists
		// yet, so no swipe or tap reaches the form underneath.
		if(state.WCISon){
			if(this.theWCIS != null){
				((WCIS_Wrapper)this.theWCIS).dispatchTouchEvent(ev);
			}
			return true;
		}
		else {
			return gestureDetector.onTouchEvent(ev);
		}
	}

	// onDown shifts the last touched view into previousFocus and stores the newly touched one;
	// onGlobalFocusChanged also overwrites currentFocus with the collection's focused view.
	private VuiEnabledView previousFocus;
	private VuiEnabledView currentFocus;
	
	@Override
	public boolean onDown(MotionEvent event) {
		previousFocus = currentFocus;
		// Raw screen coordinates are used because the collection looks views up by their position
		// on screen. Returning false leaves the down event unconsumed.
		currentFocus = ((VuiEnabledViewCollection)state.vuiEnabledObject).getView((int) event.getRawX(), (int) event.getRawY());
		return false;
	}

	public VuiEnabledView getSelectedView(MotionEvent event) {
		// Same lookup as onDown, but without changing previousFocus or currentFocus.
		return ((VuiEnabledViewCollection)state.vuiEnabledObject).getView((int) event.getRawX(), (int) event.getRawY());
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		//do nothing
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		//do nothing
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// The tap and the focus change both go to the collection at the same raw point; navigation
		// is reported to the KPI tracker only when the collection says the tap hit something.
		boolean tapped = ((VuiEnabledViewCollection)state.vuiEnabledObject).tap((int) event.getRawX(), (int) event.getRawY());
		((VuiEnabledViewCollection)state.vuiEnabledObject).setFocus((int) event.getRawX(), (int) event.getRawY());

		if(tapped){
			state.theFormKpiTracker.handleNavigation();
		}
		
		// Consumes the tap only when the touched view differs from the one touched before and
		// recording is on; for example, tapping a second field while dictating returns true, while
		// tapping the same field again returns false.
		if(currentFocus != previousFocus && state.recording){
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Logger.t("GUI", "onFling enter", this.getClass().getSimpleName(), "onFling", 238);
		
		Logger.t("GUI", "onFling e1.x=" + e1.getX() + ", e1.y=" + e1.getY(), this.getClass().getSimpleName(), "onFling", 238);
		Logger.t("GUI", "onFling e2.x=" + e2.getX() + ", e2.y=" + e2.getY(), this.getClass().getSimpleName(), "onFling", 238);
		Logger.t("GUI", "velocityX=" + velocityX + "velocityY=" + velocityY, this.getClass().getSimpleName(), "onFling", 238);
		Logger.t("GUI", "SWIPE_MIN_DISTANCE="+SWIPE_MIN_DISTANCE+", SWIPE_THRESHOLD_VELOCITY="+SWIPE_THRESHOLD_VELOCITY+", SWIPE_MAX_OFF_PATH="+SWIPE_MAX_OFF_PATH,this.getClass().getSimpleName(),"onFling", 238);

		//only handle gestures while the currently focused view is the vui-focused view
		if(getCurrentGuiFocus() == ((VuiEnabledViewCollection)state.vuiEnabledObject).getVuiFocusedView()){
				// Checks run in this order: vertical drift first, then right-to-left, then
				// left-to-right. Example: e1.x=300, e2.x=220, |velocityX|=250, vertical drift 50
				// gives a right-to-left swipe; with a vertical drift of 130 the same move is
				// rejected here. Distances use view-local getX/getY, while the target view is
				// found with raw screen coordinates.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) { //moved too far vertically
					Logger.i("GUI", "Gesture way off in Y", this.getClass().getSimpleName(), "onFling", 240);
					Logger.t("GUI", "onFling exit 1", this.getClass().getSimpleName(), "onFling", 241);
					return false;
				}
				else if (e1.getX() - e2.getX() >= SWIPE_MIN_DISTANCE && Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY) { //right to left swipe
					Logger.i("GUI", "Gesture R->L", this.getClass().getSimpleName(), "onFling", 247);
					((VuiEnabledViewCollection)state.vuiEnabledObject).setFocus((int) e2.getRawX(), (int) e2.getRawY());
					((VuiEnabledViewCollection)state.vuiEnabledObject).scratchThat((int) e2.getRawX(), (int) e2.getRawY());
					Logger.t("GUI", "onFling exit 2", this.getClass().getSimpleName(), "onFling", 249);
					return true;
				}
				else if (e2.getX() - e1.getX() >= SWIPE_MIN_DISTANCE && Math.abs(velocityX) >= SWIPE_THRESHOLD_VELOCITY) { //left to right swipe
					Logger.i("GUI", "Gesture L->R", this.getClass().getSimpleName(), "onFling", 254);
					((VuiEnabledViewCollection)state.vuiEnabledObject).setFocus((int) e2.getRawX(), (int) e2.getRawY());
					// The KPI tracker is told start or stop from the recording flag as it was
					// before the toggle below.
					if(state.recording){
						state.theFormKpiTracker.stopRecordingViaGesture();
					}
					else{
						state.theFormKpiTracker.startRecordingViaGesture();						
					}
					((VuiEnabledViewCollection)state.vuiEnabledObject).toggleRecording((int) e2.getRawX(), (int) e2.getRawY());
					Logger.t("GUI", "onFling exit 3", this.getClass().getSimpleName(), "onFling", 257);
					return true;
				}
			
			Logger.i("GUI", "Gesture insufficient distance/velocity", this.getClass().getSimpleName(), "onFling", 260);
			Logger.t("GUI", "onFling exit 4", this.getClass().getSimpleName(), "onFling", 261);
			return false;
		}
			
		Logger.t("GUI", "Ignored swipe over non-vui-enabled view", this.getClass().getSimpleName(), "onFling", 0);
		return false;
	}

	@SuppressWarnings("unused")
	@Override
	public void onGlobalFocusChanged(View oldFocus, View newFocus) {
		Logger.t("GUI", "onGlobalFocusChanged enter (oldFocus="+oldFocus+", newFocus="+newFocus+")", this.getClass().getSimpleName(), "onGlobalFocusChanged", 275);

		// Returning early also leaves currentFocus unchanged while the WCIS is shown.
		if(this.state.WCISon){
			Logger.t("GUI", "Ignoring focus change because (wcisOn="+this.state.WCISon+")");
			return; //so WCIS doesn't steal focus
		}
		
		// The old view loses VUI focus before the new one gains it, so only the new view ends up
		// VUI-focused.
		if(oldFocus != null){
			((VuiEnabledViewCollection)state.vuiEnabledObject).setVuiFocus(oldFocus, false, false);
		}
		
		if(newFocus != null){
			((VuiEnabledViewCollection)state.vuiEnabledObject).setVuiFocus(newFocus, true, false);
		}
		
		currentFocus = ((VuiEnabledViewCollection)state.vuiEnabledObject).getVuiEnabledFocusedView();
		
		Logger.t("GUI", "onGlobalFocusChanged exit", this.getClass().getSimpleName(), "onGlobalFocusChanged", 275);
	}
	
	//////////////////////////////
	// Measurement methods
	/////////////////////////////
	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {

		// Only records the size; the real work runs 100 ms later. Each pass posts its own
		// callback, but every callback compares the latest measured size with the last size
		// applied, so after a burst of passes only the first callback to run reaches onSizeChanged
		// and later ones find the sizes equal.
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);

		Logger.t("GUI", "onMeasure width="+width+", height="+height+", lastMeasuredWidth="+lastMeasuredWidth+", lastMeasuredHeight="+lastMeasuredHeight+", lastSetWidth="+lastSetWidth+", lastSetHeight="+lastSetHeight);

		lastMeasuredWidth = width;
		lastMeasuredHeight = height;
		
		parent.postDelayed(new Runnable()
		{
		  public void run()
		  {
		    onMeasure_callback();
		  }
		}, 100);

		
	}

	private void onMeasure_callback(){
		Logger.t("GUI", "onMeasure_callback lastMeasuredWidth="+lastMeasuredWidth+", lastMeasuredHeight="+lastMeasuredHeight+", lastSetWidth="+lastSetWidth+", lastSetHeight="+lastSetHeight);
		
		// The old size passed here is the last applied size, which starts at 0 for both fields, so
		// the first nonzero measurement always counts as a change.
		if(lastMeasuredWidth != lastSetWidth || lastMeasuredHeight != lastSetHeight){
			onSizeChanged(lastMeasuredWidth, lastMeasuredHeight, lastSetWidth, lastSetHeight);
		}
		
		lastSetWidth = lastMeasuredWidth;
		lastSetHeight = lastMeasuredHeight;
	}


	public void onSizeChanged(int width, int height, int oldw, int oldh) {
		
		Logger.t("GUI", "onSizeChanged width" + width + ", height=" + height + ", oldw=" +  oldw + ", oldh=" + oldh );
		
		// Any change in either dimension makes the next showSpeechKeyboard recreate the popup at
		// its new position.
		if (oldw != width || oldh != height) {
			speechKeyboardSizeChanged = true;
		}
		
		trueWcisHeight = height - theSpeechKeyboard.getHeight();
		
		// The WCIS is rebuilt only when the width changes or the height grows; a height that only
		// shrinks keeps the current WCIS.
		if(width != oldw || height > oldh){
			
			if(width != oldw) {
				// A new width starts the open-keyboard heuristic over with fresh extremes.
				minHeight = -1;
				maxHeight = -1;
			}
			
			showSpeechKeyboard();
			
			// Read after showSpeechKeyboard so the height of the popup just shown is used.
			// Example: height 1000 with a 120 px keyboard gives 880, and a new WCIS is built only
			// if that differs from wcisHeight.
			int wcisHeight_l = height - theSpeechKeyboard.getHeight();
			if (wcisHeight_l != wcisHeight){
				wcisHeight = wcisHeight_l;
				
				if(theWCIS != null){
					// The old WCIS is removed before a new one is added, so the parent never holds
					// two.
					parent.removeView((WCIS_Wrapper) theWCIS);
				}
				
				Logger.t("WCIS", "after remove");
				
				parent.requestLayout();
				parent.invalidate();
				
				Logger.t("WCIS", "creating");
				// Any saved WCIS state is cleared just after this, since it belongs to the WCIS
				// being replaced.
				theWCIS = new WCIS_Wrapper(parent.getContext(), wcisHeight, width);
				Logger.i("WCIS", "created wcis " + theWCIS, this.getClass().getSimpleName(), "onMeasure", 0);
				
				((VuiControllerState_Android)this.state).wcisStateParcelable = null;
				
				// Sized from the WCIS's own calculated width and height and pinned to the top of
				// the parent; bringToFront keeps it above the form fields.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(((WCIS_Wrapper)theWCIS).calculatedWidth(), ((WCIS_Wrapper)theWCIS).calculatedHeight());
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				parent.addView((WCIS_Wrapper)theWCIS, lp);
				((WCIS_Wrapper)theWCIS).bringToFront();
				
				((WCIS_Wrapper)theWCIS).forceLayout();

			}
			
						
		}
		
		// Any height change schedules showWCIS_callback 500 ms later to lay out and raise the WCIS
		// again.
		if(height != oldh){
			parent.postDelayed(new Runnable()
			{
			  public void run()
			  {
			    showWCIS_callback();
			  }
			}, 500);
		}
		
		//////////////////////////////////////
		if(minHeight == -1 || height < minHeight) {
			minHeight = height;
		}
		if(maxHeight == -1 || height > maxHeight) {
			maxHeight = height;
		}
		
		boolean isOpen;
		if(theSpeechKeyboard.isShowing()){
			// The keyboard counts as open when the height is nearer the smallest height seen.
			// Example: min 600, max 1000, height 620 gives 20 < 380, so open; the spread 400/600
			// is at least 0.1, so the result stands.
			isOpen = (Math.abs(height - minHeight) < Math.abs(height - maxHeight) );
			// When the extremes differ by less than a tenth of minHeight, for example min 950 and
			// max 1000 (50/950, about 0.05), the keyboard is always treated as closed.
			if( ((double) Math.abs(maxHeight - minHeight) / (double) minHeight) < .1) {
				isOpen = false;
			}
			theSpeechKeyboard.setKeyboardOpen(isOpen);
			this.isKeyboardOpen = isOpen;
		}
		
	}

	@SuppressWarnings("null")
	public void measureChild(View child, int parentWidthMeasureSpec,
			int parentHeightMeasureSpec) {
		int childWidthMeasureSpec;
		int childHeightMeasureSpec;

		final ViewGroup.LayoutParams lp = child.getLayoutParams();

		childWidthMeasureSpec = VuiController.getChildMeasureSpec(
				parentWidthMeasureSpec,
				 parent.getPaddingLeft()
							+ parent.getPaddingRight(), lp.width);
		
		if(child != theWCIS){
			childHeightMeasureSpec = VuiController.getChildMeasureSpec(
					parentHeightMeasureSpec, parent.getPaddingTop()
							+ parent.getPaddingBottom()
							+ theSpeechKeyboard.getHeight(), lp.height);
		}
		else{
			childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(trueWcisHeight, View.MeasureSpec.EXACTLY);
		}

		child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
	}
	
	public void measureChildWithMargins(View child, int parentWidthMeasureSpec,
			int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		int childWidthMeasureSpec;
		int childHeightMeasureSpec;

		// Requires every child to carry MarginLayoutParams, otherwise this cast fails.
		final ViewGroup.MarginLayoutParams lp = (android.view.ViewGroup.MarginLayoutParams) child.getLayoutParams();


		childWidthMeasureSpec = VuiController.getChildMeasureSpec(parentWidthMeasureSpec, parent.getPaddingLeft()
				+ parent.getPaddingRight() + lp.leftMargin
				+ lp.rightMargin + widthUsed, lp.width);
		
		if(child != theWCIS){
			childHeightMeasureSpec = VuiController.getChildMeasureSpec(parentHeightMeasureSpec,
					 parent.getPaddingTop()
							+ parent.getPaddingBottom() + lp.topMargin
							+ lp.bottomMargin + heightUsed 
							+ theSpeechKeyboard.getHeight(), lp.height);
		}
		else{
			childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(trueWcisHeight, View.MeasureSpec.EXACTLY);
		}

		child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
	}
	
	////////////////////////////////
	// Specialized key handling
	////////////////////////////////
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		
		// Acts only on key-down while the WCIS is on; all other events return false and pass on
		// unchanged.
		if (event.getAction() == KeyEvent.ACTION_DOWN && this.state.WCISon) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				//Back key: close keyboard, otherwise dismiss wcis
				if (this.isKeyboardOpen) {
					// The first Back closes the soft keyboard if the heuristic thinks it is open;
					// a Back with the keyboard closed hides the view in the session and dismisses
					// the WCIS. Either way Back is consumed.
					hideSoftKeyboard();
				}
				else {
					SessionImplementation.getSessionImplementationInstance().hideView();
					hideWCIS();
				}
				
				return true;
			}
			else {
				return false;
			}
		}

		return false;
	}
	
	////////////////////////////////
	// Callback methods 
	////////////////////////////////
	@Override
	public void handleEvent(SpeechEvent ev) {
		super.handleEvent(ev);
		
		Logger.i("GUI", "VuiControllerImplementation_Android.handleEvent: " + ev.toString() + ", ev.eventType=" + ev.EventType, this.getClass().getSimpleName(), "handleEvent", 297);
		
		switch(ev.EventType){
			case RecordingStarted:
				// Besides updating the popup, Android focus is moved to the VUI-focused view so
				// that dictation targets the field the user sees focused.
				theSpeechKeyboard.setRecording(state.recording);
				
				if(((VuiEnabledViewCollection)state.vuiEnabledObject).getVuiFocusedView() != null) {
					((VuiEnabledViewCollection)state.vuiEnabledObject).getVuiFocusedView().requestFocus();
				}

				break;
			case RecordingStopped:
				theSpeechKeyboard.setRecording(state.recording);
				break;
			case Volume:
				updateFeedbackBubble(((VolumeEvent)ev).Level, ((VolumeEvent)ev).Quality);
				break;
			case UtteranceBegin:
				if(theSpeechKeyboard.isShowing()){
					// Processing is switched on at utterance start; on abort and when processed it
					// is set from the collection's processing flag rather than simply off.
					theSpeechKeyboard.setProcessing(true);
				}
				break;
			case UtteranceEnd:
				state.theFormKpiTracker.handleUtteranceEnd(((UtteranceEndEvent)ev).FlushAudioRequestId);
				break;
			case UtteranceAbort:
				if(theSpeechKeyboard.isShowing()){
					theSpeechKeyboard.setProcessing(((VuiEnabledViewCollection)state.vuiEnabledObject).isProcessing());
				}
				break;
			case FocusChanged:
				// A VUI focus change triggers a relayout, and the soft keyboard is closed unless
				// the WCIS is showing.
				parent.requestLayout();
				if(!state.WCISon)
					hideSoftKeyboard();
				break;
			case UtteranceProcessed:
				if(theSpeechKeyboard.isShowing()){
					theSpeechKeyboard.setProcessing(((VuiEnabledViewCollection)state.vuiEnabledObject).isProcessing());
				}
				break;
			case ReplaceText:
				parent.requestLayout();
				break;
			default:
				break;
		}
	}

	//////////////////////////////////
	// WCIS methods
	//////////////////////////////////

	@Override
	protected void doShowWCIS() {
		// The soft keyboard is hidden only when the WCIS is not yet on. theWCIS must already
		// exist, since it is cast and shown directly; onSizeChanged is where it is created.
		if(!state.WCISon)
			hideSoftKeyboard();
		
		Logger.t("WCIS", "doShowWcis() enter wcis=" + theWCIS,
				this.getClass().getSimpleName(), "doShowWCIS", 0);
		Logger.t("WCIS", "before");
		parent.requestLayout();
		parent.invalidate();
		((WCIS_Wrapper)theWCIS).show();

		theSpeechKeyboard.setWCISOn(true);
		
		Logger.t("WCIS", "doShowWCIS exit wcis=" + theWCIS,
				this.getClass().getSimpleName(), "doShowWCIS", 0);
	}

	private void showWCIS_callback(){
		Logger.t("WCIS", "showWCIS_callback() enter wcis=" + theWCIS,
				this.getClass().getSimpleName(), "doShowWCIS", 0);

		// Lays out and redraws both the parent and the WCIS, then raises the WCIS over its
		// siblings.
		parent.requestLayout();
		parent.invalidate();
		((WCIS_Wrapper)theWCIS).requestLayout();
		((WCIS_Wrapper)theWCIS).invalidate();
		((WCIS_Wrapper)theWCIS).bringToFront();
		
		Logger.t("WCIS", "showWCIS_callback() exit wcis=" + theWCIS,
				this.getClass().getSimpleName(), "doShowWCIS", 0);
	}

	@Override
	protected void onWCISDismissed() {
		// Lets the popup know the WCIS is gone, the counterpart of setWCISOn(true) in doShowWCIS.
		theSpeechKeyboard.setWCISOn(false);
	}
	
	
	////////////////////////////////////
	// GUI methods
	////////////////////////////////////


	@Override
	protected void showError(Pair<String, String> error) {
		Logger.t("GUI", "showError enter", this.getClass().getSimpleName(), "showError", 451);
		// Errors that arrive while the window has no focus are not shown at all.
		if (parent.hasWindowFocus()) {
			showAlertDialog(error.first, error.second);
		}
		Logger.t("GUI", "showError exit", this.getClass().getSimpleName(), "showError", 453);
	}
	
	private void showAlertDialog(String title, String message) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(parent.getContext());
		alertbox.setMessage(message);
		alertbox.setTitle(title);
		// Uses the library's bundled drawable as the dialog icon; the OK button only closes the
		// dialog.
		alertbox.setIcon((BitmapDrawable) parent.getContext().getResources().getDrawable(SDKResources.getInstance(parent.getContext()).drawable.com_ixnotec_speechanywhere_flame));
		alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) { }
		});
		alertbox.show();
	}
	
	private void showCustomToast(String title, String message, int color) {
		Logger.t("GUI", "showCustomToast enter Toast.LENGTH_LONG=1", this.getClass().getSimpleName(), "showCustomToast", 457);
		// The same toast is built and shown twice, so the message stays up for two long durations
		// in a row. The title is inserted above the message, which requires the toast's default
		// view to be a LinearLayout.
		for (int i = 0; i < 2; ++i) {
			Toast t = Toast.makeText(parent.getContext(), message,Toast.LENGTH_LONG);
			TextView tv = new TextView(parent.getContext());
			tv.setText(title);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundColor(color);
			tv.setTextColor(Color.WHITE);
			((LinearLayout) t.getView()).addView(tv, 0);
			t.show();
		}
		Logger.t("GUI", "showCustomToast exit", this.getClass().getSimpleName(), "showCustomToast", 467);
	}
	
	// Screen y of the popup's top edge: the parent's measured height minus the keyboard height,
	// plus the parent's top on screen. Example: 1000 - 120 + 50 = 930.
	private int getSpeechKeyboardPos(){
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)parent.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Rect r = new Rect();
		parent.getGlobalVisibleRect(r);
        
		int retval = parent.getMeasuredHeight() - theSpeechKeyboard.getHeight() + r.top;
		
		
		Logger.t("GUI","parent.getMeasuredHeight() ["+parent.getMeasuredHeight()+"] - theSpeechKeyboard.getHeight() ["+theSpeechKeyboard.getHeight()+"] + r.top ["+(r.top)+"] = [" + retval + "]", this.getClass().getSimpleName(), "getSpeechKeyboardPos()", 0);
		
		return retval;
	}
	
	private int getWCISyPos(){
		Rect rect = new Rect();
        // Top of the parent's visible area on screen.
        parent.getGlobalVisibleRect(rect);
		return rect.top;
	}
	
	// Set by init and by onSizeChanged when the size differs, and cleared only once
	// showSpeechKeyboard has shown the recreated popup.
	private boolean speechKeyboardSizeChanged;
	
	
	/**
	 * Display the speech keyboard, including the feedback bubble and the speech mask
	 * Expects its caller to have checked to make sure that the speech keyboard should
	 * be showing.
	 */
	private void showSpeechKeyboard(){
		// The popup cannot be shown until the parent is attached to a window, so nothing happens
		// until a later layout or focus callback.
		if (parent.getWindowToken() == null) {
			Logger.w("GUI", "showSpeechKeyboard: parent.getWindowToken() == null", this.getClass().getSimpleName(), "showSpeechKeyboard", 471);

			return;
		}
		// The open flag is read from the old instance before it is replaced and copied to the
		// current one below, so recreating the popup keeps the keyboard-open state.
		boolean keyboardOpen = theSpeechKeyboard.isKeyboardOpen();
		// On a size change, or when it was dismissed (the view was detached), the keyboard is
		// recreated and shown at the current position rather than resized. The flag clears only
		// after it is shown.
		if(speechKeyboardSizeChanged || !theSpeechKeyboard.isShowing()){
			hideSpeechKeyboard();
			
			theSpeechKeyboard = new SpeechKeyboard(parent.getContext(), this);
			
			int y = getSpeechKeyboardPos();
			
			theSpeechKeyboard.willShow();
			theSpeechKeyboard.showAtLocation(parent, Gravity.NO_GRAVITY, 0, y);
			
			speechKeyboardSizeChanged = false;
		}
		
		// These flags are refreshed on every call, even when the popup was not recreated, so it
		// always reflects recording and processing.
		theSpeechKeyboard.setRecording(state.recording);
		theSpeechKeyboard.setProcessing(((VuiEnabledViewCollection)state.vuiEnabledObject).isProcessing());
		theSpeechKeyboard.setKeyboardOpen(keyboardOpen);
		parent.invalidate();
		
		((VuiEnabledViewCollection)state.vuiEnabledObject).setFeedbackBubbleOn(true);
	}
	
	/**
	 * Displays the feedback bubble and speech mask but only if VUI focus exists
	 * If it doesn't then nothing is done.
	 */
	private void showFeedbackBubble(){
		View focusedView = null;
		
		Logger.t("GUI", "showFeedbackBubble enter", this.getClass().getSimpleName(), "showFeedbackBubble", 471);

		// Shows or repositions the popup only when some view has VUI focus; an already showing
		// popup is moved with update instead of being shown again.
		focusedView = ((VuiEnabledViewCollection)state.vuiEnabledObject).getVuiFocusedView();
		
		if(focusedView != null){
			int y = getSpeechKeyboardPos();
			
			if(!theSpeechKeyboard.isShowing()){
				theSpeechKeyboard.showAtLocation(parent, Gravity.NO_GRAVITY, 0, y);
			}
			else {
				theSpeechKeyboard.update(0, y, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			
			((VuiEnabledViewCollection)state.vuiEnabledObject).setFeedbackBubbleOn(true);
		}
		else {
			Logger.w("GUI", "WARNING: no View has vuifocus. Will not show feedback bubble.", this.getClass().getSimpleName(), "showFeedbackBubble", 0);
		}

		Logger.t("GUI", "showFeedbackBubble exit", this.getClass().getSimpleName(), "showFeedbackBubble", 474);
	}
	
	private void hideSpeechKeyboard(){
		// willClose runs before dismiss. The feedback bubble flag is cleared even when the popup
		// was not showing.
		if(theSpeechKeyboard.isShowing()){
			theSpeechKeyboard.setProcessing(false);
			theSpeechKeyboard.willClose();
			theSpeechKeyboard.dismiss();
		}
		
		((VuiEnabledViewCollection)state.vuiEnabledObject).setFeedbackBubbleOn(false);
	}
	
	private void hideFeedbackBubble(){
		Logger.t("GUI", "hideFeedbackBubble enter", this.getClass().getSimpleName(), "hideFeedbackBubble", 478);
		
		// Unlike hideSpeechKeyboard, the popup is dismissed without willClose.
		if(theSpeechKeyboard.isShowing()){
			theSpeechKeyboard.setProcessing(false);
			theSpeechKeyboard.dismiss();
		}
		
		((VuiEnabledViewCollection)state.vuiEnabledObject).setFeedbackBubbleOn(false);

		Logger.t("GUI", "hideFeedbackBubble exit", this.getClass().getSimpleName(), "hideFeedbackBubble", 480);
	}
	
	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)parent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the parent's window token, so it closes the soft keyboard for any field in the same
		// window.
		imm.hideSoftInputFromWindow(parent.getWindowToken(), 0);
	}
	
	public void showSoftKeyboard(){
		// Skipped while the WCIS is on; otherwise it is requested for the view the Activity
		// currently focuses.
		if(!state.WCISon){
			InputMethodManager imm = (InputMethodManager)parent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(getCurrentGuiFocus(), 0); //View is focused view
		}
	}
	
	@Override
	public void showWCIS() {
		super.showWCIS();
	}
	
	@Override
	public void hideWCIS() {
		// After the base hide, Android focus returns to the view that holds VUI focus.
		super.hideWCIS();
		((VuiEnabledViewCollection)state.vuiEnabledObject).restoreFocusFromVuiFocus();
	}
	
	private void updateFeedbackBubble(int level, AudioQuality quality){
		// Volume updates are dropped while the popup is not showing.
		if(theSpeechKeyboard.isShowing()){
			theSpeechKeyboard.setLevelAndQuality(level, quality);
		}
	}
	
	public View getCurrentGuiFocus() {
		// Requires the parent's context to be an Activity; getSpeechKeyboardPos casts it the same
		// way.
		return ((Activity)parent.getContext()).getCurrentFocus();
	}
	
	@SuppressWarnings("unused")
	@Override
	protected void applyChanges() {
		Logger.t("GUI", "VuiControllerImplementation_Android.applyChanges()", this.getClass().getSimpleName(), "applyChanges", 492);
		
		// Base changes are applied first, then the view collection applies its own.
		super.applyChanges();
		
		((VuiEnabledViewCollection)state.vuiEnabledObject).applyChanges();
	}


	private ArrayList<View> getSortedViews() {
		Logger.t("GUI", "getSortedViews enter", this.getClass().getSimpleName(), "getSortedViews", 492);

		// Three stages follow: keep only eligible EditTexts, sort them by position in the window,
		// then reorder them along their nextFocus links unless ignore_nextfocus is set.
		ArrayList<View> views = parent.getFocusables(0);
		View v;
		for(Iterator<View> it = views.iterator(); it.hasNext();){
			v = it.next();
			// Keeps only EditTexts that have an id, are not inside the WCIS, and whose input-type
			// variation is none of the listed ones. The EditText check comes first so the casts
			// below are only reached for EditText instances.
			if(!EditText.class.isInstance(v) //not an EditText
					|| (theWCIS != null && theWCIS.containsView(v)) //is an edittext but in wcis
					|| ((((EditText)v).getInputType()
							& InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_PASSWORD) //password edittext
					|| ((((EditText)v).getInputType()
							& InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) //visible password edittext
					|| ((((EditText)v).getInputType()
							& InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) //web password edittext
					|| ((((EditText)v).getInputType()
							& InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_URI) //uri edittext
							|| v.getId() == View.NO_ID){
				it.remove();
			}
		}
		

		// Orders views top to bottom, then left to right on the same row. Example: (x=10, y=200)
		// comes before (x=0, y=300), and at equal y, x=5 comes before x=40.
		Collections.sort(views, new Comparator<View>(){

			@Override
			public int compare(View object1, View object2) {
				int[] obj1pos = new int[2];
				int[] obj2pos = new int[2];

				object1.getLocationInWindow(obj1pos);
				object2.getLocationInWindow(obj2pos);

				//Sort by y first
				if(obj1pos[1] == obj2pos[1]){
					//if same y, sort by x second
					if(obj1pos[0] < obj2pos[0]){
						return -1;
					}
					else if(obj1pos[0] > obj2pos[0]){
						return 1;
					}
					else {
						return 0;
					}
				}
				else if(obj1pos[1] < obj2pos[1]){ //lower y value means higher on screen
					return -1;
				}
				else{
					return 1;
				}
			}
			
		});
		
		// unless ignore_nextfocus is set, follow each view's nextFocusRight/nextFocusDown ids
		final ArrayList<View> done;
		if (state.attributes.ignore_nextfocus) {
			done = views;
		}
		else {
			done = new ArrayList<View>();
			// Each outer pass walks the sorted list, adding views not yet done, and jumps to a
			// view's link target when that target is present and not yet done; nextFocusRight wins
			// over nextFocusDown. Example: sorted A, B, C with A linking down to C: A is added, i
			// jumps so C comes next, then a second pass adds B, giving A, C, B.
			while(done.size() < views.size()) {
				for(int i = 0; i<views.size(); i++){
					if(!done.contains(views.get(i))) {
						done.add(views.get(i));
						int nextid;
						if(views.get(i).getNextFocusRightId() != View.NO_ID){
							nextid = views.get(i).getNextFocusRightId();
						}
						else if(views.get(i).getNextFocusDownId() != View.NO_ID){
							nextid = views.get(i).getNextFocusDownId();
						}
						else {
							nextid = View.NO_ID;
						}
						
						if(nextid != View.NO_ID) {
							for(View nextview : views) {
								if(nextview.getId() == nextid && !done.contains(nextview)) {
									// Set one before the target because the for loop increments i
									// next; a link to a view that was filtered out finds no match
									// and causes no jump.
									i = views.indexOf(nextview) - 1;
								}
							}
						}
					}
				}
			}
		}
		
		Logger.t("GUI","getSortedViews exit",this.getClass().getSimpleName(),"getSortedViews", 558);

		return done;
	}

	private DomainModel createDomainModel(String language, 
			 							  String topic, 
			 							  String androidSdkVersion, 
			 							  HashMap<String, List<String>> autotextFilters,
			 							  ApplicationCommandsInfo applicationCommandsInfo,
			 							  ArrayList<VuiEnabledView>sortedVevs) {
	// One Node per view, in the order given, carrying the view's uuid and concept name; a
	// non-empty concept name is only logged, and an empty or null one is kept as it is.
	List<Node> nodes = new ArrayList<Node>();
	
	for(VuiEnabledView vev : sortedVevs) {
		if (vev.conceptName != null && !vev.conceptName.equals("")) {
			Logger.i("GUI", "Concept name found: ["+vev.conceptName+"]", "Serializer", "generateVuiFormXML", 105);
		}
		nodes.add(new Node(vev.getUuid(), vev.conceptName));
	}

	return new DomainModel(language, topic, autotextFilters, applicationCommandsInfo, nodes);
	}

}

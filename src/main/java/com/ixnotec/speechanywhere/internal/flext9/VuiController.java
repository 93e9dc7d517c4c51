/*
 * Connects the base VUI controller to one text field that is reached through an InputConnection.
 * The controller's state is a VuiControllerState_FlexT9, whose InputConnectionAdapter wraps the
 * connection, and the domain model offers the single "flext9_field" node only while the field is
 * enabled. Speech events go through the base class first and are then passed to the internal
 * listener as recording, volume, processing and error callbacks, unless disable() has put the
 * controller into the zombie state. The WCIS dialog is created in setInputViewHeight, and
 * showWCIS_afterKeyboardHidden returns early while it is null.
 */
package com.ixnotec.speechanywhere.internal.flext9;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnotec.speechanywhere.internal.DomainModel;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.Node;
import com.ixnotec.speechanywhere.internal.SessionImplementation;
import com.ixnotec.speechanywhere.internal.TextBoxState;
import com.ixnotec.speechanywhere.internal.VuiControllerImplementation;
import com.ixnotec.speechanywhere.internal.VuiControllerInternalEventListener;
import com.ixnotec.speechanywhere.internal.VuiControllerState;
import com.ixnotec.speechanywhere.internal.WCIS_Dialog;
import com.ixnotec.speechanywhere.internal.applicationcommands.ApplicationCommandsInfo;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceAbortEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceEndEvent;
import com.ixnotec.speechanywhere.internal.events.local.VolumeEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VuiController extends VuiControllerImplementation {
	protected View parent;
	private InputConnection ic;

	// -------------------------------------

	public VuiController(View parent, VuiControllerInternalEventListener l) {
		super(parent.getContext());
		this.parent = parent;
		this.listener = l;
		// init runs last, so parent and listener are already assigned when it runs.
		init();
	}

	@Override
	protected void init() {
		Logger.t("GUI", "VuiController (FlexT9) Init enter", getClass().getSimpleName(), "init", 81);
		// Assigned before super.init() so that the base initialisation works on the FlexT9 state,
		// whose constructor installs the InputConnectionAdapter that setInputConnection later
		// casts to.
		state = new VuiControllerState_FlexT9();
		super.init();
		Logger.t("GUI", "VuiController (FlexT9) Init exit", getClass().getSimpleName(), "init", 92);
	}
	
	// -------------------------------------
	
	public void setInputConnection(InputConnection ic_) {
		// Requires state.vuiEnabledObject to be an InputConnectionAdapter, which both
		// VuiControllerState_FlexT9 constructors install, including the one used when state is
		// restored from a parcel.
		ic = ic_;
		((InputConnectionAdapter)(state.vuiEnabledObject)).update(ic);
	}

	public void setTimeout(int _timeout) {
		// The timeout is given in seconds: 30 turns stopOnIdle on with idle_timeout_in_msec 30000.
		// Zero or a negative value turns idle stopping off and leaves the stored timeout
		// unchanged.
		if(_timeout > 0) {
			SessionImplementation.getSessionImplementationInstance().stopOnIdle = true;
			SessionImplementation.getSessionImplementationInstance().idle_timeout_in_msec = _timeout * 1000;
		} 
		else {
		SessionImplementation.getSessionImplementationInstance().stopOnIdle = false;
		}	
	}
	
	@Override
	public void setConceptName(View v, String name) {
		Logger.t("GUI", 
				"setConceptName(name=" + name + ")", 
				getClass().getSimpleName(), 
				"setConceptName", 
				81);
	
		((VuiControllerState_FlexT9)(state)).conceptName = name;
	}

	public void setInputViewHeight(int _height) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The dialog gets the screen height left over above the input view, for example 1920 - 700
		// = 1220 pixels. Each call replaces theWCIS with a new dialog.
		int wcisHeight = metrics.heightPixels - _height;
		
		theWCIS = new WCIS_Dialog(parent, this, wcisHeight);
	}

	@Override
	public void enableView(View view, boolean enabled) {
		Logger.t("GUI", 
				"enableView(enabled=" + enabled + ")", 
				getClass().getSimpleName(), 
				"enableView", 
				81);
	
		((VuiControllerState_FlexT9)(state)).enabled = enabled;
	}
	
	public void disable() {
		((VuiControllerState_FlexT9)(state)).zombie = true;
		// The zombie flag is set before abortAll(), so any event that arrives during or after the
		// abort is dropped by handleEvent once the base class has handled it.
		abortAll();
	}
	
	@Override
	protected DomainModel updateDomainModel(boolean synchronizeNewlyRegisteredViews) {
		// conceptName becomes the second argument of the one node that createDomainModel adds, and
		// only while enabled is true.
		return createDomainModel(
				state.attributes.language, 
				state.attributes.topic, 
				"1.6.105.0881", 
				state.attributes.autotextFilters,
				((VuiControllerState_FlexT9)state).enabled,
				((VuiControllerState_FlexT9)state).conceptName);
	}

	// -------------------------------------
	// Parcelable
	// -------------------------------------

	public Parcelable onSaveInstanceState(Parcelable superParcel) {
		Logger.t("GUI", "onSaveInstanceState(VuiController) enter", getClass().getSimpleName(), "onSaveInstanceState", 158);
		// The Bundle holds this controller's state together with the caller's super state, under
		// the keys that onRestoreInstanceState reads.
		Bundle bundle = new Bundle();
		bundle.putParcelable("VuiControllerState", state);
		bundle.putParcelable("superState", superParcel);
		Logger.t("GUI", "onSaveInstanceState(VuiController) exit", getClass().getSimpleName(), "onSaveInstanceState", 161);
		return bundle;
	}

	public void onRestoreInstanceState(Parcelable state) {
		Logger.t("GUI", "onRestoreInstanceState(VuiController) enter", getClass().getSimpleName(), "onRestoreInstanceState", 168);
		// The parameter shadows the field, so this.state is needed. The argument must be the
		// Bundle built by onSaveInstanceState, and the "superState" entry is not read here.
		this.state = (VuiControllerState) ((Bundle)state).getParcelable("VuiControllerState");
		Logger.t("GUI", "onRestoreInstanceState exit", getClass().getSimpleName(), "onRestoreInstanceState", 180);
	}

	@Override
	protected void applyChanges() {
		// nothing to be done here
	}

	@Override
	public ArrayList<Pair<String, TextBoxState>> getCurrentTextBoxStatesIfDifferent() {
		ArrayList<Pair<String, TextBoxState>> retval = super.getCurrentTextBoxStatesIfDifferent();
		// The base class returns null to signal that the field can no longer be tracked. The
		// controller then disables itself and returns an empty list, so callers never receive
		// null.
		if(retval==null) {
			// zombie state
			Logger.w("GUI", "Entering zombie state in getCurrentTextBoxStatesIfDifferent()");
			disable();
			retval = new ArrayList<Pair<String, TextBoxState>>();
		}
		return retval;
	}

	@Override
	public String getVuiFocusedView() {
		// The same id as the node built in createDomainModel.
		return "flext9_field";
	}
		
	// -------------------------------------
	// Inbound events
	// -------------------------------------
	
	@Override
	public void handleEvent(SpeechEvent ev) {
		// The base class handles every event first, even when this controller is a zombie.
		// Processing is sampled before it, so the listener hears only a change.
		boolean oldProcessing = state.vuiEnabledObject.isProcessing();
		super.handleEvent(ev);
		
		Logger.i("GUI", 
				"VuiController (FlexT9).handleEvent: " + ev.toString() + ", ev.eventType=" + ev.EventType,
				getClass().getSimpleName(),
				"handleEvent",
				297);
		
		// This check comes after super.handleEvent, so the base state keeps updating while the
		// listener stops receiving callbacks.
		if(( (VuiControllerState_FlexT9)state).zombie) {
			Logger.i("GUI", " -- zombie VuiController discarding event.");
			return;
		}
		
		try {
			switch(ev.EventType) {
			case RecordingStarted:
				((VuiControllerInternalEventListener)(listener)).onRecordingStarted();
				break;
			case RecordingStopped:
				((VuiControllerInternalEventListener)(listener)).onRecordingStopped();
				break;
			case Volume:
				((VuiControllerInternalEventListener)(listener)).volume(((VolumeEvent)ev).Level, ((VolumeEvent)ev).Quality);
				break;
			case UtteranceBegin:
				// onProcessingStarted fires only when processing moves from false before the event
				// to true after it. An UtteranceBegin that arrives during processing sends
				// nothing.
				if( !oldProcessing ) {
					if(state.vuiEnabledObject.isProcessing()) {
						listener.onProcessingStarted();
					}
				}
				break;
			case UtteranceEnd:
				// The KPI tracker is given the request id carried by the event so it can close
				// that utterance.
				state.theFormKpiTracker.handleUtteranceEnd(((UtteranceEndEvent)ev).FlushAudioRequestId);
				break;
			case UtteranceAbort:
				state.theFormKpiTracker.handleUtteranceAbort(((UtteranceAbortEvent)ev).FirstRequestId);
				break;
			case UtteranceProcessed:
				// This mirrors UtteranceBegin: onProcessingFinished fires only when processing
				// moves from true to false.
				if( oldProcessing ) {
					if(!state.vuiEnabledObject.isProcessing()) {
						listener.onProcessingFinished();
					}
				}
				break;
			}
		}
		catch(Exception ex) {
			// Any exception, from a cast or from a listener callback, disables the controller, so
			// all later events are discarded.
			Logger.w("GUI", "Exception in handleEvent():" + ex.toString());
			disable();
		}
	}	

	// -------------------------------------
	// Outbound events
	// -------------------------------------
		
	@Override
	protected void doShowWCIS() {
		// The show is posted to the parent view with a 500 ms delay rather than done at once.
		parent.postDelayed(new Runnable() {
			public void run() {
				showWCIS_afterKeyboardHidden();
				
			}
		}, 500);
	}
	
	void showWCIS_afterKeyboardHidden() {
		if( theWCIS == null )
			return;
		
		try {
			if(!theWCIS.isShowing()) {
				((WCIS_Dialog)theWCIS).show();
			}
			// WCISon is also set when the dialog was already showing. If show() throws, the flag
			// stays as it was.
			state.WCISon = true;
		}
		catch(Exception ex) {
			Logger.w("GUI", ex.getMessage(), getClass().getSimpleName(), "showWCIS_afterKeyboardHidden", 0);
		}		
	}
	
	@Override
	protected void onWCISDismissed() {
		// Nothing to be done here
	}
	
	@Override
	protected void showError(Pair<String, String> error) {
		// The error pair is passed on unchanged: first and second become the listener's two error
		// arguments.
		Logger.t("GUI", 
				"showError enter", 
				getClass().getSimpleName(), 
				"showError", 
				451);

		((VuiControllerInternalEventListener)(listener)).error(error.first, error.second);
		
		Logger.t("GUI", 
				"showError exit", 
				getClass().getSimpleName(), 
				"showError", 
				453);
	}

	private void showCustomToast(String title, String message, int backgroundColor) {
		// show the message as a toast with a colored title bar above it
		Logger.t("GUI", 
				"showCustomToast enter Toast.LENGTH_LONG=" + Toast.LENGTH_LONG, 
				getClass().getSimpleName(), 
				"showCustomToast", 
				457);

		// The same titled toast is built and shown twice, both with LENGTH_LONG.
		for(int i=0; i<2; i++) {
			Toast t = Toast.makeText(parent.getContext(), message, Toast.LENGTH_LONG);
			TextView tv = new TextView(parent.getContext());
			tv.setText(title);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundColor(backgroundColor);
			tv.setTextColor(Color.WHITE);
			// This assumes the toast's default view is a LinearLayout. Inserting the title at
			// index 0 places it above the message text.
			LinearLayout ll = (LinearLayout)t.getView();
			ll.addView(tv, 0);
			t.show();
		}
		
		Logger.t("GUI", 
				"showCustomToast exit", 
				getClass().getSimpleName(), 
				"showCustomToast", 
				467);
	}
	
	public View getCurrentGuiFocus() {
		return parent;
	}

	// -------------------------------------------------
	// Utility Functions
	// -------------------------------------------------

	private DomainModel createDomainModel(
			String language, 
			String topic, 
			String androidSdkVersion, 
			HashMap<String, List<String>> autotextFilters,			
			boolean enabled,
			String conceptName) {
		
		// When the field is disabled the list stays empty, so the domain model exposes no field to
		// speech.
		List<Node> nodes = new ArrayList<Node>();
		if(enabled) {
			nodes.add(new Node("flext9_field", conceptName));
		}
		
		return new DomainModel(
				language, topic, autotextFilters, new ApplicationCommandsInfo(), nodes);
	}
}

/*
 * Connects speech recognition to text-input connections rather than to on-screen views. Its state
 * holds a fixed pool of connection adapters. init creates that state, runs the base initialisation
 * and then rebuilds the session form from the adapters' names. Speech events go to the base class
 * first and then to the listener. A dialog above the keyboard is recreated with the keyboard
 * height and shown after a delay. Processing start and finish are reported only on changes of the
 * adapters' combined isProcessing flag, read before and after each base call.
 */
package com.ixnotec.speechanywhere.internal.swype;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ixnotec.speechanywhere.internal.DomainModel;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.Node;
import com.ixnotec.speechanywhere.internal.SessionImplementation;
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
	
    public VuiController(Context android_context, VuiControllerInternalEventListener listener, int numAdapters) {
        super(android_context);

        this.listener = listener;
        init(numAdapters);
    }
    
    /**
     * The state must be assigned before super.init() and reinitVuiForm(), because both read
     * this.state and its adapter collection.
     */
    protected void init(int numAdapters) {
    	Logger.t("GUI", "VuiController (Swype) Init enter",this.getClass().getSimpleName(),"init",81);
    	this.state = new VuiControllerState_Swype(numAdapters);    	
        super.init();
        reinitVuiForm();
        Logger.t("GUI", "VuiController (Swype) Init exit",this.getClass().getSimpleName(),"init",92);

    }
    
    /**
     * The timeout is in seconds and stored in milliseconds on the session, so 30 gives 30000. Zero
     * or a negative value turns idle stopping off and leaves the stored timeout unchanged.
     */
    public void setTimeout(int timeout) {
    	if (timeout > 0) {
    		SessionImplementation.getSessionImplementationInstance().stopOnIdle = true;
    		SessionImplementation.getSessionImplementationInstance().idle_timeout_in_msec = timeout * 1000;
    	}
    	else {
    		SessionImplementation.getSessionImplementationInstance().stopOnIdle = false;    		
    	}    	
    }

    @Override
    public void setConceptName(View v, String conceptName) {
        
    }

    @Override
    public void enableView(View v, boolean enable) {
        
    }
    
    /*===================  Start showWCIS() stuff ===================*/
    
	/*
	 * Creates the WCIS dialog above the keyboard area.
	 * 
	 * @param decorView the parent view of the dialog
	 */
	public void createWCIS(View decorView, int physicalKeyboardHeight) {

		Logger.t("GUI", "createWCIS()",this.getClass().getSimpleName(),"createWCIS()",0);
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The dialog gets the screen height minus the physical keyboard height; for example, 1920
		// - 600 gives 1320 pixels.
		int softKeyboardPanelHeight = metrics.heightPixels - physicalKeyboardHeight;

        Logger.t("GUI", "theWCIS="+theWCIS + ", this.state.wcison=" + this.state.WCISon);
        Bundle state = null;
        
        if(theWCIS != null) 
        {
        	state = new Bundle();
        }
        
        // An open dialog is dismissed before it is replaced. Because WCISon stays set, the new
        // dialog is shown again below, so visibility survives recreation.
        if(this.state.WCISon)
        {
        	doDismissWCIS();
        }
	
		theWCIS = new WCIS_Dialog(decorView, this, softKeyboardPanelHeight);
        
        if(this.state.WCISon) {
        	showWCIS();
        }


	}
	
	/**
	 * Any key press saves the current text of the focused adapter.
	 */
	public void onKeyPress() 
	{
		((VuiEnabledInputConnections)this.state.vuiEnabledObject).onTextChange();
	}
	
    /*===================  End showWCIS() stuff ===================*/
	

	public void changeTarget(EditorInfo ei, InputConnection ic)
	{
	    try
	    {
	    	// setTarget returns false when no adapter accepts the connection. The form is then
	    	// rebuilt with fresh adapters and the call repeats. The recursion only stops on a
	    	// match or when the stack overflows, which is caught and logged.
	    	if(!((VuiEnabledInputConnections)this.state.vuiEnabledObject).setTarget(ei, ic))
	    	{
	    		reinitVuiForm();
	    		changeTarget(ei,ic);
	    	}
	    }
	    catch(StackOverflowError err) {
	    	Logger.w("GUI","Stack overflow error in changeTarget");
	    }

	}
	
	public void pinAdapter()
	{
	    ((VuiEnabledInputConnections)this.state.vuiEnabledObject).pinAdapter();
	}
	

    public void cancel() {
        Logger.t("GUI", "cancel()",this.getClass().getSimpleName(),"cancel()",0);
        // The flag is read before aborting, so that onProcessingFinished fires only if processing
        // was active and the abort ended it.
        boolean oldProcessing = state.vuiEnabledObject.isProcessing();
        
        abortAll();
        
        hideWCIS();
        
        if(oldProcessing && !state.vuiEnabledObject.isProcessing()) {
            listener.onProcessingFinished();
        }
    }

    /**
     * Closes the session form before resetting, because reset renames every adapter by bumping the
     * form number and moves session focus to the first one. The new form is then built from those
     * new names.
     */
    private void reinitVuiForm() {
    	SessionImplementation.getSessionImplementationInstance().closeVuiForm();
    	((VuiEnabledInputConnections)this.state.vuiEnabledObject).reset();
    	DomainModel DM = updateDomainModel(false);
    	SessionImplementation.getSessionImplementationInstance().initVuiForm(this, DM);
    }
    
    /* Builds the domain model from the full set of adapters. */
    @Override
    protected DomainModel updateDomainModel(boolean syncNewViews) {
    	// The domain model is rebuilt from the current adapter names and the language, topic and
    	// autotext filters in the state attributes; syncNewViews is not used here.
    	return createDomainModel(this.state.attributes.language, 
    			this.state.attributes.topic, 
    			"1.6.105.0881", 
    			((VuiEnabledInputConnections)this.state.vuiEnabledObject).getAdapterNames(), 
    			this.state.attributes.autotextFilters);
    }
    
    
    /**
     * 
     * @return domain model for field, autotext, intents.
     */
    private DomainModel createDomainModel(String language, String topic, String androidSDKVersion, String[] adapterNames, HashMap<String, List<String>> filters) 
    {
    	List<Node> nodes = new ArrayList<Node>();
        // One node is made per adapter, with the adapter name as both concept and node name.
        // size() equals the length of adapterNames, since both come from the same adapter array.
        for (int i = 0; i < ((VuiEnabledInputConnections)this.state.vuiEnabledObject).size(); i++) 
        {
        	nodes.add(new Node(adapterNames[i],  //conceptName
        			adapterNames[i])); //nodeName
        }
        
        ApplicationCommandsInfo applicationCommandsInfo = new ApplicationCommandsInfo();
        //Swype has no application commands; an empty info object is passed.
        return new DomainModel(language, 
	                topic,
	                filters, 
	                applicationCommandsInfo,
	                nodes);
    }
    
    /**
     * Saves the controller state together with the given parent state.
     */
    public Parcelable onSaveInstanceState(Parcelable superParcel){
        Logger.t("GUI","onSaveInstanceState(VuiController) enter",this.getClass().getSimpleName(),"onSaveInstanceState",158);
        Bundle bundle = new Bundle();
        // The state is stored under "VuiControllerState" and the parent state under "superState".
        // onRestoreInstanceState reads the first key back.
        bundle.putParcelable("VuiControllerState", this.state);
        
        bundle.putParcelable("superState", superParcel);

        Logger.t("GUI","onSaveInstanceState(VuiController) exit",this.getClass().getSimpleName(),"onSaveInstanceState",161);
        return bundle;
    }

    /**
     * Restores the controller state saved by onSaveInstanceState.
     * @param state
     */
    public void onRestoreInstanceState(Parcelable state) 
    {
        Logger.t("GUI","onRestoreInstanceState(VuiController) enter",this.getClass().getSimpleName(),"onRestoreInstanceState",168);  
        // Expects the Bundle built by onSaveInstanceState; any other Parcelable fails the cast
        // with a ClassCastException. Only the controller state is restored here.
        this.state = (VuiControllerState) ((Bundle)state).getParcelable("VuiControllerState");
        Logger.t("GUI", "onRestoreInstanceState exit",this.getClass().getSimpleName(),"onRestoreInstanceState",180);
   } 

	@Override
	public void handleEvent(SpeechEvent ev)
	{
	    Logger.i("GUI", "VuiController (Swype).handleEvent: " + ev.toString() + ", ev.eventType=" + ev.EventType, this.getClass().getSimpleName(),"handleEvent",297);
	    try {
	        switch (ev.EventType) {
	            case RecordingStarted:
	                super.handleEvent(ev);
	                ((VuiControllerInternalEventListener)listener).onRecordingStarted();
	                break;
	            case RecordingStopped:
	                super.handleEvent(ev);
	                ((VuiControllerInternalEventListener)listener).onRecordingStopped();
	                break;
	            case Volume:
	                super.handleEvent(ev);
	                ((VuiControllerInternalEventListener)listener).volume(((VolumeEvent) ev).Level, ((VolumeEvent) ev).Quality);
	                break;
	            case UtteranceBegin:
	                // Comparing the flag before and after the base call makes onProcessingStarted
	                // fire only on a change from idle to processing, not on every utterance.
	                boolean oldProcessing = state.vuiEnabledObject.isProcessing();
	                
	                super.handleEvent(ev);
	                
	                if(!oldProcessing && state.vuiEnabledObject.isProcessing()) {
	                    listener.onProcessingStarted();
	                }
	                break;
	            case UtteranceEnd:
	                // The base class handles the event before the KPI tracker records the end with
	                // the flush-audio request id.
	                super.handleEvent(ev);
	                this.state.theFormKpiTracker.handleUtteranceEnd(((UtteranceEndEvent)ev).FlushAudioRequestId);
	                break;
	            case UtteranceAbort:
	                super.handleEvent(ev);
	                this.state.theFormKpiTracker.handleUtteranceAbort( ((UtteranceAbortEvent)ev).FirstRequestId);
	                break;
			case FocusChanged:
				super.handleEvent(ev);
				break;
	            case ReplaceText: 
	            	// Once the base class has applied a text replacement or selection, the focused
	            	// adapter saves its text so the stored state matches the field.
	            	super.handleEvent(ev);
	        	    ((VuiEnabledInputConnections)this.state.vuiEnabledObject).onTextChange();
	        	    break;
	            case SelectText: 
	            	super.handleEvent(ev);
	        	    ((VuiEnabledInputConnections)this.state.vuiEnabledObject).onTextChange();
	        	    break;
	
	            case UtteranceProcessed:
	                oldProcessing = state.vuiEnabledObject.isProcessing();
	                super.handleEvent(ev);
	                // onProcessingFinished fires only when this utterance moved the combined flag
	                // from processing to idle.
	                if(oldProcessing && !state.vuiEnabledObject.isProcessing()) {
	                    listener.onProcessingFinished();
	                }
	                break;
	                
	            default:
			super.handleEvent(ev);
	                break;
	        }
	    }
	    catch(Exception ex) {
	      Logger.w("GUI", "Exception in handleEvent():" + ex.toString());
	    }
	}
	
    /*===================  Start showWCIS() stuff ===================*/

	@Override
	protected void doShowWCIS() 
	{
		//Wait for the keyboard to be hidden before showing the WCIS
		handler.postDelayed(new Runnable() {
			public void run() {
				showWCIS_afterKeyboardHidden();
			}
		}, 500);
		
	}

	void showWCIS_afterKeyboardHidden()
	{
		int virtualKeyboardHeight=0;
		int physicalKeyboardHeight=0;
		try 
		{		
			// The dialog may be missing when the delayed task runs; in that case nothing is shown
			// or flagged.
			if(theWCIS == null)
				return;
			
			// show() is skipped when the dialog is already visible, but the listener is still told
			// and WCISon is still set.
			if(!theWCIS.isShowing())
				((WCIS_Dialog)theWCIS).show();
			
			((VuiControllerInternalEventListener)this.listener).onWcisShown(); 

			this.state.WCISon  = true;
			
		} catch (Exception e) {
			Logger.w("GUI", e.getMessage(), this.getClass().getSimpleName(), "showWCIS_afterKeyboardHidden",0);
		}
	}

	@Override
	protected void onWCISDismissed() 
	{
		((VuiControllerInternalEventListener)this.listener).onWcisDismissed();
	}
	
	/*===================  End showWCIS() stuff ===================*/

	@Override
	protected void showError(Pair<String, String> error)
	{
		Logger.t("GUI", "showError enter", this.getClass().getSimpleName(),"showError",451);
		((VuiControllerInternalEventListener)this.listener).error(error.first, error.second);			
		Logger.t("GUI", "showError exit", this.getClass().getSimpleName(),"showError",453);

	}

}

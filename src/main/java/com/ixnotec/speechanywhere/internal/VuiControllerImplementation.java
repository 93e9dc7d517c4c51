/*
 * Abstract base for a voice UI controller: it keeps a shared VuiControllerState, lets the app set
 * language, topic, filters and command sets, and sends speech events to the view collection, the
 * KPI tracker, the listener or error display. Language and topic setters write pending values, and
 * applyChanges copies them to the applied ones. synchronize builds a fresh domain model through
 * the subclass's updateDomainModel, compares it with the stored model, and asks the session
 * singleton to init or update the form. Subclasses supply the view-specific steps. The state field
 * is never assigned here, so a subclass must set it before any method that reads it is called.
 */
package com.ixnotec.speechanywhere.internal;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;
import android.view.View;

import com.ixnotec.speechanywhere.CommandPlaceholder;
import com.ixnotec.speechanywhere.CommandSet;
import com.ixnotec.speechanywhere.VuiControllerEventListener;
import com.ixnotec.speechanywhere.internal.applicationcommands.Command;
import com.ixnotec.speechanywhere.internal.applicationcommands.CommandGroup;
import com.ixnotec.speechanywhere.internal.applicationcommands.Placeholder;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.local.ClientErrorEvent;
import com.ixnotec.speechanywhere.internal.events.local.OpenSessionSucceededEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceAbortEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceEndEvent;
import com.ixnotec.speechanywhere.internal.events.local.WebServiceErrorResponseEvent;
import com.ixnotec.speechanywhere.internal.events.server.CommandRecognizedEvent;
import com.ixnotec.speechanywhere.internal.events.server.ErrorEvent;
import com.ixnotec.speechanywhere.internal.events.server.ShowViewEvent;
import com.ixnotec.speechanywhere.internal.events.server.UtteranceProcessedEvent;

import java.util.ArrayList;

/**
 * The implementation of the VUI controller.
 */
public abstract  class VuiControllerImplementation {
	/**
	 * Receives command-recognized callbacks; when null, recognized commands are handled without
	 * notifying anyone.
	 */
	protected VuiControllerEventListener listener;
	/**
	 * May be null: the dismiss and cookie paths check for that, but showWCIS(String) calls it
	 * directly, so it must exist before a ShowView event arrives.
	 */
	protected WCIS theWCIS;
	protected VuiControllerState state;
	protected Context context;
	
	/**
	 * new Handler() binds to the looper of the thread running the constructor, so runOnUiThread
	 * reaches the UI thread only if the controller is built there.
	 */
	protected Handler handler;
	/**
	 * Set to true by synchronize and cleared at the end of checkDomainModelChange; it is passed to
	 * updateDomainModel to tell it to include newly added views.
	 */
	protected boolean syncNewViews;
	

	public VuiControllerImplementation(Context context) {
		super();
		this.context = context;
		this.handler = new Handler();
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * Only the pending value is stored, and it takes effect at the next applyChanges (via
	 * synchronize). getLanguage returns this pending value, which can differ from the applied one.
	 */
	public void setLanguage(String language) {
		state.attributes.languagePending = language;
	}
	
	public String getLanguage() {
		return state.attributes.languagePending;
	}
	
	public void setTopic(String topic) {
		state.attributes.topicPending = topic;
	}

	public String getTopic() {
		return state.attributes.topicPending;
	}

  	public abstract void setConceptName(View view, String conceptName);

	public abstract void enableView(View view, boolean enable);

	
	/**
	 * Null keys or values are ignored. Each key gets a list on first use, and duplicates are kept,
	 * so adding ("a","x") twice gives a → [x, x].
	 */
	public void addFilter(String key, String value) {
		Logger.t("GUI", "addFilter(key=" + key + ", value=" + value + ")", getClass().getSimpleName(), "addFilter", 81);
		if (key == null || value == null)
			return;
		if (!state.attributes.autotextFilters.containsKey(key)) {
			state.attributes.autotextFilters.put(key, new ArrayList<String>());
		}
		state.attributes.autotextFilters.get(key).add(value);
	}

	/**
	 * Replaces the whole placeholder list, so an empty array clears every placeholder.
	 */
	public void assignCommandPlaceholders(CommandPlaceholder[] commandPlaceholders) {
		state.applicationCommandsInfo.placeholders.clear();
		for (CommandPlaceholder p:commandPlaceholders) {
			state.applicationCommandsInfo.placeholders.add(new Placeholder(p));
		}
	}

	/**
	 * Replaces all groups and commands. Groups are named by their position in the array: the first
	 * is CommandGroup0 and the second CommandGroup1. Each command is tied to the group built from
	 * its own set.
	 */
	public void assignCommandSets(CommandSet[] commandSets) {
		state.applicationCommandsInfo.commands.clear();
		state.applicationCommandsInfo.commandGroups.clear();
		int i = 0;
		for(CommandSet cs:commandSets) {
			CommandGroup group;
			state.applicationCommandsInfo.commandGroups.add(group = new CommandGroup("CommandGroup" + i, cs));
			for (CommandSet.Command c:cs.commands.values())
				state.applicationCommandsInfo.commands.add(new Command(group, c));
			i++;
		}
	}

	/**
	 * Only logs; subclasses can override it to add setup.
	 */
	protected void init () {
		Logger.t("GUI", "init()", getClass().getSimpleName(), "init()", 0);
	}
	
	public String getFormKpiDataString() {
		return state.theFormKpiTracker.getXML();
	}

	
	
	public void synchronize() {
		Logger.t("GUI", "synchronize() enter", getClass().getSimpleName(), "synchronize()", 0);
		// Pending language and topic are applied first, so the domain model built below sees the
		// new values.
		applyChanges();
		syncNewViews = true;
		checkDomainModelChange();
		Logger.t("GUI", "synchronize() exit", getClass().getSimpleName(), "synchronize()", 0);
	}
	
	/**
	 * The server decides from the difference whether to reinitialize the form or only update it.
	 * When nothing changed, the controller is still registered through initVuiForm(this), so every
	 * call ends in exactly one session call.
	 */
	protected void checkDomainModelChange() {
		Logger.t("GUI", "checkDomainModelChange() enter, syncNewViews=" + syncNewViews, getClass().getSimpleName(), "checkDomainModelChange()", 0);
		// On the first run, a model is built and pending attributes are applied before the flag is
		// set. That first model is thrown away, and the comparison below uses a second build.
		if (!state.synchronizedInitially) {
			Logger.t("GUI", "checkDomainModelChange: synchronizing initially", getClass().getSimpleName(), "checkDomainModelChange()", 0);
			syncNewViews = true;
			updateDomainModel(syncNewViews);
			applyChanges();
			state.synchronizedInitially = true;
		}
		DomainModel newDomainModel = updateDomainModel(syncNewViews);
		// getDifference gives a pair: first is null when nothing changed, and second tells whether
		// a reinit is needed. The extra flag is true only when the server version string starts
		// with "1.3".
		Pair<DomainModel, Boolean> difference = state.domainModel.getDifference(newDomainModel, SessionImplementation.getSessionImplementationInstance().getServerVersion().startsWith("1.3"));
		// The new model becomes the baseline for the next comparison, whatever the outcome below.
		state.domainModel = (DomainModel)newDomainModel.clone();
		if(difference.first != null) {
			Logger.t("GUI", "checkDomainModelChange: domain model changed", getClass().getSimpleName(), "checkDomainModelChange()", 0);
			if (difference.second) {
				Logger.t("GUI", "checkDomainModelChange: needs reinit", getClass().getSimpleName(), "checkDomainModelChange()", 0);
				SessionImplementation.getSessionImplementationInstance().initVuiForm(this, difference.first);
				state.synchronizedInitially = true;
			} else {		
				Logger.t("GUI", "checkDomainModelChange: needs update", getClass().getSimpleName(), "checkDomainModelChange()", 0);
				SessionImplementation.getSessionImplementationInstance().updateVuiForm(this, difference.first);
			}
		} else {
			Logger.t("GUI", "checkDomainModelChange: registering vuicontroller instance " + this.hashCode(), getClass().getSimpleName(), "checkDomainModelChange()", 0);
			SessionImplementation.getSessionImplementationInstance().initVuiForm(this);
		}
		// Cleared so that later model builds outside synchronize do not add new views.
		syncNewViews = false;
		Logger.t("GUI", "checkDomainModelChange() exit", getClass().getSimpleName(), "checkDomainModelChange()", 0);
	}
	
	/**
	 * Default id of -1 passed to switchToVuiForm; subclasses can override it.
	 */
	protected int getId() {
		return -1;
	}
	
	/**
	 * Builds a model without new views and hands it to the session as is, with no diffing, and
	 * leaves state.domainModel unchanged.
	 */
	protected void switchTo() {
		Logger.t("GUI", "switchTo() enter", getClass().getSimpleName(), "switchTo()", 0);
		DomainModel newDomainModel = updateDomainModel(false);
		SessionImplementation.getSessionImplementationInstance().switchToVuiForm(this,getId(), newDomainModel);
		Logger.t("GUI", "switchTo() exit", getClass().getSimpleName(), "switchTo()", 0);
	}
	
	/**
	 * Pending-to-applied copy. It runs in synchronize and in the first-time branch of
	 * checkDomainModelChange.
	 */
	protected void applyChanges() {
		Logger.t("GUI", "VuiControllerImplementation.applyChanges()", getClass().getSimpleName(), "applyChanges", 492);
		state.attributes.language = state.attributes.languagePending;
		state.attributes.topic = state.attributes.topicPending;
	}

	
    /** 
     * Posts the Runnable to the message queue of the handler created with this controller.
     * @param r the Runnable which will be added to the message queue
     **/
    public void runOnUiThread(Runnable r){
    	handler.post(r);
    }
    
	protected abstract DomainModel updateDomainModel(boolean newViews);

	public ArrayList<Pair<String, TextBoxState>> getCurrentTextBoxStatesIfDifferent() {
		return state.vuiEnabledObject.getCurrentTextBoxStatesIfDifferent();		
	}
	

	public void clearHistory() {
		state.vuiEnabledObject.clearTextBoxHistory();
	}
	
	/**
	 * Most error paths below call this right after showing their message.
	 */
	protected void abortAll() {
		Logger.t("GUI", "abortAll()", getClass().getSimpleName(), "abortAll()", 0);
		state.vuiEnabledObject.abortAll();
	}
	
	/**
	 * Event types go to handlers with no fallthrough. Types not listed are ignored. View-related
	 * events go to the view collection, and utterance-lifecycle events also update the KPI tracker
	 * using the request id the event carries.
	 */
	public void handleEvent(SpeechEvent ev) {
		Logger.i("GUI", "VuiController.handleEvent: " + ev.toString() + ", ev.eventType=" + ev.EventType, getClass().getSimpleName(), "handleEvent", 297);
		switch(ev.EventType) {
		case CommandRecognized:
			// The WCIS view is hidden on every recognized command, even when the listener is not
			// told. The listener is called only when it is non-null and the event is marked
			// public.
			hideWCIS();
			CommandRecognizedEvent cre = (CommandRecognizedEvent)ev;
			if (listener != null && ((CommandRecognizedEvent)ev).PublicEvent)
				listener.onCommandRecognized(cre.Semantics, cre.SpokenPhrase, cre.Content, cre.placeholders);
			break;
		case Error:
			handleSpeechErrorEvent((ErrorEvent)ev);
			break;
		case WebServiceErrorResponse:
			handleWebServiceErrorResponseEvent((WebServiceErrorResponseEvent) ev);
			break;
		case RecordingStarted:
			// The flag is kept in state, so it survives parceling along with the tracker's timing.
			state.recording = true;
			state.theFormKpiTracker.handleRecordingStarted();
			break;
		case RecordingStopped:
			state.recording = false;
			state.theFormKpiTracker.handleRecordingStopped();
			break;
		case Idle:
			state.theFormKpiTracker.stopRecordingOnIdle();
			break;
		case ScratchThat:
			state.vuiEnabledObject.handleEvent(ev);
			break;
		case UtteranceBegin:
			state.vuiEnabledObject.handleEvent(ev);
			break;
		case UtteranceEnd:
			state.vuiEnabledObject.handleEvent(ev);
			state.theFormKpiTracker.handleUtteranceEnd(((UtteranceEndEvent) ev).FlushAudioRequestId);
			break;
		case UtteranceAbort:
			state.vuiEnabledObject.handleEvent(ev);
			state.theFormKpiTracker.handleUtteranceAbort(((UtteranceAbortEvent) ev).FirstRequestId);
			break;
		case FocusChanged:
			state.vuiEnabledObject.handleEvent(ev);
			break;
		case ReplaceText:
			state.vuiEnabledObject.handleEvent(ev);
			break;
		case SelectText:
			state.vuiEnabledObject.handleEvent(ev);
			break;			
		case UtteranceProcessed:
			state.vuiEnabledObject.handleEvent(ev);
			state.theFormKpiTracker.handleUtteranceProcessed(((UtteranceProcessedEvent) ev).RequestId);
			break;
		case ClientError:
			handleClientErrorEvent((ClientErrorEvent) ev);
			break;
		case ShowView:
			showWCIS(((ShowViewEvent) ev).Url);
			break;
		case HideView:
			hideWCIS();
			break;
		case OpenSessionSucceeded:
			// Session cookies reach the WCIS only if it already exists when the session opens.
			if (theWCIS != null)
				theWCIS.setCookies(((OpenSessionSucceededEvent) ev).cookies, context);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only four codes produce a message; any other value does nothing. None of these cases calls
	 * abortAll, unlike the web service and client error paths.
	 */
	private void handleSpeechErrorEvent(ErrorEvent ev) {
		switch(ev.Value) {
		case INTERNAL_SERVICE_ERROR:
			showError(ErrorMessageProvider.getMessage(context, ErrorSituation.ERROR_WEBSERVICE_INTERNAL_SERVICE_ERROR));
			break;
		case OUT_OF_RESOURCES:
			showError(ErrorMessageProvider.getMessage(context, ErrorSituation.ERROR_WEBSERVICE_OUT_OF_RESOURCES));
			break;
		case ERROR_CONNECTING_TO_SERVER:
			showError(ErrorMessageProvider.getMessage(context, ErrorSituation.ERROR_CONNECTING_TO_SERVER));
			break;
		case LANGUAGE_NOT_SUPPORTED:
			showError(ErrorMessageProvider.getMessage(context, ErrorSituation.ERROR_WEBSERVICE_LANGUAGE_NOT_SUPPORTED));
			break;	
		}
	}

	
	/**
	 * Every listed case shows a message and then aborts all activity. CONNECTION_BROKEN and
	 * COMMUNICATION_ERROR share one message, and values not listed do nothing.
	 */
	private void handleWebServiceErrorResponseEvent(WebServiceErrorResponseEvent ev) {
        switch(ev.Value) {
        	case CONNECTION_BROKEN:
        	case COMMUNICATION_ERROR:
				showError(ErrorMessageProvider.getMessage(context, ErrorSituation.ERROR_CONNECTION));
				abortAll();
				break;
			case NETWORK_ERROR:
				 showError(ErrorMessageProvider.getMessage(context, ErrorSituation.ERROR_CERTIFICATE_INVALID));
				 abortAll();
				 break;
			case ERROR_OPEN_SESSION:
				 showError(ErrorMessageProvider.getMessage(context, ErrorSituation.ERROR_WEBSERVICE_INTERNAL_SERVICE_ERROR));
				 abortAll();
			     break;
			case INVALID_CONNECTION_INFO:
				 showError(ErrorMessageProvider.getMessage(context, ErrorSituation.ERROR_WEBSERVICE_INVALID_CONNECTION_INFO));
				 abortAll();
				 break;
			case APPLICATION_NAME_IS_EMPTY:
				 showError(ErrorMessageProvider.getMessage(context, ErrorSituation.ERROR_WEBSERVICE_APPLICATION_NAME_IS_EMPTY));
				 abortAll();
				 break;
			case USER_ID_IS_EMPTY:
				 showError(ErrorMessageProvider.getMessage(context, ErrorSituation.ERROR_USER_ID));
				 abortAll();
				 break;
			case INVALID_ON_PREMISE_MODE:
				 showError(ErrorMessageProvider.getMessage(context, ErrorSituation.ERROR_WEBSERVICE_INVALID_ON_PREMISE_MODE));
				 abortAll();
				 break;
			case INVALID_PARTNER_GUID:
				 showError(ErrorMessageProvider.getMessage(context, ErrorSituation.ERROR_WEBSERVICE_INVALID_PARTNER_GUID));
				 abortAll();
				 break;
			case INVALID_LICENSE_GUID:
				showError(ErrorMessageProvider.getMessage(context, ErrorSituation.ERROR_WEBSERVICE_INVALID_LICENSE_GUID));
				abortAll();
				break;
			case USER_NOT_LICENSED:
				showError(ErrorMessageProvider.getMessage(context, ErrorSituation.ERROR_WEBSERVICE_USER_NOT_LICENSED));
				abortAll();
				break;
			case LICENSE_EXPIRED:
				showError(ErrorMessageProvider.getMessage(context, ErrorSituation.ERROR_WEBSERVICE_LICENSE_EXPIRED));
				abortAll();
				break;
			case VERSION_NOT_SUPPORTED:
				showError(ErrorMessageProvider.getMessage(context, ErrorSituation.ERROR_WEBSERVICE_VERSION_NOT_SUPPORTED));
				abortAll();
				break;
			case BAD_SERVER_VERSION:
				// This case uses a fixed text pair instead of a lookup through
				// ErrorMessageProvider.
				showError(new Pair<String,String>("Version mismatch","It is not possible to connect this version of the client to the specified server. Client: 1.6.105.0881. Server: 1.1.x."));
				abortAll();
				break;
        }
	}	
	
	/**
	 * SessionClosed aborts without showing any message.
	 */
	private void handleClientErrorEvent(ClientErrorEvent ev) {
        switch(ev.Value) {
        	case AudioRecording:
        		showError(ErrorMessageProvider.getMessage(context, ErrorSituation.ERROR_AUDIO));
        		abortAll();
				break;
        	case SessionClosed:
        		abortAll();
        		break;
        }
	}	
	


	protected abstract void showError(Pair<String,String> errorMessageAndCaption);		

	/**
	 * Shows the view without loading a URL, so it shows whatever the WCIS already holds.
	 */
	public void showWCIS() {
		doShowWCIS();
		state.WCISon = true;
	}

	/**
	 * The URL is loaded before the view is shown.
	 */
	protected void showWCIS(String url) {
		Logger.t("GUI", "showWCIS(" + url + ")", getClass().getSimpleName(), "showWCIS()", 0);
		theWCIS.loadUrl(url);
		doShowWCIS();
		state.WCISon = true;
	}

	protected abstract void doShowWCIS();
	protected abstract void onWCISDismissed();
	
	/**
	 * dismiss runs only when a WCIS exists and is showing, but onWCISDismissed runs every time.
	 */
	protected void doDismissWCIS() {
		Logger.t("GUI", "doDismissWCIS()", getClass().getSimpleName(), "doDismissWCIS()", 0);
		Logger.t("GUI", "theWCIS=" + theWCIS);
		if (theWCIS != null)
			Logger.t("GUI", "theWCIS.isShowing()=" + theWCIS.isShowing());
		if (theWCIS != null && theWCIS.isShowing()) {
			theWCIS.dismiss();
		}
		onWCISDismissed();
	}

	public void hideWCIS() {
		Logger.t("GUI", "hideWCIS()", getClass().getSimpleName(), "hideWCIS()", 0);
		doDismissWCIS();
		// WCISon is cleared even when nothing was showing.
		state.WCISon = false;
	}
	

	public String getVuiFocusedView() {
		return state.vuiEnabledObject.getVuiFocus();
	}

}

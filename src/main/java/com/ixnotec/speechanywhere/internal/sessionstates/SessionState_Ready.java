/*
 * Rebuilds a server conversation from stored credentials and form data each time a call in this
 * ready state needs the server. startRecording, updateVuiForm, scratchThat, showView and hideView
 * each send open-session, form, focus and related messages. Their request ids count up from zero
 * on a fresh counter. The init and focus ids go into the shared RequestIdWindow, and the counter
 * is handed to the next state. Incoming events are forwarded to the form's controller, and text
 * and focus replies pass through the window first. The greedy flag, credentials, form info, window
 * and listener list move into each successor.
 */
package com.ixnotec.speechanywhere.internal.sessionstates;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.util.Pair;

import com.ixnotec.speechanywhere.SessionEventListener;
import com.ixnotec.speechanywhere.internal.AudioQuality;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.RequestIdWindow;
import com.ixnotec.speechanywhere.internal.SessionImplementation;
import com.ixnotec.speechanywhere.internal.TextBoxState;
import com.ixnotec.speechanywhere.internal.TextSurrounding;
import com.ixnotec.speechanywhere.internal.VuiControllerImplementation;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.local.ClientErrorEvent;
import com.ixnotec.speechanywhere.internal.events.local.ClientErrorEventValue;
import com.ixnotec.speechanywhere.internal.events.local.WebServiceErrorResponseEvent;
import com.ixnotec.speechanywhere.internal.events.server.CommandRecognizedEvent;
import com.ixnotec.speechanywhere.internal.events.server.ErrorEvent;
import com.ixnotec.speechanywhere.internal.events.server.FocusChangedEvent;
import com.ixnotec.speechanywhere.internal.events.server.ReplaceTextEvent;
import com.ixnotec.speechanywhere.internal.events.server.SelectTextEvent;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * State object for a session that is open but neither recording nor in a view; calls that do
 * nothing here only log.
 */
public class SessionState_Ready implements SessionState {
    /**
     * Sent with every open-session message and passed unchanged to each successor state.
     */
    private boolean greedy;
    /**
     * Replaced by initVuiForm, updateVuiForm and switchToVuiForm; its listener receives every
     * forwarded event.
     */
    private SessionVuiFormInfo vuiFormInfo;
    private SessionAppInfo appInfo;
    /**
     * Shared with the successor states; it decides whether server replies carrying a request id
     * are still current.
     */
    private RequestIdWindow requestIdWindow;
    /**
     * The same list object is passed to successor states, so additions and removals made here show
     * up there too.
     */
    private ArrayList<SessionEventListener> listeners;

    public String toString() {
        return "READY";
    }

    /**
     * Stores the given references as they are; the listener list is not copied.
     */
    public SessionState_Ready(boolean greedy, SessionAppInfo appInfo, SessionVuiFormInfo vuiFormInfo, RequestIdWindow requestIdWindow, ArrayList<SessionEventListener> listeners) {
        this.greedy = greedy;
        this.appInfo = appInfo;
        this.vuiFormInfo = vuiFormInfo;
        this.requestIdWindow = requestIdWindow;
        this.listeners = listeners;
    }

    // #
    // # adding and removing session event listeners
    // #

    public void addSessionEventListener(SessionEventListener listener) {
        Logger.i("SessionState", "addSessionEventListener() (tid=" + Thread.currentThread().getId() + ") @" + toString(), getClass().getSimpleName(), "addSessionEventListener", 18);
        // Null is ignored, but duplicates are not checked, so a listener added twice gets each
        // recording callback twice.
        if(listener != null)
            listeners.add(listener);
    }

    public void removeSessionEventListener(SessionEventListener listener) {
        Logger.i("SessionState", "removeSessionEventListener() (tid=" + Thread.currentThread().getId() + ") @" + toString(), getClass().getSimpleName(), "removeSessionEventListener", 18);
        // ArrayList.remove drops only the first matching entry, so a listener added twice must be
        // removed twice.
        if(listener != null)
            listeners.remove(listener);
    }

    // #
    // # Speech Anywhere Services interface
    // #

    // open
    public void open(SessionImplementation theSession, String userId, String accountToken, String partnerToken, String applicationName) {
        Logger.i("SessionState", "open() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "open", 31);
        // A session in this state is already open, so a second open is logged and then rejected
        // with IllegalStateException.
        throw new IllegalStateException("Attempted to open an already open session.");
    }

    // close
    public void close(SessionImplementation theSession) {
        Logger.i("SessionState", "close() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "close", 36);
        // The SessionClosed error is reported before the state change; Init2 keeps greedy, the
        // form info and listeners, while credentials and the request window are dropped.
        theSession.notifyError(ClientErrorEventValue.SessionClosed, true);
        theSession.ChangeState(new SessionState_Init2(greedy, vuiFormInfo, listeners));
    }

    // startRecording
    public void startRecording(SessionImplementation theSession) {
        Logger.i("SessionState", "startRecording() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "startRecording", 41);

        // The stored credentials open the session again as the first message of the sequence.
        theSession.sendOpenSession(appInfo.userId, appInfo.accountToken, appInfo.partnerToken, appInfo.applicationName, greedy);
        vuiFormInfo.listener.hideWCIS();

        vuiFormInfo.listener.clearHistory();
        // Request ids restart at 0 for this conversation: init form gets 0, start dictation 1 and
        // set focus 2, so the counter holds 3 when it passes to the Recording state.
        AtomicInteger nextRequestId = new AtomicInteger(0);

        theSession.sendSessionKpiData();
        Logger.sendFirstLogMessage();
        int requestId = nextRequestId.getAndIncrement();
        theSession.sendInitVuiForm(vuiFormInfo.vuiFormXML, requestId);
        // The init id is recorded so later ReplaceText and SelectText replies can be checked
        // against it.
        requestIdWindow.initVuiForm(requestId);

        theSession.sendStartDictation(nextRequestId.getAndIncrement());
        
        int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
        theSession.sendSetFocus(requestIdOfLastSetFocus, vuiFormInfo.listener.getVuiFocusedView());
        // The focus id is recorded separately; FocusChanged replies are checked against it with
        // valid_setFocus.
        requestIdWindow.setFocus(requestIdOfLastSetFocus);
        
        // Audio capture starts and the recording-started notice is sent only after all setup
        // messages are queued.
        theSession.doStartRecording();
        theSession.notifyRecordingStarted(true);
        
        Context context = vuiFormInfo.listener.getContext();
        
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // A newly created lock is not yet held, so acquire runs; it has no timeout, and the only
        // reference to the lock goes to the Recording state.
        PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Nuance 360 | SpeechAnywhere Services");
        if(!wakelock.isHeld())
            wakelock.acquire();
            
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Mutes the system stream; the AudioManager is passed on so the next state can reach the
        // same service.
        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);

        theSession.ChangeState(new SessionState_Recording(greedy, true, appInfo, vuiFormInfo, nextRequestId, requestIdWindow, listeners, wakelock, audioManager));
    }

    // toggleRecording
    public void toggleRecording(SessionImplementation theSession) {
        Logger.i("SessionState", "toggleRecording() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "toggleRecording", 60);
        // Nothing is recording in this state, so toggling always means starting.
        startRecording(theSession);
    }

    // stopRecording
    public void stopRecording(SessionImplementation theSession) {
        // There is no recording to stop here, so the call only logs.
        Logger.i("SessionState", "stopRecording() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "stopRecording", 65);
    }

    // vuiControllerHidden
    public void vuiControllerHidden(SessionImplementation theSession) {
        Logger.i("SessionState", "vuiControllerHidden() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "vuiControllerHidden", 37);
    }

    // setServerURL
    public void setServerURL(SessionImplementation theSession, String url) {
        Logger.i("SessionState", "setServerURL() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "setServerURL", 37);
    }

    // setOnlineHelpURL
    public void setOnlineHelpURL(SessionImplementation theSession, String url) {
        Logger.i("SessionState", "setOnlineHelpURL() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "setOnlineHelpURL", 37);
    }

    // initVuiForm
    public void initVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, String vuiFormXML) {
        Logger.i("SessionState", "initVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "initVuiForm", 69);
        // Replaces the listener and XML but keeps the existing form id; nothing is sent now, and
        // the new XML is used by the next call that rebuilds the conversation.
        vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, vuiFormInfo.id);
    }

    // initVuiForm (empty)
    public void initVuiForm(SessionImplementation theSession, VuiControllerImplementation listener) {
        Logger.i("SessionState", "initVuiForm[empty]() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "initVuiForm", 41);
        // save the listener
        vuiFormInfo.listener = listener;
    }

    // updateVuiForm
    public void updateVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, String vuiFormXML) {
        Logger.i("SessionState", "updateVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "updateVuiForm", 41);
        // The form info is replaced before the sequence so sendInitVuiForm below already carries
        // the new XML.
        vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, vuiFormInfo.id);

        theSession.sendOpenSession(appInfo.userId, appInfo.accountToken, appInfo.partnerToken, appInfo.applicationName, greedy);
        vuiFormInfo.listener.hideWCIS();

        // Ids run init 0, dictation 1 and focus 2, then one per changed text box, then the update;
        // with two changed boxes they get 3 and 4, the update gets 5, and NotRecording continues
        // from 6.
        AtomicInteger nextRequestId = new AtomicInteger(0);
        
        vuiFormInfo.listener.clearHistory();
        int requestId = nextRequestId.getAndIncrement();
        theSession.sendInitVuiForm(vuiFormInfo.vuiFormXML, requestId);
        requestIdWindow.initVuiForm(requestId);

        theSession.sendSessionKpiData();
        Logger.sendFirstLogMessage();
        theSession.sendStartDictation(nextRequestId.getAndIncrement());
        
        int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
        theSession.sendSetFocus(requestIdOfLastSetFocus, vuiFormInfo.listener.getVuiFocusedView());
        requestIdWindow.setFocus(requestIdOfLastSetFocus);
		// Changed text boxes must be reported before the update message so their ids come before
		// it.
		sendTextSurroundingsIfNecessary(theSession, nextRequestId);
        
        int updateVuiFormRequestId = nextRequestId.getAndIncrement();
        // The same XML goes out twice, first as the init form and then as this update.
        theSession.sendUpdateVuiForm(vuiFormXML, updateVuiFormRequestId);
        
        theSession.ChangeState(new SessionState_NotRecording(greedy, true, appInfo, vuiFormInfo, nextRequestId, requestIdWindow, listeners, false));
    }

    // switchToVuiForm
    public void switchToVuiForm(SessionImplementation sessionImplementation, VuiControllerImplementation listener, int id, String vuiFormXML) {
        Logger.i("SessionState", "switchToVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "switchToVuiForm", 41);
        // Unlike initVuiForm, this call also takes the new form id from the caller.
        vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, id);
    }

    // closeVuiForm
    public void closeVuiForm(SessionImplementation theSession) {
        Logger.i("SessionState", "closeVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "closeVuiForm", 74);
        // Closing the form drops the form info and the request window; Init1 keeps only greedy,
        // credentials and listeners.
        theSession.ChangeState(new SessionState_Init1(greedy, appInfo, listeners));
    }

    // flushAudio
    public void flushAudio(SessionImplementation theSession) {
        Logger.i("SessionState", "flushAudio() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "flushAudio", 79);
    }

    // abortProcessing
    public void abortProcessing(SessionImplementation theSession) {
        Logger.i("SessionState", "abortProcessing() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "abortProcessing", 83);
    }

    // scratchThat
    public void scratchThat(SessionImplementation theSession) {
        Logger.i("SessionState", "scratchThat() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "scratchThat", 87);
        theSession.sendOpenSession(appInfo.userId, appInfo.accountToken, appInfo.partnerToken, appInfo.applicationName, greedy);
        vuiFormInfo.listener.hideWCIS();
        
        // Same prefix as updateVuiForm: init 0, dictation 1, focus 2; with no changed text boxes
        // the scratch-that request gets 3.
        AtomicInteger nextRequestId = new AtomicInteger(0);
        
        vuiFormInfo.listener.clearHistory();
        int requestId = nextRequestId.getAndIncrement();
        theSession.sendInitVuiForm(vuiFormInfo.vuiFormXML, requestId);
        requestIdWindow.initVuiForm(requestId);

        theSession.sendSessionKpiData();
        Logger.sendFirstLogMessage();
        theSession.sendStartDictation(nextRequestId.getAndIncrement());
        
        int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
        theSession.sendSetFocus(requestIdOfLastSetFocus, vuiFormInfo.listener.getVuiFocusedView());
        requestIdWindow.setFocus(requestIdOfLastSetFocus);
        
        // The states gathered here are the boxes whose text differs from the last known one; an
        // empty list still reaches notifyScratchThat.
        ArrayList<Pair<String, TextBoxState>> states = sendTextSurroundingsIfNecessary(theSession, nextRequestId);
 		int scratchThatRequestId = nextRequestId.getAndIncrement();
		// The local notification and the server message share one request id, and the notification
		// goes first.
		theSession.notifyScratchThat(scratchThatRequestId, states, true);
		theSession.sendScratchThat(scratchThatRequestId);
       
        theSession.ChangeState(new SessionState_NotRecording(greedy, true, appInfo, vuiFormInfo, nextRequestId, requestIdWindow, listeners, false));
    }

    // log
    public boolean log(SessionImplementation theSession, ConcurrentLinkedQueue<String> data) {
        // Returns false and leaves the queue untouched.
        return false;
    }

    // getNextRequestId
    public int getNextRequestIdForAudio(SessionImplementation theSession) {
        Logger.i("SessionState", "getNextRequestId() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "getNextRequestIdForAudio", 108);
        // Real request ids start at 0, so -1 cannot clash with one.
        return -1;
    }

    // setFocus
    public void setFocus(SessionImplementation theSession, String uuid) {
        Logger.i("SessionState", "setFocus() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "setFocus", 113);
    }

    // silence
    public void silence(SessionImplementation theSession) {
        Logger.i("SessionState", "silence() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "silence", 117);
    }

    // volume
    public void volume(SessionImplementation theSession, int level, AudioQuality quality) {
        Logger.i("SessionState", "volume() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "volume", 121);
    }

    // idle
    public void idle(SessionImplementation theSession) {
        Logger.i("SessionState", "idle() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "idle", 79);
    }

    // #
    // # incoming events
    // #

    public void handleEvent(SessionImplementation theSession, SpeechEvent ev) {
        Logger.i("SessionState", ev.toString() + " (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "handleEvent", 125);

        // Event types not listed here are ignored after the log line.
        switch(ev.EventType) {
            case UtteranceBegin:
            case UtteranceEnd:
            case UtteranceAbort:
                vuiFormInfo.listener.handleEvent(ev);
                break;
            case UtteranceProcessed:
                vuiFormInfo.listener.handleEvent(ev);
                break;
            case CommandRecognized:
                Logger.i("SessionState", "Command recognized: " + ((CommandRecognizedEvent)ev).Semantics, getClass().getSimpleName(), "handleEvent", 0);
                vuiFormInfo.listener.handleEvent(ev);
                break;
            case ReplaceText:
                // Text replies are delivered only when the window accepts their request id;
                // otherwise they are logged with the window state and dropped.
                if(requestIdWindow.valid(((ReplaceTextEvent)ev).RequestId)) {
                    vuiFormInfo.listener.handleEvent(ev);
                } else {
                    Logger.i("SessionState", " - discarded as " + requestIdWindow.getState(), getClass().getSimpleName(), "handleEvent", 142);
                }
                break;
            case SelectText:
                if(requestIdWindow.valid(((SelectTextEvent)ev).RequestId)) {
                    vuiFormInfo.listener.handleEvent(ev);
                } else {
                    Logger.i("SessionState", " - discarded as " + requestIdWindow.getState(), getClass().getSimpleName(), "handleEvent", 142);
                }
                break;
            case FocusChanged:
                // Focus replies use their own check against the last recorded set-focus id rather
                // than the general one.
                if(requestIdWindow.valid_setFocus(((FocusChangedEvent)ev).RequestId)) {
                    vuiFormInfo.listener.handleEvent(ev);
                } else {
                    Logger.i("SessionState", " - discarded as " + requestIdWindow.getState(), getClass().getSimpleName(), "handleEvent", 148);
                }
                break;
            case ScratchThat:
                vuiFormInfo.listener.handleEvent(ev);
                break;
            case OpenSessionSucceeded:
                vuiFormInfo.listener.handleEvent(ev);
                break;
            case OpenSessionFailed:
                vuiFormInfo.listener.handleEvent(ev);
                break;
            case Error:
                // Each error handler runs before forwarding, so a state change such as Disabled is
                // already made when the controller sees the event.
                handleSpeechErrorEvent(theSession, (ErrorEvent)ev);
                vuiFormInfo.listener.handleEvent(ev);
                break;
            case ClientError:
                handleClientErrorEvent(theSession, (ClientErrorEvent)ev);
                vuiFormInfo.listener.handleEvent(ev);
                break;
            case WebServiceErrorResponse:
                handleWebServiceErrorResponseEvent(theSession, (WebServiceErrorResponseEvent)ev);
                vuiFormInfo.listener.handleEvent(ev);
                break;
            case RecordingStarted:
                vuiFormInfo.listener.handleEvent(ev);
                // Session listeners are notified after the form controller, in list order.
                for(SessionEventListener sessionlistener : listeners)
                    sessionlistener.onRecordingStarted();
                break;
            case RecordingStopped:
                vuiFormInfo.listener.handleEvent(ev);
                for(SessionEventListener sessionlistener : listeners)
                    sessionlistener.onRecordingStopped();
                break;
        }
    }

    // error handling
    private void handleSpeechErrorEvent(SessionImplementation theSession, ErrorEvent ev) {

        // No speech error value needs handling in this state; every value reaches default.
        switch(ev.Value) {
            default:
                break;
        }
    }

    private void handleWebServiceErrorResponseEvent(SessionImplementation theSession, WebServiceErrorResponseEvent ev) {
        switch(ev.Value) {
            // An unsupported protocol version moves the session to Disabled, whose constructor
            // takes no data, so form, credentials and listeners are not carried over.
            case VERSION_NOT_SUPPORTED:
                theSession.ChangeState(new SessionState_Disabled());
                break;
            default:
                break;
        }
    }

    private void handleClientErrorEvent(SessionImplementation theSession, ClientErrorEvent ev) {

        switch(ev.Value) {
            // No client error value needs handling in this state.
            default:
                break;
        }
    }

    // Send the text surroundings of text boxes whose state differs from the last known one
	private ArrayList<Pair<String, TextBoxState>> sendTextSurroundingsIfNecessary(SessionImplementation theSession, AtomicInteger nextRequestId) {
		// Only boxes whose state differs from the last known one are returned, so an unchanged
		// form yields an empty list.
		ArrayList<Pair<String, TextBoxState>> states = vuiFormInfo.listener.getCurrentTextBoxStatesIfDifferent();
		ArrayList<TextSurrounding> surroundings = new ArrayList<TextSurrounding>();
		for(Pair<String, TextBoxState> p : states) {
			TextBoxState state = p.second;
 		    // The surrounding cites the newer of the last replace and select reply ids: for
 		    // replace 7 and select 4, lastRequestId is 7; on a tie the select id is used, which is
 		    // the same number.
 		    int replaceTextEvent_requestId = requestIdWindow.getLastReplaceTextEventRequestId();
 		    int selectTextEvent_requestId = requestIdWindow.getLastSelectTextEventRequestId();
 		    int lastRequestId = (replaceTextEvent_requestId > selectTextEvent_requestId) ? replaceTextEvent_requestId : selectTextEvent_requestId;
 		    // Each box takes one id from the caller's counter, so ids the caller takes afterwards
 		    // come after all of them.
 		    surroundings.add(new TextSurrounding(nextRequestId.getAndIncrement(), p.first, state.Text, state.SelectionStart, state.SelectionLength, lastRequestId));
		}
		// All changes go out in one batch, and nothing is sent when no box changed.
		if(surroundings.size() > 0)
			theSession.sendSetTextSurroundingBatch(surroundings);
		// The states are returned even when nothing was sent, so scratchThat can report them.
		return states;
	}

    // showView
    public void showView(SessionImplementation theSession, String viewName) {
        Logger.i("SessionState", "showView() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "showView", 79);

        // Unlike the other rebuild paths, this one neither hides the WCIS nor starts dictation.
        theSession.sendOpenSession(appInfo.userId, appInfo.accountToken, appInfo.partnerToken, appInfo.applicationName, greedy);

        vuiFormInfo.listener.clearHistory();
        AtomicInteger nextRequestId = new AtomicInteger(0);
        theSession.sendSessionKpiData();
        Logger.sendFirstLogMessage();
        int requestId = nextRequestId.getAndIncrement();
        // Ids here are init 0, focus 1 and show view 2, so NotRecording continues from 3.
        theSession.sendInitVuiForm(vuiFormInfo.vuiFormXML, requestId);

        requestIdWindow.initVuiForm(requestId);

        int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
        theSession.sendSetFocus(requestIdOfLastSetFocus, vuiFormInfo.listener.getVuiFocusedView());
        requestIdWindow.setFocus(requestIdOfLastSetFocus);

        int showViewRequestId = nextRequestId.getAndIncrement();
        theSession.sendShowView(showViewRequestId, viewName);        

        // This is the only transition from here that passes false as the second flag.
        theSession.ChangeState(new SessionState_NotRecording(greedy, false, appInfo, vuiFormInfo, nextRequestId, requestIdWindow, listeners, false));
    }

    // hideView
    public void hideView(SessionImplementation theSession) {
        Logger.i("SessionState", "hideView() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "hideView", 79);

        // Like startRecording's sequence but without hiding the WCIS, and ending in a hide-view
        // message instead of audio capture.
        theSession.sendOpenSession(appInfo.userId, appInfo.accountToken, appInfo.partnerToken, appInfo.applicationName, greedy);

        vuiFormInfo.listener.clearHistory();
        AtomicInteger nextRequestId = new AtomicInteger(0);
        theSession.sendSessionKpiData();
        Logger.sendFirstLogMessage();
        int requestId = nextRequestId.getAndIncrement();
        theSession.sendInitVuiForm(vuiFormInfo.vuiFormXML, requestId);

        requestIdWindow.initVuiForm(requestId);

        // Ids here are init 0, dictation 1, focus 2 and hide view 3, so the counter holds 4 when
        // passed on.
        theSession.sendStartDictation(nextRequestId.getAndIncrement());

        int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
        theSession.sendSetFocus(requestIdOfLastSetFocus, vuiFormInfo.listener.getVuiFocusedView());
        requestIdWindow.setFocus(requestIdOfLastSetFocus);

        int hideViewRequestId = nextRequestId.getAndIncrement();
        theSession.sendHideView(hideViewRequestId);

        theSession.ChangeState(new SessionState_NotRecording(greedy, true, appInfo, vuiFormInfo, nextRequestId, requestIdWindow, listeners, false));
    }
}

/*
 * Acts as the session state after opening and before any VUI form has been initialized. Most calls
 * are only logged, but a start-recording request is stored in a flag until the form arrives. When
 * the form arrives, a clear flag moves the session to the Ready state. A set flag instead sends
 * the open-session, form and dictation commands to the server, starts audio capture and moves to
 * the Recording state. The greedy flag, app info and listener list are handed unchanged to
 * whichever state follows, and server events can move the session to Closed or Disabled.
 */
package com.ixnotec.speechanywhere.internal.sessionstates;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;

import com.ixnotec.speechanywhere.SessionEventListener;
import com.ixnotec.speechanywhere.internal.AudioQuality;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.RequestIdWindow;
import com.ixnotec.speechanywhere.internal.SessionImplementation;
import com.ixnotec.speechanywhere.internal.VuiControllerImplementation;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.local.ClientErrorEvent;
import com.ixnotec.speechanywhere.internal.events.local.RecordingStartedEvent;
import com.ixnotec.speechanywhere.internal.events.local.WebServiceErrorResponseEvent;
import com.ixnotec.speechanywhere.internal.events.server.ErrorEvent;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Suppresses deprecation warnings from FULL_WAKE_LOCK and AudioManager.setStreamMute, which are
 * both deprecated and are used in the recording branch below.
 */
@SuppressWarnings("deprecation")
public class SessionState_Init1 implements SessionState {

    /**
     * Every log call in this class appends this name after "@", so log lines show which state
     * handled the call.
     */
    public String toString() {
        return "INIT1";
    };

    /**
     * Passed on to every state this one creates and to sendOpenSession.
     */
    private boolean greedy;
    /**
     * Supplies the user id, account token, partner token and application name read when the
     * recording branch sends the open-session command, and is passed on to Ready or Recording.
     */
    private SessionAppInfo appInfo;
    /**
     * The same list object is handed to the Ready and Recording states, so listeners added or
     * removed here stay in effect after the transition.
     */
    private ArrayList<SessionEventListener> listeners;

    // Remembers a recording request made before the VUI form is initialized
    private boolean recordingStarted_PSP00065270_regression;

    /**
     * The pending-recording flag starts false, so a form initialized with no prior startRecording
     * leads to the Ready state.
     */
    public SessionState_Init1(boolean greedy, SessionAppInfo appInfo, ArrayList<SessionEventListener> listeners) {
        this.greedy = greedy;
        this.appInfo = appInfo;
        this.listeners = listeners;
        this.recordingStarted_PSP00065270_regression = false;
    }

	@Override
	public void addSessionEventListener(SessionEventListener listener) {
		Logger.i("SessionState", "addSessionEventListener() (tid=" + Thread.currentThread().getId() + ") @" + this.toString(), getClass().getSimpleName(), "addSessionEventListener", 18);

		// A null listener is ignored; duplicates are not checked, so adding the same listener
		// twice puts it in the list twice.
		if (listener != null) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeSessionEventListener(SessionEventListener listener) {
		Logger.i("SessionState", "removeSessionEventListener() (tid=" + Thread.currentThread().getId() + ") @" + this.toString(), getClass().getSimpleName(), "removeSessionEventListener", 18);

		// ArrayList.remove(Object) drops only the first matching entry, so a listener added twice
		// needs two removals.
		if (listener != null) {
			listeners.remove(listener);
		}
	}

    /**
     * Always throws and leaves the state unchanged.
     */
    @Override
    public void open(final SessionImplementation theSession, String userId, String accountToken, String partnerToken, String applicationName) {
        Logger.i("SessionState", "open() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "open", 26);
        throw new IllegalStateException("Attempted to open an already open session.");
    }

    @Override
    public void close(final SessionImplementation theSession) {
        Logger.i("SessionState", "close() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "close", 31);
        // The Closed state receives only the greedy flag; app info, listeners and any pending
        // recording request are discarded with this object.
        theSession.ChangeState(new SessionState_Closed(this.greedy));
    }

    @Override
    public void startRecording(SessionImplementation theSession) {
        Logger.i("SessionState", "startRecording() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "startRecording", 36);

        // PSP00065270 - REGRESSION
        this.recordingStarted_PSP00065270_regression = true;
    }

    @Override
    public void toggleRecording(SessionImplementation theSession) {
        Logger.i("SessionState", "toggleRecording() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), getClass().getSimpleName(), "toggleRecording", 41);
        // Toggling always sets the pending flag, so a toggle while a request is already pending
        // keeps it pending rather than cancelling it.
        this.startRecording(theSession);
    }

    @Override
    public void stopRecording(SessionImplementation theSession) {
        Logger.i("SessionState", "stopRecording() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "stopRecording", 45);

        // PSP00065270 - REGRESSION
        this.recordingStarted_PSP00065270_regression = false;
    }

    @Override
    public void vuiControllerHidden(SessionImplementation theSession) {
        Logger.i("SessionState", "vuiControllerHidden() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "vuiControllerHidden", 37);
    }

    /**
     * Server and help URLs are logged and discarded in this state; nothing is stored for later
     * states.
     */
    @Override
    public void setServerURL(SessionImplementation theSession, String url) { Logger.i("SessionState", "setServerURL() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "setServerURL", 37); }

    @Override
    public void setOnlineHelpURL(SessionImplementation theSession, String url) { Logger.i("SessionState", "setOnlineHelpURL() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "setOnlineHelpURL", 37); }


    /**
     * The pending flag chooses the path. Without it, the form is only stored for the Ready state.
     * With it, the whole recording startup runs here in a fixed order: open session, KPI data,
     * init form, start dictation, set focus, audio start, then the state change.
     */
    @Override
    public void initVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, String vuiFormXML) {

        Logger.i("SessionState", "initVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), getClass().getSimpleName(), "initVuiForm", 49);

        // PSP00065270 - REGRESSION
        if (!this.recordingStarted_PSP00065270_regression) {
            // No server command is sent on this path; the form info carries id -1 and the request
            // id window starts empty.
            theSession.ChangeState(new SessionState_Ready(this.greedy, this.appInfo, new SessionVuiFormInfo(listener, vuiFormXML, -1), new RequestIdWindow(), this.listeners));
        } else {

            // PSP00065270 - REGRESSION
            theSession.sendOpenSession(this.appInfo.userId, this.appInfo.accountToken, this.appInfo.partnerToken, this.appInfo.applicationName, this.greedy);

            // init vui form
            SessionVuiFormInfo vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, -1);
            // The controller is hidden and its history cleared before any form or dictation
            // command is sent.
            vuiFormInfo.listener.hideWCIS();
            vuiFormInfo.listener.clearHistory();

            // send session KPI data
            AtomicInteger nextRequestId = new AtomicInteger(0);
            // The counter starts at 0, so init form takes id 0, start dictation id 1 and set focus
            // id 2. The counter, now at 3, goes to the Recording state so later requests continue
            // from there.
            theSession.sendSessionKpiData();

			// send the first log message
            Logger.sendFirstLogMessage();

            // send init vui form command to server
            int requestId = nextRequestId.getAndIncrement();
            theSession.sendInitVuiForm(vuiFormInfo.vuiFormXML, requestId);

            // create request id window
            RequestIdWindow requestIdWindow = new RequestIdWindow();
            // The window records the init-form id here and the set-focus id below; the Recording
            // state receives it with both ids recorded.
            requestIdWindow.initVuiForm(requestId);

            // send start dictation
            theSession.sendStartDictation(nextRequestId.getAndIncrement());

            // send set focus
            int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
            // The focused view is read from the controller at send time, so focus set while in
            // this state has no effect on this command.
            theSession.sendSetFocus(requestIdOfLastSetFocus, vuiFormInfo.listener.getVuiFocusedView());
            requestIdWindow.setFocus(requestIdOfLastSetFocus);

            // start audio recording
            theSession.doStartRecording();
            // Audio capture is started before the session is notified, and both happen before the
            // controller receives RecordingStartedEvent.
            theSession.notifyRecordingStarted(true);

            // keep the device awake and mute the system sounds
            Context context = vuiFormInfo.listener.getContext();
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // A new lock object is created on each call; acquire() without a timeout keeps it held
            // until release() is called. The lock is handed to the Recording state.
            PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Nuance 360 | SpeechAnywhere Services");
            if (!wakelock.isHeld()) {
                wakelock.acquire();
            }

            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // The system stream stays muted until it is unmuted again; the AudioManager is passed
            // on to the Recording state for that purpose.
            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);

            // notify controller that recording just started
            vuiFormInfo.listener.handleEvent(new RecordingStartedEvent());

            // change the state
            theSession.ChangeState(new SessionState_Recording(this.greedy, true, this.appInfo, vuiFormInfo, nextRequestId, requestIdWindow, this.listeners, wakelock, audioManager));
        }
    }

    /**
     * Initializing without form XML only logs; the state and any pending recording request are
     * left as they are.
     */
    @Override
    public void initVuiForm(SessionImplementation theSession, VuiControllerImplementation listener) {
        Logger.i("SessionState", "initVuiForm[empty]() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "initVuiForm", 41);
    }

    @Override
    public void updateVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, String vuiFormXML) { Logger.i("SessionState", "updateVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "updateVuiForm", 41); }

    /**
     * Follows the same two paths as initVuiForm(theSession, listener, vuiFormXML). The only
     * difference is that the form info carries the given id instead of -1.
     */
    @Override
    public void switchToVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, int id, String vuiFormXML) {

        Logger.i("SessionState", "switchToVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "switchToVuiForm", 41);

        // PSP00065270 - REGRESSION
        if (!this.recordingStarted_PSP00065270_regression) {
            // The Ready state receives the caller's form id; no server command is sent.
            theSession.ChangeState(new SessionState_Ready(this.greedy, this.appInfo, new SessionVuiFormInfo(listener, vuiFormXML, id), new RequestIdWindow(), this.listeners));
        } else {

            // PSP00065270 - REGRESSION
            theSession.sendOpenSession(this.appInfo.userId, this.appInfo.accountToken, this.appInfo.partnerToken, this.appInfo.applicationName, this.greedy);

            // init vui form
            SessionVuiFormInfo vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, id);
            vuiFormInfo.listener.hideWCIS();
            vuiFormInfo.listener.clearHistory();

            // send session KPI data
            AtomicInteger nextRequestId = new AtomicInteger(0);
            // The id sequence matches initVuiForm: 0 for init form, 1 for start dictation, 2 for
            // set focus, with the counter at 3 passed on.
            theSession.sendSessionKpiData();

			// send the first log message
            Logger.sendFirstLogMessage();

            // send init vui form command to server
            int requestId = nextRequestId.getAndIncrement();
            theSession.sendInitVuiForm(vuiFormInfo.vuiFormXML, requestId);

            // create request id window
            RequestIdWindow requestIdWindow = new RequestIdWindow();
            requestIdWindow.initVuiForm(requestId);

            // send start dictation
            theSession.sendStartDictation(nextRequestId.getAndIncrement());

            // send set focus
            int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
            theSession.sendSetFocus(requestIdOfLastSetFocus, vuiFormInfo.listener.getVuiFocusedView());
            requestIdWindow.setFocus(requestIdOfLastSetFocus);

            // start audio recording
            theSession.doStartRecording();
            theSession.notifyRecordingStarted(true);

            // keep the device awake and mute the system sounds
            Context context = vuiFormInfo.listener.getContext();
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Nuance 360 | SpeechAnywhere Services");
            if (!wakelock.isHeld()) {
                wakelock.acquire();
            }

            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);

            // notify controller that recording just started
            vuiFormInfo.listener.handleEvent(new RecordingStartedEvent());

            // change the state
            theSession.ChangeState(new SessionState_Recording(this.greedy, true, this.appInfo, vuiFormInfo, nextRequestId, requestIdWindow, this.listeners, wakelock, audioManager));
        }
    }

    /**
     * Closing the form or flushing audio has no effect in this state beyond the log line.
     */
    @Override
    public void closeVuiForm(SessionImplementation theSession) { Logger.i("SessionState", "closeVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "closeVuiForm", 54); }

    @Override
    public void flushAudio(SessionImplementation theSession) { Logger.i("SessionState", "flushAudio() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "flushAudio", 58); }


    /**
     * No request is in flight in this state, and abort only logs.
     */
    @Override
    public void abortProcessing(SessionImplementation theSession) {
        Logger.i("SessionState", "abortProcessing() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "abortProcessing", 62);
    }

    @Override
    public void scratchThat(SessionImplementation theSession) {
        Logger.i("SessionState", "scratchThat() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "scratchThat", 66);
    }

    /**
     * Returns false without logging and leaves the queue untouched.
     */
    @Override
    public boolean log(SessionImplementation theSession, ConcurrentLinkedQueue<String> data) {
        return false;
    }


    /**
     * This state owns no request counter, so it returns -1 instead of an id.
     */
    @Override
    public int getNextRequestIdForAudio(SessionImplementation theSession) {
        Logger.i("SessionState", "getNextRequestId() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "getNextRequestIdForAudio", 74);
        return -1;
    }

    /**
     * Focus changes are only logged and not stored; the set-focus command sent on the recording
     * path uses the controller's focused view at that moment.
     */
    @Override
    public void setFocus(SessionImplementation theSession, String uuid) { Logger.i("SessionState", "setFocus() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "setFocus", 79); }

    @Override
    public void silence(SessionImplementation theSession) {
        // Silence and volume reports are logged and ignored because no audio is captured in this
        // state.
        Logger.i("SessionState", "silence() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "silence", 83);
    }


    @Override
    public void volume(SessionImplementation theSession, int level, AudioQuality quality) {
        Logger.i("SessionState", "volume() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "volume", 87);
    }

    @Override
    public void idle(SessionImplementation theSession) { Logger.i("SessionState", "idle() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "idle", 79); }

    /**
     * Each cast assumes the event object's class matches its EventType; event types without a case
     * are ignored.
     */
    @Override
    public void handleEvent(SessionImplementation theSession, SpeechEvent ev) {
        Logger.i("SessionState", ev.toString() + " (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), getClass().getSimpleName(), "handleEvent", 91);

        switch (ev.EventType) {
            case CloseSession:
                theSession.ChangeState(new SessionState_Closed(this.greedy));
                break;
            case Error:
                // handleSpeechErrorEvent and handleClientErrorEvent have only a default branch, so
                // server errors and client errors leave the state as it is.
                this.handleSpeechErrorEvent(theSession, (ErrorEvent)ev);
                break;
            case WebServiceErrorResponse:
                this.handleWebServiceErrorResponseEvent(theSession, (WebServiceErrorResponseEvent)ev);
                break;
            case ClientError:
                this.handleClientErrorEvent(theSession, (ClientErrorEvent)ev);
                break;
            default:
                break;
        }
    }

    private void handleSpeechErrorEvent(final SessionImplementation theSession, ErrorEvent ev) {
        switch (ev.Value) {
            default:
                return;
        }
    }

    private void handleWebServiceErrorResponseEvent(final SessionImplementation theSession, WebServiceErrorResponseEvent ev) {
        switch (ev.Value) {
            // Only VERSION_NOT_SUPPORTED changes state; the Disabled state is built with no
            // arguments, so greedy, app info and listeners are not carried over.
            case VERSION_NOT_SUPPORTED:
                theSession.ChangeState(new SessionState_Disabled());
                break;
            default:
                break;
        }
    }

    private void handleClientErrorEvent(SessionImplementation theSession, ClientErrorEvent ev) {
        switch (ev.Value) {
            default:
                return;
        }
    }

	/**
	 * Showing or hiding views is only logged in this state.
	 */
	@Override
	public void showView(SessionImplementation theSession, String viewName) {
		Logger.i("SessionState", "showView() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "showView", 79);	
	}

	@Override
	public void hideView(SessionImplementation theSession) {
		Logger.i("SessionState", "hideView() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() , getClass().getSimpleName(), "hideView", 79);	
		
	}

}

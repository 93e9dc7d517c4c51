/*
 * Acts as the state of an open session that has no usable VUI form. Most requests only log. Start,
 * toggle and stop recording only set or clear a flag that is kept until a form arrives. When a
 * form arrives, a non-greedy session parks it in a not-open form state. A greedy session sends the
 * form setup messages, using request ids from the shared counter, and then moves to a recording or
 * non-recording state depending on that flag. Server events can restart dictation, return the
 * session to its first init state or disable it. The request-id counter and the listener list are
 * handed to every next state.
 */
package com.ixnotec.speechanywhere.internal.sessionstates;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;

import com.ixnotec.speechanywhere.SessionEventListener;
import com.ixnotec.speechanywhere.internal.AudioQuality;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.ModuleLogLevel;
import com.ixnotec.speechanywhere.internal.RequestIdWindow;
import com.ixnotec.speechanywhere.internal.SessionImplementation;
import com.ixnotec.speechanywhere.internal.VuiControllerImplementation;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.local.ClientErrorEvent;
import com.ixnotec.speechanywhere.internal.events.local.RecordingStartedEvent;
import com.ixnotec.speechanywhere.internal.events.local.WebServiceErrorResponseEvent;
import com.ixnotec.speechanywhere.internal.events.server.CommandRecognizedEvent;
import com.ixnotec.speechanywhere.internal.events.server.EnableLoggingEvent;
import com.ixnotec.speechanywhere.internal.events.server.ErrorEvent;
import com.ixnotec.speechanywhere.internal.events.server.ModeChangedEvent;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionState_VuiForm_Invalid implements SessionState
{
	
	/**
	 * Decides in initVuiForm and switchToVuiForm whether the form is sent to the server at once
	 * (true) or only stored in a not-open form state (false). It is carried into every state this
	 * one creates.
	 */
	private boolean greedy;
	/**
	 * When true, setting up a form also sends a start-dictation request, and a ModeChanged event
	 * with any other mode restarts dictation. The ShowView event and showView() clear it; only the
	 * HideView event sets it again.
	 */
	private boolean inDictationMode;
	private SessionAppInfo appInfo;
	/**
	 * Shared request-id counter. getAndIncrement hands out the current value and advances it, so
	 * every message sent from here gets its own id, and the same object goes to the next state so
	 * the ids keep counting.
	 */
	private AtomicInteger nextRequestId;
	/**
	 * The same list object is passed to the next states, so adding or removing a listener here is
	 * seen by them.
	 */
	private ArrayList<SessionEventListener> listeners;
	
	//For regression PSP00065270; set to true only through startRecording, reset by stopRecording.
	private boolean recordingStarted_PSP00065270_regression ;

	public SessionState_VuiForm_Invalid(boolean greedy, boolean inDictationMode, SessionAppInfo appInfo, AtomicInteger nextRequestId, @SuppressWarnings("unused") RequestIdWindow requestIdWindow,
			ArrayList<SessionEventListener> listeners)
	{
		
		this.greedy = greedy;
		this.inDictationMode = inDictationMode;
		this.appInfo = appInfo;
		this.nextRequestId = nextRequestId;
		this.listeners = listeners;
		
		//For regression PSP00065270
		recordingStarted_PSP00065270_regression = false;
	}

	@Override
	public String toString()
	{
		// Appears after "@" in every log line of this class.
		return "VUIFORM_INVALID";
	}

	@Override
	public void addSessionEventListener(SessionEventListener listener)
	{
		Logger.i("SessionState", "addSessionEventListener() (tid=" + Thread.currentThread().getId() + ") @" + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "addSessionEventListener", 18);
		if (listener != null) {
			// A null listener is ignored. Nothing checks for duplicates, so the same listener can
			// be added twice.
			listeners.add(listener);
		}
	}

	@Override
	public void removeSessionEventListener(SessionEventListener listener)
	{
		Logger.i("SessionState", "removeSessionEventListener() (tid=" + Thread.currentThread().getId() + ") @" + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(),
			"removeSessionEventListener", 18);
		if (listener != null) {
			// ArrayList.remove drops only the first matching entry, so a listener added twice
			// stays registered once.
			listeners.remove(listener);
		}
	}

	@Override
	public void open(@SuppressWarnings("hiding") SessionImplementation theSession, String userId, String accountToken, String partnerToken, String applicationName)
	{
		Logger.i("SessionState",
			"open() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "open", 32);
		// A session in this state is already open, so open() always fails here.
		throw new IllegalStateException("Attempted to open an already open session.");
	}

	@Override
	public void close(@SuppressWarnings("hiding") SessionImplementation theSession)
	{
		Logger.i("SessionState",
			"close() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "close", 39);
		// The close message is sent before the state changes. Only greedy goes into the closed
		// state; the listener list, app info and counter are not passed on.
		theSession.sendClose();
		theSession.ChangeState(new SessionState_Closed(greedy));
	}

	@Override
	public void startRecording(@SuppressWarnings("hiding") SessionImplementation theSession)
	{
		Logger.i("SessionState", "startRecording() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(),
			"startRecording", 45);
		// Starts no audio. It only sets the flag that the greedy branch of initVuiForm and
		// switchToVuiForm reads when a form arrives. The non-greedy branch does not pass the flag
		// to the not-open state.
		recordingStarted_PSP00065270_regression = true;
	}

	@Override
	public void toggleRecording(@SuppressWarnings("hiding") SessionImplementation theSession)
	{
		Logger.i("SessionState", "toggleRecording() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(),
			"toggleRecording", 49);
		// Always acts like a start, so toggling twice still leaves the flag true.
		startRecording(theSession);
	}

	@Override
	public void stopRecording(@SuppressWarnings("hiding") SessionImplementation theSession)
	{
		Logger.i("SessionState", "stopRecording() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(),
			"stopRecording", 54);
		// Clears the flag, so a form that arrives later leads to the non-recording state.
		recordingStarted_PSP00065270_regression = false;
	}
	
    @Override
	public void vuiControllerHidden(@SuppressWarnings("hiding") SessionImplementation theSession)
	{
		Logger.i("SessionState", "vuiControllerHidden() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "vuiControllerHidden",
			37);
	}


	@Override
	public void setServerURL(@SuppressWarnings("hiding") SessionImplementation theSession, String url)
	{
		Logger.i("SessionState",
			"setServerURL() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "setServerURL", 37);
	}

	@Override
	public void setOnlineHelpURL(@SuppressWarnings("hiding") SessionImplementation theSession, String url)
	{
		Logger.i("SessionState", "setOnlineHelpURL() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "setOnlineHelpURL", 37);
	}

	@Override
	public void initVuiForm(@SuppressWarnings("hiding") SessionImplementation theSession, VuiControllerImplementation listener, String vuiFormXML)
	{
		Logger.i("SessionState",
			"initVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "initVuiForm", 58);
		// In the non-greedy branch nothing is sent: the form is stored with id -1 and an empty
		// request-id window.
		if (!greedy) {
			// Non-greedy session: keep the form until the session is open
			theSession.ChangeState(new SessionState_VuiForm_NotOpen(greedy, inDictationMode, appInfo, new SessionVuiFormInfo(listener, vuiFormXML, -1), nextRequestId, new RequestIdWindow(), listeners));
		} else {
			// Clears the controller's history before the form is sent to the server.
			listener.clearHistory();
			// Ids are taken in a fixed order. For example, with the counter at 10, init form gets
			// 10, start dictation gets 11 (only in dictation mode), set focus gets 12, and the
			// counter ends at 13. Outside dictation mode, set focus gets 11.
			int requestId = nextRequestId.getAndIncrement();
			theSession.sendInitVuiForm(vuiFormXML, requestId);
			// A fresh window records the init-form id and the last set-focus id, and it is handed
			// to the next state together with the counter.
			RequestIdWindow requestIdWindow = new RequestIdWindow();
			requestIdWindow.initVuiForm(requestId);
			if (inDictationMode) {
				theSession.sendStartDictation(nextRequestId.getAndIncrement());
			}
			int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
			theSession.sendSetFocus(requestIdOfLastSetFocus, listener.getVuiFocusedView());
			requestIdWindow.setFocus(requestIdOfLastSetFocus);
			
			// initVuiForm has no caller-supplied id, so the stored form id is -1.
			SessionVuiFormInfo vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, -1);
			
			// The flag set by startRecording and cleared by stopRecording decides which state
			// follows.
			if (!recordingStarted_PSP00065270_regression) 
			{
			  //Create not recording session state.
			  theSession.ChangeState(new SessionState_NotRecording(greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow, listeners, false));
			} 
			else 
			{
			  //Set the state to record :
 			  theSession.doStartRecording();
			  
			  //notify VUI controller
			  vuiFormInfo.listener.handleEvent(new RecordingStartedEvent());
			   
			  // The form's controller supplies the Android Context used to fetch the power and
			  // audio services.
			  Context context = vuiFormInfo.listener.getContext();

              PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
              // A full wake lock is acquired with no timeout and handed to the Recording state
              // together with the AudioManager, so any release has to happen after this state is
              // left.
              PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Nuance 360 | SpeechAnywhere Services");
              if (!wakelock.isHeld()) {
          	     wakelock.acquire();
              }

                
              final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
              // Mutes the system stream before the Recording state takes over.
              audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);

			  
              theSession.ChangeState(new SessionState_Recording(greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow, listeners, wakelock, audioManager));

			}
			
		}
	}

	@Override
	public void initVuiForm(@SuppressWarnings("hiding") SessionImplementation theSession, VuiControllerImplementation listener)
	{
		// Without form XML nothing is sent and the state does not change.
		Logger.i("SessionState",
			"initVuiForm[empty]() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "initVuiForm", 41);
	}

	@Override
	public void updateVuiForm(@SuppressWarnings("hiding") SessionImplementation theSession, VuiControllerImplementation listener, String vuiFormXML)
	{
		Logger.i("SessionState", "updateVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "updateVuiForm", 41);
	}

	@Override
	public void switchToVuiForm(@SuppressWarnings("hiding") SessionImplementation theSession, VuiControllerImplementation listener, int id, String vuiFormXML)
	{
		Logger.i("SessionState", "switchToVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "switchToVuiForm", 41);
		// Works like initVuiForm with XML, except that the caller's id is stored in the form info
		// instead of -1.
		if (!greedy) {
			// Non-greedy session: keep the form until the session is open
			theSession.ChangeState(new SessionState_VuiForm_NotOpen(greedy, inDictationMode, appInfo, new SessionVuiFormInfo(listener, vuiFormXML, id), nextRequestId, new RequestIdWindow(), listeners));
		} else {
			listener.clearHistory();
			int requestId = nextRequestId.getAndIncrement();
			theSession.sendInitVuiForm(vuiFormXML, requestId);
			RequestIdWindow requestIdWindow = new RequestIdWindow();
			requestIdWindow.initVuiForm(requestId);
			if (inDictationMode) {
				theSession.sendStartDictation(nextRequestId.getAndIncrement());
			}
			int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
			theSession.sendSetFocus(requestIdOfLastSetFocus, listener.getVuiFocusedView());
			requestIdWindow.setFocus(requestIdOfLastSetFocus);
			
			SessionVuiFormInfo vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, id);
			
			if (!recordingStarted_PSP00065270_regression) 
			{
			  //Create not recording session state.
			  theSession.ChangeState(new SessionState_NotRecording(greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow, listeners, false));
			} 
			else 
			{
			  //Set the state to record :
              theSession.doStartRecording();

			  // This path announces recording through the session's notifyRecordingStarted(true),
			  // while initVuiForm sends a RecordingStartedEvent straight to the controller.
			  theSession.notifyRecordingStarted(true);

			  Context context = vuiFormInfo.listener.getContext();

              PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
              PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Nuance 360 | SpeechAnywhere Services");
              if (!wakelock.isHeld()) {
          	     wakelock.acquire();
              }

                
              final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
              audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);

			  
              theSession.ChangeState(new SessionState_Recording(greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow, listeners, wakelock, audioManager));

			}
		}
	}

	@Override
	public void closeVuiForm(@SuppressWarnings("hiding") SessionImplementation theSession)
	{
		Logger.i("SessionState",
			"closeVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "closeVuiForm", 63);
	}

	@Override
	public void flushAudio(@SuppressWarnings("hiding") SessionImplementation theSession)
	{
		Logger.i("SessionState",
			"flushAudio() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "flushAudio", 67);
			
	}

	@Override
	public void abortProcessing(@SuppressWarnings("hiding") SessionImplementation theSession)
	{
		Logger.i("SessionState",
			"abortProcessing() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "abortProcessing", 71);
	}

	@Override
	public void scratchThat(@SuppressWarnings("hiding") SessionImplementation theSession)
	{
		Logger.i("SessionState",
			"scratchThat() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "scratchThat", 75);
	}

	@Override
	public boolean log(@SuppressWarnings("hiding") SessionImplementation theSession, ConcurrentLinkedQueue<String> data)
	{
		// Log data is forwarded even without a form, and true is always returned.
		theSession.sendStoreLogData(data);
		return true;
	}

	@Override
	public int getNextRequestIdForAudio(@SuppressWarnings("hiding") SessionImplementation theSession)
	{
		Logger.i("SessionState",
			"getNextRequestId() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "getNextRequestIdForAudio", 84);
		// -1 means no request id can be issued for audio in this state.
		return -1;
	}

	@Override
	public void setFocus(@SuppressWarnings("hiding") SessionImplementation theSession, String uuid)
	{
		Logger.i("SessionState", "setFocus() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "setFocus",
			89);

	}

	@Override
	public void silence(@SuppressWarnings("hiding") SessionImplementation theSession)
	{
		Logger.i("SessionState",
			"silence() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "silence", 93);
	}

	@Override
	public void volume(@SuppressWarnings("hiding") SessionImplementation theSession, int level, AudioQuality quality)
	{
		Logger.i("SessionState", "volume() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "volume", 97);
		
	}

	@Override
	public void idle(@SuppressWarnings("hiding") SessionImplementation theSession)
	{
		Logger.i("SessionState", "idle() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "idle",
			79);
	}

	@Override
	public void handleEvent(@SuppressWarnings("hiding") SessionImplementation theSession, SpeechEvent ev)
	{
		Logger.i("SessionState", ev.toString() + " (tid=" + Thread.currentThread().getId() + ") @ " + toString()
		                                + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "handleEvent", 101);

		// Event types not listed below are only logged.
		switch (ev.EventType)
		{
		case EnableLogging:
			setLogLevel((EnableLoggingEvent) ev);
			break;
		case ModeChanged:
			// Restart dictation if the server left dictation mode while we are dictating.
			if (inDictationMode && !((ModeChangedEvent) ev).Mode.equals("dictation")) {
				theSession.sendStartDictation(nextRequestId.getAndIncrement());
			}
			break;
		case CommandRecognized:
			Logger.i("SessionState", "Command recognized: " + ((CommandRecognizedEvent) ev).Semantics, getClass().getSimpleName(), "handleEvent", 0);
			break;
		case CloseSession:
			// The server asked to close. The close message is sent and the session goes back to
			// the first init state with greedy, app info and listeners; the request-id counter is
			// not passed on.
			theSession.sendClose();
			theSession.ChangeState(new SessionState_Init1(greedy, appInfo, listeners));
			break;
		case ShowView:
			// Matches showView(): after the view is shown, dictation is no longer active.
			inDictationMode = false;
			break;
		case HideView:
			inDictationMode = true;
			// Dictation is started again at once with a new id, in addition to setting the flag.
			theSession.sendStartDictation(nextRequestId.getAndIncrement());
			break;
		case Error:
			handleSpeechErrorEvent(theSession, (ErrorEvent) ev);
			break;
		case WebServiceErrorResponse:
			handleWebServiceErrorResponseEvent(theSession, (WebServiceErrorResponseEvent) ev);
			break;
		case ClientError:
			handleClientErrorEvent(theSession, (ClientErrorEvent) ev);
			break;
		}
	}

	private void handleSpeechErrorEvent(@SuppressWarnings("hiding") SessionImplementation theSession, ErrorEvent ev)
	{
		// Only these four errors send the session back to the first init state; any other error
		// value leaves the state as it is.
		switch (ev.Value)
		{
		case INTERNAL_SERVICE_ERROR:
		case OUT_OF_RESOURCES:
		case ERROR_CONNECTING_TO_SERVER:
		case LANGUAGE_NOT_SUPPORTED:
			theSession.ChangeState(new SessionState_Init1(greedy, appInfo, listeners));
			break;
		}
	}

	private void handleWebServiceErrorResponseEvent(@SuppressWarnings("hiding") SessionImplementation theSession, WebServiceErrorResponseEvent ev)
	{
		// Connection, session and licence failures restart from the first init state. An
		// unsupported version disables the session. Any other value is ignored.
		switch (ev.Value)
		{
		case COMMUNICATION_ERROR:
		case CONNECTION_BROKEN:
		case NETWORK_ERROR:
		case ERROR_OPEN_SESSION:
		case INVALID_CONNECTION_INFO:
		case APPLICATION_NAME_IS_EMPTY:
		case USER_ID_IS_EMPTY:
		case INVALID_ON_PREMISE_MODE:
		case INVALID_PARTNER_GUID:
		case INVALID_LICENSE_GUID:
		case USER_NOT_LICENSED:
		case LICENSE_EXPIRED:
		case INVALID_SESSION_ID:
			theSession.ChangeState(new SessionState_Init1(greedy, appInfo, listeners));
			break;
		// Fatal failure from server
		case VERSION_NOT_SUPPORTED:
			theSession.ChangeState(new SessionState_Disabled());
			break;
		}
	}

	private void handleClientErrorEvent(@SuppressWarnings("hiding") SessionImplementation theSession, ClientErrorEvent ev)
	{
		switch (ev.Value)
		{
		// No client error changes the state here.
		}
	}

	@Override
	public void showView(@SuppressWarnings("hiding") SessionImplementation theSession, String viewName)
	{
		Logger.i("SessionState",
			"showView() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "showView", 79);
		// The id is taken before sending, so it follows whatever ids the form setup used.
		int showViewRequestId = nextRequestId.getAndIncrement();
		theSession.sendShowView(showViewRequestId, viewName);
		// The flag is cleared after the request is sent. hideView() below does not set it again.
		inDictationMode = false;
	}


	@Override
	public void hideView(@SuppressWarnings("hiding") SessionImplementation theSession)
	{
		Logger.i("SessionState",
			"hideView() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "hideView", 79);
		int hideViewRequestId = nextRequestId.getAndIncrement();
		theSession.sendHideView(hideViewRequestId);
	}



	// *** Private methods ***

	private void setLogLevel(EnableLoggingEvent logevent)
	{
		// The general level is applied first, then each module's level in list order.
		Logger.setGlobalLogLevel(logevent.GeneralLogLevel);
		for (ModuleLogLevel mll : logevent.ModuleLogLevels) {
			Logger.setModuleLogLevel(mll.name, mll.level);
		}
	}

}

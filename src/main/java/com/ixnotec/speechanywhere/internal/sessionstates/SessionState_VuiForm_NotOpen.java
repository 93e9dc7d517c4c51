/*
 * Holds the session's behaviour while the session is open but no voice form is active on the
 * server. Calls that need a form resend a prelude first: initVuiForm, then startDictation if
 * dictation mode is on, then setFocus. They then usually hand the session a NotRecording or
 * Recording state. Server events go to the form's listener, and text and focus events are first
 * checked against the request-id window so replies to outdated requests are dropped. The request
 * counter, window and listener list are passed by reference into every following state, so ids
 * keep rising across transitions.
 */
package com.ixnotec.speechanywhere.internal.sessionstates;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.util.Pair;

import com.ixnotec.speechanywhere.SessionEventListener;
import com.ixnotec.speechanywhere.internal.AudioQuality;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.ModuleLogLevel;
import com.ixnotec.speechanywhere.internal.RequestIdWindow;
import com.ixnotec.speechanywhere.internal.SessionImplementation;
import com.ixnotec.speechanywhere.internal.TextBoxState;
import com.ixnotec.speechanywhere.internal.TextSurrounding;
import com.ixnotec.speechanywhere.internal.VuiControllerImplementation;
import com.ixnotec.speechanywhere.internal.WebServiceResponseType;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.local.ClientErrorEvent;
import com.ixnotec.speechanywhere.internal.events.local.ClientErrorEventValue;
import com.ixnotec.speechanywhere.internal.events.local.WebServiceErrorResponseEvent;
import com.ixnotec.speechanywhere.internal.events.server.CommandRecognizedEvent;
import com.ixnotec.speechanywhere.internal.events.server.EnableLoggingEvent;
import com.ixnotec.speechanywhere.internal.events.server.ErrorEvent;
import com.ixnotec.speechanywhere.internal.events.server.FocusChangedEvent;
import com.ixnotec.speechanywhere.internal.events.server.ModeChangedEvent;
import com.ixnotec.speechanywhere.internal.events.server.ReplaceTextEvent;
import com.ixnotec.speechanywhere.internal.events.server.SelectTextEvent;
import com.ixnotec.speechanywhere.internal.events.server.ShowViewEvent;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionState_VuiForm_NotOpen implements SessionState
{
	/**
	 * Decides whether initVuiForm sends the new form at once and leaves this state (true) or only
	 * remembers it (false); it is carried into every following state.
	 */
	private boolean 								greedy;
	/**
	 * Controls whether each prelude includes startDictation. It is cleared by showView and
	 * ShowView events, and set again by CommandRecognized and HideView events.
	 */
	private boolean 								inDictationMode;
	private SessionAppInfo							appInfo;
	/**
	 * Listener, form XML and id of the current form. An id of -1 makes switchToVuiForm adopt a new
	 * id without re-initialising.
	 */
	private SessionVuiFormInfo						vuiFormInfo;
	/**
	 * Shared counter; getAndIncrement returns the current value and then adds one, so every
	 * outgoing request gets its own id.
	 */
	private AtomicInteger							nextRequestId;
	/**
	 * Remembers the ids of the latest initVuiForm, setFocus, replace and select requests so
	 * handleEvent can reject events that answer older requests.
	 */
	private RequestIdWindow 						requestIdWindow;
	/**
	 * The same list object is passed to later states, so listeners added here stay registered
	 * after a transition.
	 */
	private ArrayList<SessionEventListener> 		listeners;
	
	public String toString()
	{
		return "VUIFORM_NOT_OPEN";
	}
	
	/**
	 * Stores the references as given; counter, window and list stay shared with the caller.
	 */
	public SessionState_VuiForm_NotOpen(boolean greedy, boolean inDictationMode,
			SessionAppInfo appInfo,
			SessionVuiFormInfo vuiFormInfo,
			AtomicInteger nextRequestId,
			RequestIdWindow requestIdWindow,
			ArrayList<SessionEventListener> listeners)
	{
		this.greedy = greedy;
		this.inDictationMode = inDictationMode;
		this.appInfo = appInfo;
		this.vuiFormInfo = vuiFormInfo;
		this.nextRequestId = nextRequestId;
		this.requestIdWindow = requestIdWindow;
		this.listeners = listeners;
	}
	
	/**
	 * A null listener is ignored. ArrayList allows duplicates, so a listener added twice gets each
	 * callback twice.
	 */
	public void addSessionEventListener(SessionEventListener listener)
	{
		Logger.i("SessionState", "addSessionEventListener() (tid=" + Thread.currentThread().getId() + ") @" + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "addSessionEventListener", 18);

		if (listener != null)
		{
			listeners.add(listener);
		}
	}
	
	/**
	 * ArrayList.remove drops only the first matching entry; null is ignored.
	 */
	public void removeSessionEventListener(SessionEventListener listener)
	{
		Logger.i("SessionState", "removeSessionEventListener() (tid=" + Thread.currentThread().getId() + ") @" + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "removeSessionEventListener", 18);
		
		if (listener != null)
		{
			listeners.remove(listener);
		}
	}
	
	/**
	 * A session in this state is already open, so open always throws after logging.
	 */
	public void open(SessionImplementation theSession, String userId, String accountToken, String partnerToken, String applicationName)
	{
		Logger.i("SessionState", "open() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "open", 36);
		
		throw new IllegalStateException("Attempted to open an already open session.");
	}

	/**
	 * Order matters: the close request goes to the server first, then the session reports
	 * SessionClosed. Only then does it move to Init2, which keeps greedy, the form info and the
	 * listeners but not the counter or window.
	 */
	public void close(SessionImplementation theSession)
	{
		Logger.i("SessionState", "close() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "close", 43);
		
		theSession.sendClose();
		theSession.notifyError(ClientErrorEventValue.SessionClosed, true);
		theSession.ChangeState(new SessionState_Init2(greedy, vuiFormInfo, listeners));
	}

	/**
	 * No form is active on the server, so the prelude is resent before audio starts. With the
	 * counter at 10 and dictation on, initVuiForm gets 10, startDictation 11, setFocus 12, and the
	 * counter ends at 13. With dictation off, setFocus gets 11.
	 */
	public void startRecording(SessionImplementation theSession)
	{
		Logger.i("SessionState", "startRecording() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "startRecording", 49);
		
		//We have to do similar things that showView does
		vuiFormInfo.listener.clearHistory();
		
		int requestId = nextRequestId.getAndIncrement();
		theSession.sendInitVuiForm(vuiFormInfo.vuiFormXML, requestId);
		// Recording the init id makes the window reject events that answer requests sent before
		// this prelude.
		requestIdWindow.initVuiForm(requestId);
		
		if (inDictationMode)
		{
			theSession.sendStartDictation(nextRequestId.getAndIncrement());
		}
		
		int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
		theSession.sendSetFocus(requestIdOfLastSetFocus, vuiFormInfo.listener.getVuiFocusedView());
		// The setFocus id is kept separately because FocusChanged events are checked with
		// valid_setFocus rather than valid.
		requestIdWindow.setFocus(requestIdOfLastSetFocus);
		
    	// Recording begins only after the prelude, so the audio follows the freshly initialised
    	// form.
    	theSession.doStartRecording();
    	theSession.notifyRecordingStarted(true);
    	
		// Keep the device awake while recording and mute system sounds
        Context context = vuiFormInfo.listener.getContext();	
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A wake lock object is created here on each call and acquired if not held. It is then
        // passed to the Recording state together with the audio manager.
        PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Nuance 360 | SpeechAnywhere Services");
        if (!wakelock.isHeld()) wakelock.acquire();

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
		
		// The Recording state gets the same counter, window and listener list, so request ids
		// continue from where the prelude left them.
		theSession.ChangeState(new SessionState_Recording(greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow, listeners, wakelock, audioManager));
	}
	
	/**
	 * Nothing is recording in this state, so a toggle always starts recording.
	 */
	public void toggleRecording(SessionImplementation theSession)
	{
		Logger.i("SessionState", "toggleRecording() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "toggleRecording", 64);
		
		startRecording(theSession);
	}

	/**
	 * Nothing is recording here, so stopping only logs.
	 */
	public void stopRecording(SessionImplementation theSession)
	{
		Logger.i("SessionState", "stopRecording() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "stopRecording", 69);
		
	}

	/**
	 * Only logs; hiding the controller changes nothing in this state.
	 */
	public void vuiControllerHidden(SessionImplementation theSession)
	{
		Logger.i("SessionState", "vuiControllerHidden() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "vuiControllerHidden", 37);

	}

	/**
	 * Only logs; the URL is not stored by this state.
	 */
	public void setServerURL(SessionImplementation theSession, String url)
	{
		Logger.i("SessionState", "setServerURL() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "setServerURL", 37);

	}
	
	/**
	 * Only logs; the help URL is not stored by this state.
	 */
	public void setOnlineHelpURL(SessionImplementation theSession, String url)
	{
		Logger.i("SessionState", "setOnlineHelpURL() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "setOnlineHelpURL", 37);

	}
	
	/**
	 * When not greedy, only the listener and XML are remembered, with the old id kept. Nothing is
	 * sent and the state stays put. When greedy, the prelude is sent with a fresh window and the
	 * session moves to NotRecording.
	 */
	public void initVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, String vuiFormXML)
	{
		Logger.i("SessionState", "initVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "initVuiForm", 73);
		
		if (!greedy)
		{
			// Keeps the current id so a later switchToVuiForm can still compare ids.
			vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, vuiFormInfo.id);
		}
		else
		{
			vuiFormInfo.listener.clearHistory();
			
			int requestId = nextRequestId.getAndIncrement();
			theSession.sendInitVuiForm(vuiFormXML, requestId);
			
			// This local window shadows the field; it starts empty apart from the new ids and goes
			// only to the next state, leaving the field unchanged.
			RequestIdWindow requestIdWindow = new RequestIdWindow();
			requestIdWindow.initVuiForm(requestId);
			
			if (inDictationMode)
			{
				theSession.sendStartDictation(nextRequestId.getAndIncrement());
			}
			
			int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
			theSession.sendSetFocus(requestIdOfLastSetFocus, listener.getVuiFocusedView());
			requestIdWindow.setFocus(requestIdOfLastSetFocus);
			
			// The assignment inside the argument list also stores the new form info in this
			// object's field before it is passed on.
			theSession.ChangeState(new SessionState_NotRecording(greedy, inDictationMode, appInfo,
					vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, vuiFormInfo.id),
					nextRequestId,
					requestIdWindow,
					listeners,
					false));
		}
	}
	
	/**
	 * Swaps only the listener; the form XML and id stay as they were.
	 */
	public void initVuiForm(SessionImplementation theSession, VuiControllerImplementation listener)
	{
		Logger.i("SessionState", "initVuiForm[empty]() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "initVuiForm", 41);

		vuiFormInfo.listener = listener;
	}

	/**
	 * Sends the full prelude with the new XML, then KPI data, text surroundings and an
	 * updateVuiForm with the same XML. With the counter at 20, dictation on and two changed boxes:
	 * init 20, startDictation 21, setFocus 22, surroundings 23 and 24, update 25, startDictation
	 * 26, and the counter ends at 27.
	 */
	public void updateVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, String vuiFormXML)
	{
		Logger.i("SessionState", "updateVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "updateVuiForm", 41);

		vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, vuiFormInfo.id);

		vuiFormInfo.listener.clearHistory();
		
		int requestId = nextRequestId.getAndIncrement();
		
		///Send initVuiForm, startDictation, setFocus, setTextSurroundingBatch and updateVuiForm
		theSession.sendInitVuiForm(vuiFormInfo.vuiFormXML, requestId);
		requestIdWindow.initVuiForm(requestId);
		// KPI data is sent after init and before dictation, the same place scratchThat and
		// setFocus send it.
		theSession.sendSessionKpiData();
		if (inDictationMode)
			theSession.sendStartDictation(nextRequestId.getAndIncrement());
		
		int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
		theSession.sendSetFocus(requestIdOfLastSetFocus, vuiFormInfo.listener.getVuiFocusedView());
		requestIdWindow.setFocus(requestIdOfLastSetFocus);
		
		sendTextSurroundingsIfNecessary(theSession);
		
		///Send update VuiForm
		requestId = nextRequestId.getAndIncrement();
		theSession.sendUpdateVuiForm(vuiFormXML, requestId);
		// Dictation is started again after the update so the server is back in dictation after the
		// form change.
		if (inDictationMode)
		{
			theSession.sendStartDictation(nextRequestId.getAndIncrement());
		}
		
		theSession.ChangeState(new SessionState_NotRecording(greedy, inDictationMode, appInfo,
				vuiFormInfo,
				nextRequestId,
				requestIdWindow,
				listeners,
				false));
	}

	/**
	 * Re-initialises only when a known id (not -1) differs from the requested one; the id is
	 * overwritten in every case. initVuiForm stores its new form info in the field, so the id set
	 * here lands on the object the next state received.
	 */
	public void switchToVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, int id, String vuiFormXML)
	{
		Logger.i("SessionState", "switchToVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString(), getClass().getSimpleName(), "switchToVuiForm", 41);
		
		if (vuiFormInfo.id != -1 && vuiFormInfo.id != id)
		{
			initVuiForm(theSession, listener, vuiFormXML);
		}
		vuiFormInfo.id = id;
	}

	/**
	 * Moves to the Invalid state, which gets no form info but keeps the counter, window and
	 * listeners.
	 */
	public void closeVuiForm(SessionImplementation theSession)
	{
		Logger.i("SessionState", "closeVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "closeVuiForm", 78);

		theSession.ChangeState(new SessionState_VuiForm_Invalid(greedy, inDictationMode, appInfo, nextRequestId, requestIdWindow, listeners));
	}

	/**
	 * Only logs; no audio is pending in this state.
	 */
	public void flushAudio(SessionImplementation theSession)
	{
		Logger.i("SessionState", "flushAudio() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "flushAudio", 83);
		
	}

	/**
	 * Prelude without setFocus, then an abort request. With the counter at 5 and dictation off,
	 * init gets 5 and abort 6. With dictation on, startDictation takes 6 and abort 7.
	 */
	public void abortProcessing(SessionImplementation theSession)
	{
		Logger.i("SessionState", "abortProcessing() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "abortProcessing", 87);
		
		vuiFormInfo.listener.clearHistory();
		
		int requestId = nextRequestId.getAndIncrement();

		//Send all the usual init commands
		theSession.sendInitVuiForm(vuiFormInfo.vuiFormXML, requestId);
		
		if (inDictationMode)
		{
			theSession.sendStartDictation(nextRequestId.getAndIncrement());
		}
		requestIdWindow.initVuiForm(requestId);

		//Send abortProcessing
		theSession.sendAbortProcessing(nextRequestId.getAndIncrement());
		
		theSession.ChangeState(new SessionState_NotRecording(greedy, inDictationMode, appInfo,
				vuiFormInfo,
				nextRequestId,
				requestIdWindow,
				listeners,
				false));
	}

	/**
	 * Sends the prelude and any changed text surroundings, then the scratch-that request.
	 */
	public void scratchThat(SessionImplementation theSession)
	{
		Logger.i("SessionState", "scratchThat() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "scratchThat", 96);
		
		vuiFormInfo.listener.clearHistory();
		
        /* ScratchThat requires a lot of commands as a prelude. */
		int requestId = nextRequestId.getAndIncrement();
		
		theSession.sendInitVuiForm(vuiFormInfo.vuiFormXML, requestId);
		requestIdWindow.initVuiForm(requestId);
		
		theSession.sendSessionKpiData();
		if (inDictationMode)
		{
			theSession.sendStartDictation(nextRequestId.getAndIncrement());
		}
		
		int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
		theSession.sendSetFocus(requestIdOfLastSetFocus, vuiFormInfo.listener.getVuiFocusedView());
		requestIdWindow.setFocus(requestIdOfLastSetFocus);
		
		ArrayList<Pair<String, TextBoxState>> states = sendTextSurroundingsIfNecessary(theSession);
		
		int scratchThatRequestId = nextRequestId.getAndIncrement();
		// The session is told first, with the same id and text-box states that go to the server,
		// so local tracking exists before any reply for that id can arrive.
		theSession.notifyScratchThat(scratchThatRequestId, states, true);
		theSession.sendScratchThat(scratchThatRequestId);

		theSession.ChangeState(new SessionState_NotRecording(greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow, listeners, false));
	}

	/**
	 * Forwards the queued log data and always reports success.
	 */
	public boolean log(SessionImplementation theSession, ConcurrentLinkedQueue<String> data)
	{
		theSession.sendStoreLogData(data);
		return true;
	}
	
	/**
	 * No audio request can be issued in this state, so it returns -1 and leaves the counter
	 * unchanged.
	 */
	public int getNextRequestIdForAudio(SessionImplementation theSession)
	{
		Logger.i("SessionState", "getNextRequestId() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "getNextRequestIdForAudio", 115);
		
		return -1;
	}

	/**
	 * Like the other preludes, but it focuses the caller's uuid rather than the listener's focused
	 * view. It sends no text surroundings before moving to NotRecording.
	 */
	public void setFocus(SessionImplementation theSession, String uuid)
	{
		Logger.i("SessionState", "setFocus() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "setFocus", 120);
		
		vuiFormInfo.listener.clearHistory();
		
		int requestId = nextRequestId.getAndIncrement();

        /* SetFocus requires a lot of commands as a prelude. */
		theSession.sendInitVuiForm(vuiFormInfo.vuiFormXML, requestId);
		requestIdWindow.initVuiForm(requestId);
		theSession.sendSessionKpiData();
		if (inDictationMode)
		{
			theSession.sendStartDictation(nextRequestId.getAndIncrement());
		}
		
		int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
		theSession.sendSetFocus(requestIdOfLastSetFocus, uuid);
		requestIdWindow.setFocus(requestIdOfLastSetFocus);
		
		theSession.ChangeState(new SessionState_NotRecording(greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow, listeners, false));
	}

	/**
	 * Only logs; silence detection has no effect here.
	 */
	public void silence(SessionImplementation theSession)
	{
		Logger.i("SessionState", "silence() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "silence", 133);

	}

	/**
	 * Only logs; volume levels are ignored.
	 */
	public void volume(SessionImplementation theSession, int level, AudioQuality quality)
	{
		Logger.i("SessionState", "volume() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "volume", 137);

	}

	/**
	 * Only logs; idle has no effect here.
	 */
	public void idle(SessionImplementation theSession)
	{
		Logger.i("SessionState", "idle() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "idle", 79);

	}
	
	/**
	 * Routes server and local events. Replace, select and focus events are applied only if the
	 * window accepts their request id; most other events go straight to the form listener.
	 */
	public void handleEvent(SessionImplementation theSession, SpeechEvent ev)
	{
		Logger.i("SessionState", ev.toString() + " (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "handleEvent", 141);

		switch(ev.EventType)
		{
		case EnableLogging:
			setLogLevel((EnableLoggingEvent)ev);
			break;
		// Any mode other than "dictation" makes the server restart dictation with a fresh id.
		case ModeChanged:
			if (!((ModeChangedEvent)ev).Mode.equals("dictation"))
			{
				// Force dictation mode back on
				theSession.sendStartDictation(nextRequestId.getAndIncrement());
			}
			break;
		// The listener handles the command first, then dictation mode is set and restarted on the
		// server.
		case CommandRecognized:
			Logger.i("SessionState", "Command recognized: " + ((CommandRecognizedEvent)ev).Semantics, getClass().getSimpleName(), "handleEvent", 0);
			
			vuiFormInfo.listener.handleEvent(ev);
			
			inDictationMode = true;
			theSession.sendStartDictation(nextRequestId.getAndIncrement());
			break;
		// Like close(), but it moves to Ready, keeping appInfo and the current window.
		case CloseSession:
  			theSession.sendClose();
   			theSession.notifyError(ClientErrorEventValue.SessionClosed, true);
   			theSession.ChangeState(new SessionState_Ready(greedy, appInfo, vuiFormInfo, requestIdWindow, listeners));
			break;
		case SelectText:
			// An accepted select is recorded in the window, so its id can become the lastRequestId
			// sent with later text surroundings.
			if (requestIdWindow.valid(((SelectTextEvent)ev).RequestId))
			{
				vuiFormInfo.listener.handleEvent(ev);
				requestIdWindow.selectTextEvent(((SelectTextEvent)ev).RequestId);
			}
			else
			{
				Logger.i("SessionState", " - discarded as " + requestIdWindow.getState(), getClass().getSimpleName(), "handleEvent", 168);
			}
			break;
		case FocusChanged:
			// Focus changes are checked against the last setFocus id rather than the general
			// window check.
			if (requestIdWindow.valid_setFocus(((FocusChangedEvent)ev).RequestId))
			{
				vuiFormInfo.listener.handleEvent(ev);
			}
			else
			{
				Logger.i("SessionState", " - discarded as " + requestIdWindow.getState(), getClass().getSimpleName(), "handleEvent", 174);
			}
			break;
		case ReplaceText:
			if (requestIdWindow.valid(((ReplaceTextEvent)ev).RequestId))
			{
				vuiFormInfo.listener.handleEvent(ev);
				requestIdWindow.replaceTextEvent(((ReplaceTextEvent)ev).RequestId);
			}
			else
			{
				Logger.i("SessionState", " - discarded as " + requestIdWindow.getState(), getClass().getSimpleName(), "handleEvent", 182);
			}
			break;
		// Utterance and scratch-that events are forwarded without any request-id check.
		case UtteranceProcessed:
		case UtteranceBegin:
		case UtteranceEnd:
		case UtteranceAbort:
		case ScratchThat:
			vuiFormInfo.listener.handleEvent(ev);
			break;
		// The form listener sees the event first, then each session listener in list order.
		case RecordingStarted:
			vuiFormInfo.listener.handleEvent(ev);
			for(SessionEventListener sessionlistener : listeners)
   			{
   				sessionlistener.onRecordingStarted();
   			}
			break;
		case RecordingStopped:
			vuiFormInfo.listener.handleEvent(ev);
			for(SessionEventListener sessionlistener : listeners)
   			{
   				sessionlistener.onRecordingStopped();
   			}
			break;
		case OpenSessionSucceeded:
			vuiFormInfo.listener.handleEvent(ev);
			break;
		case OpenSessionFailed:
			vuiFormInfo.listener.handleEvent(ev);
			break;
		// A Url starting with "/" is prefixed with the session's actual URL, so "/help" becomes
		// that base followed by "/help". Dictation is then marked off, so later preludes skip
		// startDictation.
		case ShowView:
			// Make relative view URLs absolute
			if (((ShowViewEvent)ev).Url.startsWith("/"))
			{
				((ShowViewEvent)ev).Url = theSession.getActualURL() + ((ShowViewEvent)ev).Url;
			}
			vuiFormInfo.listener.handleEvent(ev);
			inDictationMode = false;
			break;
		// Mirrors ShowView: dictation is marked on again and restarted with a fresh id.
		case HideView:
			vuiFormInfo.listener.handleEvent(ev);
			inDictationMode = true;
			theSession.sendStartDictation(nextRequestId.getAndIncrement());
			break;
		// The handler may change the session's state before the listener sees the error; the
		// listener is still told.
		case Error:
			handleSpeechErrorEvent(theSession, (ErrorEvent)ev);
			vuiFormInfo.listener.handleEvent(ev);
			break;
		case WebServiceErrorResponse:
			handleWebServiceErrorResponseEvent(theSession, (WebServiceErrorResponseEvent)ev);
			// A broken connection still changes state through the handler but is not passed to the
			// form listener.
			if (((WebServiceErrorResponseEvent)ev).Value != WebServiceResponseType.CONNECTION_BROKEN)
				vuiFormInfo.listener.handleEvent(ev);
			break;
		case ClientError:
			handleClientErrorEvent(theSession, (ClientErrorEvent)ev);
        	vuiFormInfo.listener.handleEvent(ev);
			break;
		}
	}
	
	/**
	 * These four server errors move the session to Ready with a fresh, empty window; any other
	 * error value leaves the state unchanged.
	 */
	private void handleSpeechErrorEvent(SessionImplementation theSession, ErrorEvent ev)
	{
        switch (ev.Value)
        {
            case INTERNAL_SERVICE_ERROR:
            case OUT_OF_RESOURCES:
            case ERROR_CONNECTING_TO_SERVER:
            case LANGUAGE_NOT_SUPPORTED:
    			theSession.ChangeState(new SessionState_Ready(greedy, appInfo, vuiFormInfo, new RequestIdWindow(), listeners));
                break;
        }   
	}
	
	/**
	 * Connection, session and licence problems move to Ready with a fresh window. An unsupported
	 * version moves to Disabled, which carries no session data. Any other value leaves the state
	 * unchanged.
	 */
	private void handleWebServiceErrorResponseEvent(SessionImplementation theSession, WebServiceErrorResponseEvent ev)
	{
        switch (ev.Value)
        {
            case COMMUNICATION_ERROR:
            case NETWORK_ERROR:
            case CONNECTION_BROKEN:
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
    			theSession.ChangeState(new SessionState_Ready(greedy, appInfo, vuiFormInfo, new RequestIdWindow(), listeners));
            	break;
            case VERSION_NOT_SUPPORTED:
    			theSession.ChangeState(new SessionState_Disabled());
            	break;
        }
	}
	
	private void handleClientErrorEvent(SessionImplementation theSession, ClientErrorEvent ev)
	{
        switch(ev.Value)
        {
        }
	}


	/**
	 * For each text box the listener reports as changed, one TextSurrounding is built with its own
	 * fresh id, the box key, text and selection. It also carries the later of the last replace and
	 * select ids. For example, last replace 14 and last select 17 give 17. The batch is sent only
	 * when non-empty, but the list is always returned, which scratchThat needs.
	 */
	private ArrayList<Pair<String, TextBoxState>> sendTextSurroundingsIfNecessary(SessionImplementation theSession)
	{
		ArrayList<Pair<String, TextBoxState>> states = vuiFormInfo.listener.getCurrentTextBoxStatesIfDifferent();
		ArrayList<TextSurrounding> surroundings = new ArrayList<TextSurrounding>();
		
		for(Pair<String, TextBoxState> p : states)
		{
			TextBoxState state = p.second;
				
			int replaceTextEvent_requestId = requestIdWindow.getLastReplaceTextEventRequestId();
			int selectTextEvent_requestId = requestIdWindow.getLastSelectTextEventRequestId();
			int lastRequestId = replaceTextEvent_requestId > selectTextEvent_requestId ? replaceTextEvent_requestId : selectTextEvent_requestId;
			
			surroundings.add(new TextSurrounding(nextRequestId.getAndIncrement(), p.first, state.Text, state.SelectionStart, state.SelectionLength, lastRequestId));
		}
	
		if (surroundings.size() > 0)
		{
			theSession.sendSetTextSurroundingBatch(surroundings);
		}
		
		return states;
	}
	
	/**
	 * Sends the prelude without startDictation, then any changed text surroundings, then the
	 * show-view request. It stays in this state and only clears the dictation flag.
	 */
	public void showView(SessionImplementation theSession, String viewName)
	{
		Logger.i("SessionState", "showView() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "showView", 79);
		
		vuiFormInfo.listener.clearHistory();
		
        int requestId = nextRequestId.getAndIncrement();

        /* ShowView requires a lot of commands as a prelude... */
        theSession.sendInitVuiForm(vuiFormInfo.vuiFormXML, requestId);
        requestIdWindow.initVuiForm(requestId);

        int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
        theSession.sendSetFocus(requestIdOfLastSetFocus, vuiFormInfo.listener.getVuiFocusedView());
        requestIdWindow.setFocus(requestIdOfLastSetFocus);

        sendTextSurroundingsIfNecessary(theSession);

        int showViewRequestId = nextRequestId.getAndIncrement();
        theSession.sendShowView(showViewRequestId, viewName);
        
        inDictationMode = false;
	}
	
	/**
	 * Sends only the hide request with a fresh id. The dictation flag stays off until the server's
	 * HideView event sets it.
	 */
	public void hideView(SessionImplementation theSession)
	{
		Logger.i("SessionState", "hideView() (tid=" + Thread.currentThread().getId() + ") @ " + toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "hideView", 79);
		
		int hideViewRequestId = nextRequestId.getAndIncrement();
        theSession.sendHideView(hideViewRequestId);
	}
	
    /**
     * The global level is set first, then per-module levels are applied on top in list order.
     */
    private void setLogLevel(EnableLoggingEvent logevent)
    {
		Logger.setGlobalLogLevel(logevent.GeneralLogLevel);
    	for(ModuleLogLevel mll : logevent.ModuleLogLevels)
    	{
			Logger.setModuleLogLevel(mll.name, mll.level);
    	}
    }
}

/*
 * Handles a session that is open but not capturing audio, as one state object that
 * SessionImplementation calls into and replaces through ChangeState. Each public call either sends
 * tagged requests to the server through theSession or hands the session to another state. The
 * shared request counter, RequestIdWindow, listener list and form info pass from state to state.
 * Incoming events reach handleEvent, which filters text and focus events against the window,
 * forwards most events to the form's controller, and switches to Ready or Disabled on certain
 * errors. Before a form is closed or replaced, changed text box contents are sent to the server as
 * one batch.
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

/**
 * State used between recordings: requests are still sent and server events still handled, but no
 * audio request ids are handed out.
 */
public class SessionState_NotRecording implements SessionState
{
	/**
	 * Not read here; only passed on unchanged to the Recording, VuiForm_NotOpen, VuiForm_Invalid
	 * and Ready states.
	 */
	private SessionAppInfo			appInfo;
	/**
	 * When true, initVuiForm sends the new form to the server at once instead of moving to
	 * VuiForm_NotOpen to wait for switchToVuiForm.
	 */
	private boolean					greedy;
	/**
	 * When true, form init and update and several events are followed by a startDictation request.
	 * showView and the ShowView event clear it; CommandRecognized and HideView set it.
	 */
	private	boolean					inDictationMode;
	
	/**
	 * Shared counter whose getAndIncrement gives every outgoing message its own id; the same
	 * object is passed to the next states, so ids keep rising across transitions.
	 */
	private AtomicInteger			nextRequestId;
	/**
	 * Records the ids of focus, close and init requests and the last text events, and decides
	 * whether incoming ReplaceText, SelectText and FocusChanged events are still current.
	 * initVuiForm may replace it with a fresh window.
	 */
	private RequestIdWindow			requestIdWindow;
	
	/**
	 * Same list object that the other states receive, so adding or removing here changes who is
	 * notified in later states too.
	 */
	private ArrayList<SessionEventListener>	listeners;
	
	/**
	 * Holds the controller that receives forwarded events, the form XML and the form id;
	 * switchToVuiForm treats an id of -1 as no form known yet.
	 */
	private SessionVuiFormInfo		vuiFormInfo;
	
	/**
	 * When true, switchToVuiForm restarts recording and initVuiForm sends the new form at once;
	 * stopRecording clears it.
	 */
	private boolean					resumeOnNewVuiController;

	/**
	 * Name shown in every log line written by this state.
	 */
	public String toString()
	{
		return "NOT_RECORDING";
	}
	
	/**
	 * Stores the given references as they are; the counter, window and listener list stay shared
	 * with the session and the states before and after this one.
	 */
	public	SessionState_NotRecording(boolean greedy, boolean inDictationMode, SessionAppInfo appInfo, SessionVuiFormInfo vuiFormInfo, AtomicInteger nextRequestId, RequestIdWindow requestIdWindow, ArrayList<SessionEventListener> listeners, boolean resumeOnNewVuiController)
	{
		this.greedy					= greedy;
		this.inDictationMode		= inDictationMode;
		
		this.appInfo				= appInfo;
		this.vuiFormInfo			= vuiFormInfo;
		this.nextRequestId			= nextRequestId;
		this.requestIdWindow		= requestIdWindow;
		this.listeners				= listeners;
		
		this.resumeOnNewVuiController = resumeOnNewVuiController;
	}

	@Override
	public void addSessionEventListener(SessionEventListener listener) 
	{
		Logger.i("SessionState", "addSessionEventListener() (tid=" + Thread.currentThread().getId() + ") @" + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "addSessionEventListener", 18);
		
		// Null listeners are ignored. ArrayList allows duplicates, so a listener added twice is
		// called twice per event.
		if (listener != null)
		{
			listeners.add(listener);
		}
	}

	@Override
	public void removeSessionEventListener(SessionEventListener listener) 
	{
		Logger.i("SessionState", "removeSessionEventListener() (tid=" + Thread.currentThread().getId() + ") @" + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "removeSessionEventListener", 18);
		
		if (listener != null)
		{
			// ArrayList.remove(Object) drops only the first matching entry.
			listeners.remove(listener);
		}
	}
	
	@Override
	public void open(SessionImplementation theSession, String userId, String accountToken, String partnerToken, String applicationName) 
	{
		Logger.i("SessionState", "open() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "open", 36);
		
		// Sessions reach this state only after opening, so any open call here fails.
		throw new IllegalStateException("Attempted to open an already open session.");
	}

	@Override
	public void close(SessionImplementation theSession) 
	{
		Logger.i("SessionState", "close() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "close", 46);
		
		// Pending processing is aborted first, then KPI data and changed text are stored, and only
		// then is the form closed. Example: counter at 10 with two changed boxes gives abort 10,
		// surroundings 11 and 12, close form 13.
		theSession.sendAbortProcessing(nextRequestId.getAndIncrement());
		theSession.sendStoreKpiData(vuiFormInfo.listener.getFormKpiDataString());
		
		sendTextSurroundingsIfNecessary(theSession);
		
		theSession.sendCloseVuiForm(nextRequestId.getAndIncrement());
		theSession.sendClose();
		
		// Listeners are told the session closed through the client error path, with SessionClosed
		// as the value.
		theSession.notifyError(ClientErrorEventValue.SessionClosed, true);
		
		// Init2 receives only greedy, the form info and the listeners; the request counter and
		// window are not carried over.
		theSession.ChangeState(new SessionState_Init2(greedy, vuiFormInfo, listeners));
	}

	public void startRecording(SessionImplementation theSession)
	{
		Logger.i("SessionState", "startRecording() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "startRecording", 55);
		
		// Set focus (make sure it's being set to the last focused view)
		int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
	    // Points the server at the last focused view so dictation lands there. The id is recorded
	    // in the window so focus events older than it can be filtered out.
	    theSession.sendSetFocus(requestIdOfLastSetFocus, vuiFormInfo.listener.getVuiFocusedView());
	    requestIdWindow.setFocus(requestIdOfLastSetFocus);
		
		// Start recording
		
        theSession.doStartRecording();
        theSession.notifyRecordingStarted(true);
        
	    // Acquire wakelock & mute the system stream for the duration of recording
	    
		Context context = vuiFormInfo.listener.getContext();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A full wake lock keeps the device awake while recording; it is acquired only if not
		// already held.
		PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Nuance 360 | SpeechAnywhere Services");
		if (!wakelock.isHeld())	wakelock.acquire();
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Mutes the system stream, as the comment above says, for the duration of recording.
		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
		
		// The wake lock and AudioManager are handed to the Recording state along with all shared
		// state.
		theSession.ChangeState(new SessionState_Recording(greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow, listeners, wakelock, audioManager));
	}
	
	public void toggleRecording(SessionImplementation theSession)
	{
		Logger.i("SessionState", "toggleRecording() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "toggleRecording", 66);
		
		// Nothing is recording in this state, so a toggle always starts recording.
		startRecording(theSession);
	}
	
	public void stopRecording(SessionImplementation theSession)
	{
		Logger.i("SessionState", "stopRecording() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "stopRecording", 71);
		
		// Nothing is recording, so the only effect is to cancel a pending resume; a later
		// switchToVuiForm will then not start recording.
		resumeOnNewVuiController = false;
	}
	
	@Override
	public void vuiControllerHidden(SessionImplementation theSession)
	{
		Logger.i("SessionState", "vuiControllerHidden() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), getClass().getSimpleName(), "vuiControllerHidden", 37);
	}
	
	@Override
	public void setServerURL(SessionImplementation theSession, String url)
	{
		// The URL is ignored in this state; only the call is logged.
		Logger.i("SessionState", "setServerURL() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "setServerURL", 37);
	}
	
	@Override
	public void setOnlineHelpURL(SessionImplementation theSession, String url)
	{
		Logger.i("SessionState", "setOnlineHelpURL() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), getClass().getSimpleName(), "setOnlineHelpURL", 37);
	}

	@Override
	public void initVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, String vuiFormXML) 
	{
		Logger.i("SessionState", "initVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "initVuiForm", 75);
		
		// Post message to abort processing.
		theSession.sendAbortProcessing(nextRequestId.getAndIncrement());
		
		// The KPI data comes from the previous form's controller, which may be missing. A failure
		// is only traced, so the form switch still goes ahead.
		try
		{
			// Get the KPI data
			theSession.sendStoreKpiData(vuiFormInfo.listener.getFormKpiDataString());
		}
		catch (Exception ex)
		{
			Logger.t("SessionState", "listener=null or other exception in: initVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "initVuiForm", 75);
		}
			
		// Generate an event to the server to persist the current text box states if it hasn't already been done.
		
		sendTextSurroundingsIfNecessary(theSession);
		
		// Generate an event to the server telling it we just closed the form that was previously active
		
		int closeVuiFormRequestId = nextRequestId.getAndIncrement();
		theSession.sendCloseVuiForm(closeVuiFormRequestId);
		// Recording the close id lets the window reject text and focus events that belong to the
		// old form.
		requestIdWindow.closeVuiForm(closeVuiFormRequestId);
		
		// The old id is kept; switchToVuiForm sets the new id after this returns.
		vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, vuiFormInfo.id);
		
		// Send the init now if greedy or resuming on the new controller:
		if (greedy || resumeOnNewVuiController)
		{
			// Clears the new controller's history before the server sees the new form.
			vuiFormInfo.listener.clearHistory();
			int requestId = nextRequestId.getAndIncrement();
			theSession.sendInitVuiForm(vuiFormXML, requestId);

			// Since we have an empty window, invalidate all events up to the initVuiForm request message we just sent.
			requestIdWindow = new RequestIdWindow();
			requestIdWindow.initVuiForm(requestId);

			// If in dictation mode we need to send a startDictation message.
			if (inDictationMode)	theSession.sendStartDictation(nextRequestId.getAndIncrement());
			
			// Send set focus (make sure it's being set to the last focused view)
			int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
			// Focus is taken from the new controller, not the one being replaced.
			theSession.sendSetFocus(requestIdOfLastSetFocus, listener.getVuiFocusedView());
			requestIdWindow.setFocus(requestIdOfLastSetFocus);
		}
		else
		{
			// Not greedy and not resuming, so move to the state that awaits switchToVuiForm before sending init
			theSession.ChangeState(new SessionState_VuiForm_NotOpen(greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow, listeners));
		}
	}

	@Override
	public void switchToVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, int id, String vuiFormXML) 
	{
		Logger.i("SessionState", "switchToVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), getClass().getSimpleName(), "switchToVuiForm", 41);

		// Re-initialises only when a form id is already known and differs from the new one.
		// Example: current id 3 and new id 5 run initVuiForm; current id -1 or 3 does not.
		if ((vuiFormInfo.id != -1) && (vuiFormInfo.id != id))
			initVuiForm(theSession, listener, vuiFormXML);
		
		// If initVuiForm moved to VuiForm_NotOpen, that state received this same
		// SessionVuiFormInfo object before the id is written.
		this.vuiFormInfo.id = id;
		
		//Check to see if we previously were recording with this
		if (resumeOnNewVuiController)
			startRecording(theSession);
	}
	
	@Override
	public void initVuiForm(SessionImplementation theSession, VuiControllerImplementation listener) 
	{
		Logger.i("SessionState", "initVuiForm[empty]() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "initVuiForm", 41);
		
		// Only swaps the controller; nothing is sent to the server and no form XML is stored.
		vuiFormInfo.listener = listener;
	}
	
	@Override
	public void updateVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, String vuiFormXML) 
	{
		Logger.i("SessionState", "updateVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), getClass().getSimpleName(), "updateVuiForm", 41);

		// The form id is kept and the request window is left unchanged, so events for earlier
		// requests are still accepted after the update.
		vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, vuiFormInfo.id);

		int requestId = nextRequestId.getAndIncrement();
		theSession.sendUpdateVuiForm(vuiFormXML, requestId);
		
		// An update is followed by startDictation in dictation mode, as after an init.
		if (inDictationMode)	theSession.sendStartDictation(nextRequestId.getAndIncrement());
	}

	@Override
	public void closeVuiForm(SessionImplementation theSession) 
	{
		Logger.i("SessionState", "closeVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "closeVuiForm", 86);
		
		theSession.sendAbortProcessing(nextRequestId.getAndIncrement());
		// Same abort, KPI and text sequence as close, but only the form is closed and the session
		// stays open.
		theSession.sendStoreKpiData(vuiFormInfo.listener.getFormKpiDataString());
		
		sendTextSurroundingsIfNecessary(theSession);
		
		int requestId = nextRequestId.getAndIncrement();
		theSession.sendCloseVuiForm(requestId);
		// Recorded so later events for the closed form are filtered out.
		requestIdWindow.closeVuiForm(requestId);
	
		// VuiForm_Invalid gets no form info, since no form is active after this.
		theSession.ChangeState(new SessionState_VuiForm_Invalid(greedy, inDictationMode, appInfo, nextRequestId, requestIdWindow, listeners));
	}
	   
	@Override
	public void flushAudio(SessionImplementation theSession) 
	{
		Logger.i("SessionState", "flushAudio() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "flushAudio", 96);
	}
	
	@Override
	public void abortProcessing(SessionImplementation theSession)
	{
		Logger.i("SessionState", "abortProcessing() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "abortProcessing", 100);
	
		// Only the abort is sent; the state and window are unchanged.
		theSession.sendAbortProcessing(nextRequestId.getAndIncrement());
	}
	
	@Override
	public void scratchThat(SessionImplementation theSession)
	{
		Logger.i("SessionState", "scratchThat() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "scratchThat", 105);

	    // Changed text is stored first so the server undoes against current text. The returned
	    // states, possibly empty, go into the client-side notification.
	    ArrayList<Pair<String, TextBoxState>> states = sendTextSurroundingsIfNecessary(theSession);
	    
		int scratchThatRequestId = nextRequestId.getAndIncrement();
		// The notification and the server request share one id.
		theSession.notifyScratchThat(scratchThatRequestId, states, true);
	    
		theSession.sendScratchThat(scratchThatRequestId);
	}
	
	public boolean log(SessionImplementation theSession, ConcurrentLinkedQueue<String> data)
	{
		theSession.sendStoreLogData(data);
		// Always reports success; the data queue is handed to the session as is.
		return true;
	}
	
	public int getNextRequestIdForAudio(SessionImplementation theSession)
	{
		Logger.i("SessionState", "getNextRequestId() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "getNextRequestIdForAudio", 115);
		
		// -1 signals that no audio may be sent in this state; no counter value is consumed.
		return -1;
	}
	
	public void setFocus(SessionImplementation theSession, String uuid)
	{
		Logger.i("SessionState", "setFocus() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "setFocus", 120);
		
		int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
	    // Unlike startRecording, focus goes to the given uuid rather than the controller's last
	    // focused view.
	    theSession.sendSetFocus(requestIdOfLastSetFocus, uuid);
	    requestIdWindow.setFocus(requestIdOfLastSetFocus);
	}
	
	public void silence(SessionImplementation theSession)
	{
		// Audio callbacks have nothing to act on between recordings and are only logged.
		Logger.i("SessionState", "silence() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "silence", 127);
	}
	
	public void volume(SessionImplementation theSession, int level, AudioQuality quality)
	{
		Logger.i("SessionState", "volume() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "volume", 131);
	}
	
    public void idle(SessionImplementation theSession)
	{
		Logger.i("SessionState", "idle() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "idle", 79);
	}
	
	@Override
	public void handleEvent(SessionImplementation theSession, SpeechEvent ev) 
	{
		Logger.i("SessionState", ev.toString() + " (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "handleEvent", 135);


		// Most cases forward the event to the current form's controller; some also update
		// dictation mode, the window or the state.
		switch (ev.EventType)
		{
			case EnableLogging:
				setLogLevel((EnableLoggingEvent)ev);
				break;
			case ModeChanged:
				// If dictation is expected but the server reports another mode, dictation is
				// requested again.
				if (inDictationMode && !((ModeChangedEvent)ev).Mode.equals("dictation"))
					theSession.sendStartDictation(nextRequestId.getAndIncrement());
				break;
			case CommandRecognized:
				Logger.i("SessionState", "Command recognized: " + ((CommandRecognizedEvent)ev).Semantics, getClass().getSimpleName(), "handleEvent", 0);
				// After a recognised command the controller is notified first, then dictation
				// resumes.
				vuiFormInfo.listener.handleEvent(ev);
				inDictationMode = true;
				theSession.sendStartDictation(nextRequestId.getAndIncrement());
				break;
			case CloseSession:
				// Server-initiated close runs the same send sequence as close, but ends in Ready
				// with the current window rather than Init2.
				theSession.sendAbortProcessing(nextRequestId.getAndIncrement());
				theSession.sendStoreKpiData(vuiFormInfo.listener.getFormKpiDataString());
				sendTextSurroundingsIfNecessary(theSession);
				theSession.sendCloseVuiForm(nextRequestId.getAndIncrement());
				theSession.sendClose();
				theSession.notifyError(ClientErrorEventValue.SessionClosed, true);
				theSession.ChangeState(new SessionState_Ready(greedy, appInfo, vuiFormInfo, requestIdWindow, listeners));
				break;
			case ReplaceText:
				// Only events the window accepts reach the controller. The id is then kept as the
				// last replace id, which sendTextSurroundingsIfNecessary reports to the server.
				if (requestIdWindow.valid(((ReplaceTextEvent)ev).RequestId))
				{
					vuiFormInfo.listener.handleEvent(ev);
					requestIdWindow.replaceTextEvent(((ReplaceTextEvent)ev).RequestId);
				}
				else
				{
					Logger.i("SessionState", " - discarded as " + requestIdWindow.getState(), getClass().getSimpleName(), "handleEvent", 169);
				}
				break;
			case SelectText:
				if (requestIdWindow.valid(((SelectTextEvent)ev).RequestId))
				{
					vuiFormInfo.listener.handleEvent(ev);
					// Kept as the last select id, used like the replace id when text is sent back.
					requestIdWindow.selectTextEvent(((SelectTextEvent)ev).RequestId);
				}
				else
				{
					Logger.i("SessionState", " - discarded as " + requestIdWindow.getState(), getClass().getSimpleName(), "handleEvent", 161);
				}
				break;
			case FocusChanged:
				if (requestIdWindow.valid_setFocus(((FocusChangedEvent)ev).RequestId))	// focusChangedEvent is not called here, so the request Id window state
																						// is left unchanged
				{
					vuiFormInfo.listener.handleEvent(ev);
				}
				else
				{
					Logger.i("SessionState", " - discarded as " + requestIdWindow.getState(), getClass().getSimpleName(), "handleEvent", 174);
				}
				break;
			case OpenSessionSucceeded:
				//Not passed on to the session event listeners
				vuiFormInfo.listener.handleEvent(ev);
				break;
			case OpenSessionFailed:
				//Not passed on to the session event listeners
				vuiFormInfo.listener.handleEvent(ev);
				break;
			case UtteranceProcessed:
			case UtteranceBegin:
			case UtteranceEnd:
			case UtteranceAbort:
			case ScratchThat:
				vuiFormInfo.listener.handleEvent(ev);
				break;				
			// The controller hears of the event first, then each session listener in list order.
			case RecordingStarted:
				vuiFormInfo.listener.handleEvent(ev);
				for (SessionEventListener sessionlistener : listeners)
				{
	                sessionlistener.onRecordingStarted();
				}
				break;	
			case RecordingStopped:
				vuiFormInfo.listener.handleEvent(ev);
				for (SessionEventListener sessionlistener : listeners)
				{
	                sessionlistener.onRecordingStopped();
				}
				break;	
			case ShowView:
				// A relative URL gets the session's actual URL prefixed, so "/help" becomes that
				// URL followed by "/help".
				if (((ShowViewEvent)ev).Url.startsWith("/"))
					((ShowViewEvent)ev).Url = theSession.getActualURL() + ((ShowViewEvent)ev).Url;						
				vuiFormInfo.listener.handleEvent(ev);
				// Dictation stays off while a view is shown, until a HideView event.
				inDictationMode = false;
				break;
			case HideView:
				vuiFormInfo.listener.handleEvent(ev);
				// Hiding a view returns to dictation and asks the server for it again.
				inDictationMode = true;
				theSession.sendStartDictation(nextRequestId.getAndIncrement());
				break;
			case Error:
				// Error handling may switch to Ready first; the controller still receives the
				// event afterwards.
				handleSpeechErrorEvent(theSession, (ErrorEvent)ev);
				vuiFormInfo.listener.handleEvent(ev);
				break;
			case WebServiceErrorResponse:
				handleWebServiceErrorResponseEvent(theSession, (WebServiceErrorResponseEvent)ev);
				//The listener is not told about a broken connection
				if (((WebServiceErrorResponseEvent)ev).Value != WebServiceResponseType.CONNECTION_BROKEN)
					vuiFormInfo.listener.handleEvent(ev);
				break;
			case ClientError:
				// No client error value changes the state, so the event is simply forwarded.
				handleClientErrorEvent(theSession, (ClientErrorEvent)ev);
				vuiFormInfo.listener.handleEvent(ev);
				break;
			default:
				break;
		}
	}

	/**
	 * Four server error values move to Ready with a fresh window; any other value leaves this
	 * state in place.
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
		default:
			break;
		}
	}
	
	/**
	 * Connection, session and licensing failures move to Ready with a fresh window,
	 * VERSION_NOT_SUPPORTED disables the session, and other values change nothing.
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
			// CONNECTION_BROKEN changes state here even though handleEvent does not forward it to
			// the controller.
			theSession.ChangeState(new SessionState_Ready(greedy, appInfo, vuiFormInfo, new RequestIdWindow(), listeners));
			break;			
		case VERSION_NOT_SUPPORTED:
			theSession.ChangeState(new SessionState_Disabled());
			break;
		default:
			break;
		}			
	}
	
	/**
	 * Sends the text of each box the controller reports as changed, and returns those states for
	 * scratchThat to use.
	 */
	private ArrayList<Pair<String, TextBoxState>> sendTextSurroundingsIfNecessary(SessionImplementation theSession)
	{
	    ArrayList<Pair<String, TextBoxState>> states = vuiFormInfo.listener.getCurrentTextBoxStatesIfDifferent();
	    
	    ArrayList<TextSurrounding> surroundings = new ArrayList<TextSurrounding>();
	    for (Pair<String, TextBoxState> p : states)
	    {
	      TextBoxState state = p.second;
	      
	        // The window reports which replace and select events the client has applied, so the
	        // server can tell what text state the client is in.
	        int replaceTextEvent_requestId 	= requestIdWindow.getLastReplaceTextEventRequestId();
	        int selectTextEvent_requestId 	= requestIdWindow.getLastSelectTextEventRequestId();

	        // The larger of the two ids is used. Example: last replace 7 and last select 9 give 9.
	        int lastRequestId = replaceTextEvent_requestId > selectTextEvent_requestId ? replaceTextEvent_requestId : selectTextEvent_requestId;

	        // Each box gets its own fresh request id plus its name, text and selection.
	        surroundings.add(new TextSurrounding(nextRequestId.getAndIncrement(), p.first, state.Text, state.SelectionStart, state.SelectionLength, lastRequestId));	    
	    }
	    
	    // Nothing is sent when no box changed, but the empty list is still returned.
	    if (surroundings.size() > 0)	theSession.sendSetTextSurroundingBatch(surroundings);

	    return states;		// This can be used to construct a scratchThat event if necessary.
	}
	
	private void handleClientErrorEvent(SessionImplementation theSession, ClientErrorEvent ev)
	{
		// Every value reaches the default branch and returns without action.
		switch (ev.Value)
		{
		default:
			return;
		}
	}
	
	@Override
	public void showView(SessionImplementation theSession, String viewName)
	{
		Logger.i("SessionState", "showView() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "showView", 79);
		
		// The id is used but not recorded in the window; dictation is off until a HideView event
		// arrives.
		int showViewRequestId = nextRequestId.getAndIncrement();
		theSession.sendShowView(showViewRequestId, viewName);
		inDictationMode = false;
	}
	
	@Override
	public void hideView(SessionImplementation theSession)
	{
		Logger.i("SessionState", "hideView() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString() + " (dict=" + inDictationMode + ")", getClass().getSimpleName(), "hideView", 79);
		
		// Dictation mode is not changed here; the HideView event in handleEvent restores it.
		int hideViewRequestId = nextRequestId.getAndIncrement();
		theSession.sendHideView(hideViewRequestId);
	}
	
	/**
	 * The general level is set first, then each module level from the event is applied on top.
	 */
	private void setLogLevel(EnableLoggingEvent logevent)
	{
		//Set general log level here:
		Logger.setGlobalLogLevel(logevent.GeneralLogLevel);
		
		//Set module-specific log level:
		for (ModuleLogLevel mll : logevent.ModuleLogLevels)	
		{
			Logger.setModuleLogLevel(mll.name, mll.level);
		}			
	}
}

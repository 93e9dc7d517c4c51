/*
 * Implements the recording state of a session state machine: while audio capture runs, it turns
 * user calls and server events into messages sent through the SessionImplementation, and it picks
 * the next state. Every outgoing message takes its id from the shared nextRequestId counter. The
 * shared RequestIdWindow records the ids of init, focus, close and text requests, and it is used
 * to accept or discard server text and focus events. Leaving the state follows one pattern: stop
 * recording, notify the session and the listener list, release the wake lock if held, unmute the
 * system stream, then pass a new state object to theSession.ChangeState. Pending text-box edits
 * are flushed by sendTextSurroundingsIfNecessary before abort, close, scratch-that and
 * utterance-begin messages, so the server sees the latest text first.
 */
package com.ixnotec.speechanywhere.internal.sessionstates;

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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every transition in this class builds a new state object, so these fields only carry data in
 * from the previous state and hand it on to the next one.
 */
public class SessionState_Recording implements SessionState {

	/**
	 * Not read here; it is passed unchanged to each next state's constructor.
	 */
	private boolean greedy;
	/**
	 * When true, form init, form update and a ModeChanged event away from dictation all send
	 * start-dictation. CommandRecognized and HideView set it to true; ShowView and showView set it
	 * to false.
	 */
	private boolean inDictationMode;
	/**
	 * The same list object is handed to each next state, so add and remove calls here also affect
	 * those states.
	 */
	private ArrayList<SessionEventListener> listeners;

	private SessionAppInfo appInfo;
	private SessionVuiFormInfo vuiFormInfo;
	/**
	 * Shared by reference with the previous and next states, so ids keep increasing across
	 * transitions; getAndIncrement hands each outgoing message a distinct id.
	 */
	private AtomicInteger nextRequestId;
	/**
	 * Replaced with a new window when a full form re-init happens, so from then on it only knows
	 * the request ids of the new form.
	 */
	private RequestIdWindow requestIdWindow;

	/**
	 * Set to true only inside the three-argument initVuiForm; it is an AtomicBoolean so a value
	 * written by one thread is seen by another.
	 */
	private AtomicBoolean recordingPaused;
	
	/**
	 * Each exit path releases it only after isHeld returns true, because releasing a
	 * reference-counted lock that is not held throws.
	 */
	private PowerManager.WakeLock wakelock;
	/**
	 * Used only to unmute STREAM_SYSTEM when recording ends.
	 */
	private AudioManager audioManager;

	@Override
	public String toString() {
		// Appears in every log line of this class, so logs show which state handled each call.
		return "RECORDING";
	}

	/**
	 * Stores the given references without copying them. The pause flag is the only field created
	 * fresh.
	 */
	public SessionState_Recording(boolean greedy, boolean inDictationMode, SessionAppInfo appInfo,
			SessionVuiFormInfo vuiFormInfo, AtomicInteger nextRequestId,
			RequestIdWindow requestIdWindow,
			ArrayList<SessionEventListener> listeners,
			PowerManager.WakeLock wakelock, AudioManager audioManager) {
		this.greedy = greedy;
		this.inDictationMode = inDictationMode;

		this.appInfo = appInfo;
		this.vuiFormInfo = vuiFormInfo;
		this.nextRequestId = nextRequestId;
		this.requestIdWindow = requestIdWindow;

		// A new recording state always starts unpaused, whatever state came before.
		recordingPaused = new AtomicBoolean(false);
		
		this.listeners = listeners;
		
		this.wakelock = wakelock;
		this.audioManager = audioManager;
	}
	
	/**
	 * Null is ignored, but duplicates are not checked: adding the same listener twice makes the
	 * notification loops call it twice.
	 */
	public void addSessionEventListener(SessionEventListener listener) {
		Logger.i("SessionState", "addSessionEventListener() (tid="+Thread.currentThread().getId()+") @"+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "addSessionEventListener", 18);
		if (null != listener) {
			this.listeners.add(listener);
		}
	}

	/**
	 * ArrayList.remove(Object) drops only the first equal entry, so a listener added twice stays
	 * registered once.
	 */
	public void removeSessionEventListener(SessionEventListener listener) {
		Logger.i("SessionState", "removeSessionEventListener() (tid="+Thread.currentThread().getId()+") @"+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "removeSessionEventListener", 18);
		if (null != listener) {
			this.listeners.remove(listener);
		}
	}

	/**
	 * The session is already open in this state, so opening again is rejected with an exception
	 * after the log line.
	 */
	@Override
	public void open(SessionImplementation theSession, String userId, String accountToken, String partnerToken, String applicationName) {
		Logger.i("SessionState", "open() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "open", 46);
		throw new IllegalStateException("Attempted to open an already open session.");
	}

	/**
	 * Order matters here: audio stops before anything is sent, open processing is aborted, KPI
	 * data and pending text go out before the form is closed, and the session close comes last.
	 * The next state, Init2, gets only greedy, the form info and the listeners.
	 */
	@Override
	public void close(SessionImplementation theSession) {
		Logger.i("SessionState", "close() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "close", 73);
		
		theSession.doStopRecording();
		theSession.notifyRecordingStopped(false, true);
		for (SessionEventListener sessionlistener: this.listeners) { sessionlistener.onRecordingStopped(); }

		// Example: with the counter at 20 and one changed text box, the abort uses 20, the text
		// surrounding uses 21 and the form close uses 22.
		theSession.sendAbortProcessing(this.nextRequestId.getAndIncrement());
		theSession.sendStoreKpiData(this.vuiFormInfo.listener.getFormKpiDataString()); // (KPI)

		this.sendTextSurroundingsIfNecessary(theSession); // *** send pending text surrounding *** 

		theSession.sendCloseVuiForm(this.nextRequestId.getAndIncrement());
		
		theSession.sendClose();
		
		// The closure is also reported through the client-error path with the SessionClosed value.
		theSession.notifyError(ClientErrorEventValue.SessionClosed, true);
		
		// release the wake lock if held
		if (this.wakelock.isHeld()) {
			this.wakelock.release();
		}

		// un-mute the audio
		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);

		// The request counter, the window, the app info and the dictation flag are not carried
		// into Init2.
		SessionState nextState = new SessionState_Init2(this.greedy, this.vuiFormInfo, this.listeners);
		theSession.ChangeState(nextState);
	}

	/**
	 * Recording is already active, so this only logs.
	 */
	@Override
	public void startRecording(SessionImplementation theSession) {
		Logger.i("SessionState", "startRecording() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "startRecording", 85);
	}

	/**
	 * Toggling while recording always means stopping.
	 */
	@Override
	public void toggleRecording(SessionImplementation theSession) {
		Logger.i("SessionState", "toggleRecording() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "toggleRecording", 89);
		stopRecording(theSession);
	}

	/**
	 * Ends capture but keeps the form and the session open; the final false argument to the
	 * NotRecording state is what sets this path apart from vuiControllerHidden.
	 */
	@Override
	public void stopRecording(SessionImplementation theSession) {
		Logger.i("SessionState", "stopRecording() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "stopRecording", 94);

		theSession.doStopRecording();
		theSession.notifyRecordingStopped(false, true);
		for (SessionEventListener sessionlistener: this.listeners) { sessionlistener.onRecordingStopped(); }

		// release the wake lock if held
		if (this.wakelock.isHeld()) {
			this.wakelock.release();
		}
		
		// un-mute the audio
		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
		
		SessionState nextState = new SessionState_NotRecording(this.greedy, this.inDictationMode,
				this.appInfo, this.vuiFormInfo, this.nextRequestId,
				this.requestIdWindow, this.listeners, false);
		theSession.ChangeState(nextState);
	}

	/**
	 * Same sequence as stopRecording, except that the NotRecording state gets true as its last
	 * argument.
	 */
	@Override
	public void vuiControllerHidden(SessionImplementation theSession) {
		Logger.i("SessionState", "vuiControllerHidden() (tid="+Thread.currentThread().getId()+") @ "+toString(), getClass().getSimpleName(), "vuiControllerHidden", 37);
		
		theSession.doStopRecording();
		theSession.notifyRecordingStopped(false, true);
		for (SessionEventListener sessionlistener: this.listeners) { sessionlistener.onRecordingStopped(); }

		// release the wake lock if held
		if (this.wakelock.isHeld()) {
			this.wakelock.release();
		}
		
		// un-mute the audio
		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);

		SessionState nextState = new SessionState_NotRecording(this.greedy, this.inDictationMode,
				this.appInfo, this.vuiFormInfo, this.nextRequestId,
				this.requestIdWindow, this.listeners, true);
		theSession.ChangeState(nextState);
	}


	/**
	 * Ignored while recording; the call is only logged.
	 */
	@Override
	public void setServerURL(SessionImplementation theSession, String url) {
		Logger.i("SessionState", "setServerURL() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "setServerURL", 37);
	}

	/**
	 * Ignored while recording; the call is only logged.
	 */
	@Override
	public void setOnlineHelpURL(SessionImplementation theSession, String url) {
		Logger.i("SessionState", "setOnlineHelpURL() (tid="+Thread.currentThread().getId()+") @ "+toString(), getClass().getSimpleName(), "setOnlineHelpURL", 37);
	}

	/**
	 * Swaps to a new form without leaving the recording state. It pauses audio id handout, closes
	 * the old form on the server, sends the new form with a new request window, restores dictation
	 * and focus, then resumes.
	 */
	@Override
	public void initVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, String vuiFormXML) {
		Logger.i("SessionState", "initVuiForm() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "initVuiForm", 102);

		// pause the recorder
		this.recordingPaused.set(true);
		theSession.notifyRecordingStopped(false, true);
		for (SessionEventListener sessionlistener: this.listeners) { sessionlistener.onRecordingStopped(); }
		
		// abort processing
		theSession.sendAbortProcessing(this.nextRequestId.getAndIncrement());

		// send KPI data
		try {
			// A missing listener or any failure while collecting KPI data is only logged at trace
			// level, so the form switch still goes on.
			theSession.sendStoreKpiData(this.vuiFormInfo.listener.getFormKpiDataString());
		}
		catch (Exception ex) {
			Logger.t("SessionState", "listener=null or other exception in: initVuiForm() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "initVuiForm", 75);
		}

		// *** send pending text surrounding *** 
		this.sendTextSurroundingsIfNecessary(theSession);
		
		// The pending edits flushed just above came from the old form's listener, because
		// vuiFormInfo is replaced only after this close.
		theSession.sendCloseVuiForm(this.nextRequestId.getAndIncrement());

		// The old form id is kept, so switchToVuiForm can overwrite it afterwards.
		this.vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, this.vuiFormInfo.id);

		// Called on the new listener before any message of the new form is sent.
		this.vuiFormInfo.listener.clearHistory();

		// *** send new VUI Form ***
		this.requestIdWindow = new RequestIdWindow();
		// The window was just created, so the init id recorded here is the first request it knows;
		// the focus id below is the second.
		int initRequestId = this.nextRequestId.getAndIncrement();
		theSession.sendInitVuiForm(this.vuiFormInfo.vuiFormXML, initRequestId);
		this.requestIdWindow.initVuiForm(initRequestId);
		
		// *** activate dictation mode *** 
		if (this.inDictationMode) { theSession.sendStartDictation(this.nextRequestId.getAndIncrement()); } // *** send start dictation ***

		// *** send current focus ***
		int requestIdOfLastSetFocus =  this.nextRequestId.getAndIncrement();
		// The focused view is taken from the new listener, so the server's focus matches the new
		// form.
		theSession.sendSetFocus(requestIdOfLastSetFocus, vuiFormInfo.listener.getVuiFocusedView());
		this.requestIdWindow.setFocus(requestIdOfLastSetFocus);

		// resume the recorder (processing continues)
		this.recordingPaused.set(false);
		// Only the session is told that recording started again; the listener list is not called
		// here, unlike the stop notification at the top of this method.
		theSession.notifyRecordingStarted(true);
	}

	/**
	 * Swaps the listener on the existing form info object in place. Nothing is sent to the server,
	 * and states that share this object see the new listener too.
	 */
	@Override
	public void initVuiForm(SessionImplementation theSession, VuiControllerImplementation listener) {
		Logger.i("SessionState", "initVuiForm[empty]() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "initVuiForm", 41);

		// just change the listener
		this.vuiFormInfo.listener = listener;
	}

	/**
	 * Unlike initVuiForm, this does not pause, flush text, close the old form, reset the request
	 * window or re-send focus.
	 */
	@Override
	public void updateVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, String vuiFormXML) {
		Logger.i("SessionState", "updateVuiForm() (tid="+Thread.currentThread().getId()+") @ "+toString(), getClass().getSimpleName(), "updateVuiForm", 41);

		// change VUI Form info
		this.vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, this.vuiFormInfo.id);

		// send new VUI Form
		int requestId = this.nextRequestId.getAndIncrement();
		// Example: with the counter at 30, the update uses 30 and, in dictation mode,
		// start-dictation uses 31.
		theSession.sendUpdateVuiForm(vuiFormXML, requestId);
		
		// activate dictation mode
		if (this.inDictationMode) { theSession.sendStartDictation(this.nextRequestId.getAndIncrement()); } // *** send start dictation ***
	}

	/**
	 * Example: stored id 2 and new id 5 trigger a full initVuiForm, then the id becomes 5. A
	 * stored id of -1 or an equal id only records the id and sends nothing.
	 */
	@Override
	public void switchToVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, int id, String vuiFormXML) {
		Logger.i("SessionState", "switchToVuiForm() (tid="+Thread.currentThread().getId()+") @ "+toString(), getClass().getSimpleName(), "switchToVuiForm", 41);

		// check for form change
		if ((this.vuiFormInfo.id != -1) &&
			(this.vuiFormInfo.id != id))
		{
			initVuiForm(theSession, listener, vuiFormXML);
		}
		// This runs after initVuiForm, which copied the old id into the new info, so it overwrites
		// that id with the new one.
		this.vuiFormInfo.id = id;
	}

	/**
	 * Like close, but the session stays open: the close id goes into the window, and the next
	 * state gets no form info.
	 */
	@Override
	public void closeVuiForm(SessionImplementation theSession) {
		Logger.i("SessionState", "closeVuiForm() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "closeVuiForm", 126);
		
		theSession.doStopRecording();
		theSession.notifyRecordingStopped(false, true);
		for (SessionEventListener sessionlistener: this.listeners) { sessionlistener.onRecordingStopped(); }
		
		theSession.sendAbortProcessing(this.nextRequestId.getAndIncrement());

		theSession.sendStoreKpiData(this.vuiFormInfo.listener.getFormKpiDataString()); // (KPI)

		// *** send pending text surrounding *** 
		this.sendTextSurroundingsIfNecessary(theSession);

		// send close
		int requestId = this.nextRequestId.getAndIncrement();
		theSession.sendCloseVuiForm(requestId);
		// Recorded so the window can handle server events that arrive after the form close.
		this.requestIdWindow.closeVuiForm(requestId);
		
		// release the wake lock if held
		if (this.wakelock.isHeld()) {
			this.wakelock.release();
		}
		
		// un-mute the audio
		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);

		SessionState nextState = new SessionState_VuiForm_Invalid(this.greedy, this.inDictationMode,
				this.appInfo, this.nextRequestId,
				this.requestIdWindow, this.listeners);
		theSession.ChangeState(nextState);
	}

	/**
	 * Nothing to flush in this state, so this only logs.
	 */
	@Override
	public void flushAudio(SessionImplementation theSession) {
		Logger.i("SessionState", "flushAudio() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "flushAudio", 139);
	}

	/**
	 * Sends an abort but stays in the recording state.
	 */
	@Override
	public void abortProcessing(SessionImplementation theSession) {
		Logger.i("SessionState", "abortProcessing() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "abortProcessing", 143);
		
		theSession.sendAbortProcessing(this.nextRequestId.getAndIncrement());
	}

	/**
	 * Pending text goes out first so the server holds the current text before the undo. The
	 * session is notified with the same id and text states before the request is sent.
	 */
	@Override
	public void scratchThat(SessionImplementation theSession) {
		Logger.i("SessionState", "scratchThat() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "scratchThat", 148);
				
		// *** send pending text surrounding *** 
		ArrayList<Pair<String, TextBoxState>> states = this.sendTextSurroundingsIfNecessary(theSession);

		// *** send new scratchThat; send final text states ***
		int scratchThatRequestId = this.nextRequestId.getAndIncrement();        
		theSession.notifyScratchThat(scratchThatRequestId, states, true);
		theSession.sendScratchThat(scratchThatRequestId);		
	}
	
	/**
	 * Forwards the queued log lines and returns true in every case; the send call returns nothing
	 * that could be checked.
	 */
	public boolean log(SessionImplementation theSession, ConcurrentLinkedQueue<String> data) {
		theSession.sendStoreLogData(data);
		return true;
	}

	/**
	 * Returns -1 while a form switch has audio paused. Otherwise it flushes text, takes the next
	 * id for the first audio packet, announces the utterance begin, and moves to the utterance
	 * state with that id. Example: with the counter at 40 and no text changes, this returns 40 and
	 * the counter moves to 41.
	 */
	@Override
	public int getNextRequestIdForAudio(SessionImplementation theSession) {
		Logger.i("SessionState", "getNextRequestId() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "getNextRequestIdForAudio", 158);

		// while the recorder is paused (e.g. during a form switch), no request id is handed out
		if (this.recordingPaused.get()) {
			return -1;
		}
		
		// *** send pending text surrounding (w/last*RequestId) ***
		ArrayList<Pair<String, TextBoxState>> states = sendTextSurroundingsIfNecessary(theSession);

		// *** send new begin-of-utterance signal ***
		// (starts new utterance)
		int firstPacketRequestId = this.nextRequestId.getAndIncrement();
		// The text states just sent go along with the begin notification, so receivers see the
		// same text the server got.
		theSession.notifyUtteranceBegin(firstPacketRequestId, states, false);

		// *** update internal state ***
		SessionState newState = new SessionState_Utterance(this.greedy,
				this.inDictationMode, this.appInfo, this.vuiFormInfo,
				firstPacketRequestId, this.nextRequestId,
				this.requestIdWindow, this.listeners,
				this.wakelock, this.audioManager);
		// The utterance state receives the same counter, window, wake lock and audio manager, so
		// it can end recording the same way this state does.
		theSession.ChangeState(newState);

		return firstPacketRequestId;
	}

	/**
	 * The id is stored in the window so later FocusChanged events can be checked against it
	 * through valid_setFocus.
	 */
	@Override
	public void setFocus(SessionImplementation theSession, String uuid) {
		Logger.i("SessionState", "setFocus() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "setFocus", 174);
		
		int requestIdOfLastSetFocus =  this.nextRequestId.getAndIncrement();
		theSession.sendSetFocus(requestIdOfLastSetFocus, uuid);
		this.requestIdWindow.setFocus(requestIdOfLastSetFocus);
	}
	
	/**
	 * Silence has no effect while recording; it is only logged.
	 */
	@Override
	public void silence(SessionImplementation theSession) {
		Logger.i("SessionState", "silence() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "silence", 181);
	}

	/**
	 * Only forwards the level and quality to the session; the state does not change.
	 */
	@Override
	public void volume(SessionImplementation theSession, int level, AudioQuality quality) {
		Logger.i("SessionState", "volume() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "volume", 185);

		theSession.notifyVolume(level, quality, false);
	}

	/**
	 * Acts only when the session's stopOnIdle flag is set, otherwise recording goes on. On this
	 * path the idle notice comes before the stop notice, and the listener list is not called.
	 */
	public void idle(SessionImplementation theSession) {
		Logger.i("SessionState", "idle() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "idle", 79);
		
		// stop recording if stopOnIdle is true
		if (theSession.stopOnIdle) {
			theSession.doStopRecording();
			theSession.notifyIdle(false);
			theSession.notifyRecordingStopped(false, false);
			
			// release the wake lock if held
			if (this.wakelock.isHeld()) {
				this.wakelock.release();
			}
			
			// un-mute the audio
			audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);

			SessionState nextState = new SessionState_NotRecording(this.greedy, this.inDictationMode,
					this.appInfo, this.vuiFormInfo, this.nextRequestId,
					this.requestIdWindow, this.listeners, false);
			theSession.ChangeState(nextState);
		}		
	}
	
	
	/**
	 * Dispatches on the event type. Most events are simply forwarded to the current form listener;
	 * the cases below also change mode, state, request ids or URLs.
	 */
	@Override
	public void handleEvent(SessionImplementation theSession, SpeechEvent ev) {
		Logger.i("SessionState", ev.toString()+" (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "handleEvent", 190);
		switch (ev.EventType) {
		case EnableLogging: // Enable/Disable logging
				this.setLogLevel((EnableLoggingEvent)ev);
				break;
			case ModeChanged:
				// Example: in dictation mode, a change to a mode named "command" makes this state
				// ask for dictation again. A change to "dictation" itself sends nothing.
				if (this.inDictationMode && !((ModeChangedEvent)ev).Mode.equals("dictation")) {
					theSession.sendStartDictation(this.nextRequestId.getAndIncrement()); // send start dictation
				}
				break;
			case CommandRecognized:
				Logger.i("SessionState", "Command recognized: " + ((CommandRecognizedEvent)ev).Semantics, getClass().getSimpleName(), "handleEvent", 0);
				// Only the exact semantics string stoprecording ends recording; other commands
				// only reach the listener and restart dictation.
				if (((CommandRecognizedEvent)ev).Semantics.equals("stoprecording")) {
					stopRecording(theSession);
				}
				vuiFormInfo.listener.handleEvent(ev);
				// A recognized command puts this state back in dictation mode and asks the server
				// for dictation again.
				this.inDictationMode = true;
				theSession.sendStartDictation(this.nextRequestId.getAndIncrement()); // send start dictation
				break;
			// A server-requested close runs the same steps as close(), but moves to Ready, keeping
			// the app info and the current window, instead of to Init2.
			case CloseSession: // stop recording & close session
				theSession.doStopRecording();
				theSession.notifyRecordingStopped(false, true);
				for (SessionEventListener sessionlistener: this.listeners) { sessionlistener.onRecordingStopped(); }
				theSession.sendAbortProcessing(this.nextRequestId.getAndIncrement());
				theSession.sendStoreKpiData(this.vuiFormInfo.listener.getFormKpiDataString()); // (KPI)
				this.sendTextSurroundingsIfNecessary(theSession); // *** send pending text surrounding *** 
				theSession.sendCloseVuiForm(this.nextRequestId.getAndIncrement());
				theSession.sendClose();
				theSession.notifyError(ClientErrorEventValue.SessionClosed, true);
				if (this.wakelock.isHeld()) {
					this.wakelock.release();
				}
				audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
				SessionState nextState = new SessionState_Ready(this.greedy, this.appInfo,
						this.vuiFormInfo, this.requestIdWindow, this.listeners);
				theSession.ChangeState(nextState);
				break;
			case SelectText:
				// Text is applied only for ids the window accepts. An accepted id is then stored
				// as the last select-text id, and text surroundings read that id later.
				if (this.requestIdWindow.valid(((SelectTextEvent)ev).RequestId)) {
					vuiFormInfo.listener.handleEvent(ev);
					requestIdWindow.selectTextEvent(((SelectTextEvent)ev).RequestId);	
				}
				else {
					Logger.i("SessionState", " - discarded as "+requestIdWindow.getState(), getClass().getSimpleName(), "handleEvent", 221);
				}
				break;
			case ReplaceText:
				// Same check as SelectText; an accepted id becomes the last replace-text id.
				if (this.requestIdWindow.valid(((ReplaceTextEvent)ev).RequestId)) {
					vuiFormInfo.listener.handleEvent(ev);
					requestIdWindow.replaceTextEvent(((ReplaceTextEvent)ev).RequestId);
				}
				else {
					Logger.i("SessionState", " - discarded as "+requestIdWindow.getState(), getClass().getSimpleName(), "handleEvent", 229);
				}
				break;
			case FocusChanged:
				// Focus events are checked with their own test, against the stored set-focus id.
				if (this.requestIdWindow.valid_setFocus(((FocusChangedEvent)ev).RequestId)) {
					vuiFormInfo.listener.handleEvent(ev);
				}
				else {
					Logger.i("SessionState", " - discarded as "+requestIdWindow.getState(), getClass().getSimpleName(), "handleEvent", 235);
				}
				break;
			case OpenSessionSucceeded:
				vuiFormInfo.listener.handleEvent(ev);
				break;
			case OpenSessionFailed:
				vuiFormInfo.listener.handleEvent(ev);
				break;
			// These utterance and undo events need no state change here; they are only passed on.
			case UtteranceProcessed:
			case UtteranceBegin:
			case UtteranceEnd:
			case UtteranceAbort:
			case ScratchThat:
				vuiFormInfo.listener.handleEvent(ev);
				break;
			// Both the form listener and every session listener hear about the start.
			case RecordingStarted:
				vuiFormInfo.listener.handleEvent(ev);
				for (SessionEventListener sessionlistener: this.listeners) { sessionlistener.onRecordingStarted(); }
				break;

			case RecordingStopped:
				// Both the form listener and every session listener hear about the stop.
				vuiFormInfo.listener.handleEvent(ev);
				for (SessionEventListener sessionlistener: this.listeners) { sessionlistener.onRecordingStopped(); }
				break;
			case ShowView:
				// if the url starts with a '/' then prefix it with the session's actual url
				// to get a full URL
				if (((ShowViewEvent)ev).Url.startsWith("/")) {
					((ShowViewEvent)ev).Url = theSession.getActualURL() + ((ShowViewEvent)ev).Url;
				}
				// A relative Url such as /help now holds the session's actual URL followed by
				// /help.
				vuiFormInfo.listener.handleEvent(ev);
				// Showing a view leaves dictation mode, so form inits and updates do not send
				// start-dictation until a HideView event sets the flag again.
				this.inDictationMode = false;
				break;
			case HideView:
				vuiFormInfo.listener.handleEvent(ev);
				this.inDictationMode = true;
				// Closing the view returns to dictation and asks the server for it right away.
				theSession.sendStartDictation(this.nextRequestId.getAndIncrement()); // send start dictation
				break;
			case Volume:
				vuiFormInfo.listener.handleEvent(ev);
				break;
			case Idle:
				vuiFormInfo.listener.handleEvent(ev);
				break;
			case Error:
				// The error handler runs first, so any state change is already made when the
				// listener gets the event.
				this.handleSpeechErrorEvent(theSession, (ErrorEvent) ev);
				vuiFormInfo.listener.handleEvent(ev);	
				break;
		case WebServiceErrorResponse:
			this.handleWebServiceErrorResponseEvent(theSession,
					(WebServiceErrorResponseEvent) ev);
			vuiFormInfo.listener.handleEvent(ev);	
			break;
		case ClientError:
			this.handleClientErrorEvent(theSession, (ClientErrorEvent) ev);
			vuiFormInfo.listener.handleEvent(ev);	
			break;
	default:
		break;
	}
	}

	/**
	 * Only these four server errors end recording. The next state is Ready with a new request
	 * window, so ids from this recording are no longer tracked. Any other value leaves the state
	 * unchanged.
	 */
	private void handleSpeechErrorEvent(SessionImplementation theSession,
			ErrorEvent ev) {
		switch (ev.Value) {
		case INTERNAL_SERVICE_ERROR:
		case OUT_OF_RESOURCES:
		case ERROR_CONNECTING_TO_SERVER:
		case LANGUAGE_NOT_SUPPORTED:
			theSession.doStopRecording();
			// The first argument is true on error paths and false on user-driven stops.
			theSession.notifyRecordingStopped(true, true);
			for (SessionEventListener sessionlistener : this.listeners) {
				sessionlistener.onRecordingStopped();
			}

			// release the wake lock if held
			if (this.wakelock.isHeld()) {
				this.wakelock.release();
			}

			// un-mute the audio
			audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);

			SessionState nextState = new SessionState_Ready(this.greedy, this.appInfo,
					this.vuiFormInfo, new RequestIdWindow(), this.listeners);
			theSession.ChangeState(nextState);
			break;
		default:
			break;
		}
	}

	/**
	 * Connection, credential and license failures end recording and move to Ready with a new
	 * window. An unsupported version moves to Disabled. Any other value changes nothing.
	 */
	private void handleWebServiceErrorResponseEvent(SessionImplementation theSession,
			WebServiceErrorResponseEvent ev) {		
		switch (ev.Value) {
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
			theSession.doStopRecording();
			theSession.notifyRecordingStopped(true, true);
			for (SessionEventListener sessionlistener : this.listeners) {
				sessionlistener.onRecordingStopped();
			}
			
			// release the wake lock if held
			if (this.wakelock.isHeld()) {
				this.wakelock.release();
			}

			// un-mute the audio
			audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);

			SessionState nextState = new SessionState_Ready(this.greedy, this.appInfo,
					this.vuiFormInfo, new RequestIdWindow(), this.listeners);
			theSession.ChangeState(nextState);
			break;
		case VERSION_NOT_SUPPORTED:
			theSession.doStopRecording();
			theSession.notifyRecordingStopped(true, true);
			for (SessionEventListener sessionlistener : this.listeners) {
				sessionlistener.onRecordingStopped();
			}
			if (this.wakelock.isHeld()) {
				this.wakelock.release();
			}
			audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
			// nextState is the variable declared in the case above, since all cases of a switch
			// share one scope.
			nextState = new SessionState_Disabled();
			theSession.ChangeState(nextState);
			break;
		default:
			break;
		}
	}

	/**
	 * Only the AudioRecording value is handled. It ends recording and moves to NotRecording,
	 * keeping the counter, the window and the dictation flag.
	 */
	private void handleClientErrorEvent(SessionImplementation theSession,
			ClientErrorEvent ev) {
		switch (ev.Value) {
		case AudioRecording:
			theSession.notifyRecordingStopped(false, true);
			for (SessionEventListener sessionlistener : this.listeners) {
				sessionlistener.onRecordingStopped();
			}

			// release the wake lock if held
			if (this.wakelock.isHeld()) {
				this.wakelock.release();
			}

			// un-mute the audio
			audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
			
			SessionState nextState = new SessionState_NotRecording(this.greedy,
					this.inDictationMode, this.appInfo, this.vuiFormInfo,
					this.nextRequestId, this.requestIdWindow, this.listeners,
					false);
			theSession.ChangeState(nextState);
			break;
		default:
			break;
		}
	}
	

	/**
	 * Asks the listener for the text boxes whose state differs and builds one TextSurrounding per
	 * box, each with a new request id. The list goes out as one batch, and the states are returned
	 * so callers can pass them to notifications.
	 */
	private ArrayList<Pair<String, TextBoxState>> sendTextSurroundingsIfNecessary(
			SessionImplementation theSession) {
		// get data
		ArrayList<Pair<String, TextBoxState>> states = this.vuiFormInfo.listener.getCurrentTextBoxStatesIfDifferent();
		
		// send as batch
		ArrayList<TextSurrounding> surroundings = new ArrayList<TextSurrounding>();
		for (Pair<String, TextBoxState> p: states) {
			TextBoxState state = p.second;

			// use the later of the last replace-text and select-text request ids
			int replaceTextEvent_requestId = this.requestIdWindow.getLastReplaceTextEventRequestId();
			int selectTextEvent_requestId = this.requestIdWindow.getLastSelectTextEventRequestId();
			// Example: last replace id 12 and last select id 15 give 15. When both are equal, the
			// select id is used, which is the same number.
			int lastRequestId = (replaceTextEvent_requestId > selectTextEvent_requestId) ? replaceTextEvent_requestId : selectTextEvent_requestId;
			
			// Each entry consumes one counter value, so three changed boxes advance the counter by
			// three.
			surroundings.add(new TextSurrounding(this.nextRequestId.getAndIncrement(), p.first, state.Text, state.SelectionStart, state.SelectionLength, lastRequestId));
		}
		// With no changed boxes, nothing is sent and no ids are used; the empty list is still
		// returned.
		if(surroundings.size()>0)
			theSession.sendSetTextSurroundingBatch(surroundings);
		
		return states;
	}
	
	/**
	 * Dictation mode is turned off locally as soon as the request is sent, without waiting for the
	 * server's ShowView event.
	 */
	public void showView(SessionImplementation theSession, String viewName) {
		Logger.i("SessionState", "showView() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "showView", 79);

		// *** send show view *** 
		theSession.sendShowView(this.nextRequestId.getAndIncrement(), viewName);
		
		this.inDictationMode = false;
	}

	public void hideView(SessionImplementation theSession) {
		Logger.i("SessionState", "hideView() (tid="+Thread.currentThread().getId()+") @ "+toString()+" (dict="+this.inDictationMode+")", getClass().getSimpleName(), "hideView", 79);

		// Dictation mode is not restored here; that happens when the server's HideView event
		// arrives.
		theSession.sendHideView(this.nextRequestId.getAndIncrement());
	}
	
	/**
	 * The global level is set first, then each module override in list order, so a later entry for
	 * the same module wins.
	 */
	private void setLogLevel(EnableLoggingEvent logevent) {
		Logger.setGlobalLogLevel(logevent.GeneralLogLevel ); 
		for (ModuleLogLevel mll: logevent.ModuleLogLevels) {
			Logger.setModuleLogLevel(mll.name, mll.level);
		}
	}
}

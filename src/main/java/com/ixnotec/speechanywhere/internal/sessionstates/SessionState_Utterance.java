/*
 * Implements the session state used while an utterance is being captured and streamed to the
 * speech server. Each action from the client, the VUI controller or the server either keeps
 * capturing and goes to a fresh Recording state, or stops capture and goes to NotRecording,
 * VuiForm_Invalid, Ready, Init2 or Disabled. The usual exit flushes the buffered audio and reports
 * the utterance span from firstPacketRequestId to the flush id. Protocol messages then go out with
 * ids drawn from the nextRequestId counter, and the new state is installed via ChangeState. The
 * counter, the listener list, the wake lock and the audio manager are handed on by reference, so
 * numbering and registrations carry across states. The request id window drops stale FocusChanged,
 * ReplaceText and SelectText events from the server.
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
 * Each instance handles one utterance, from its first audio packet to whichever call moves the
 * session on; the fields below are what it passes to the next state.
 */
public class SessionState_Utterance implements SessionState {
	
	/**
	 * Never read here, only passed unchanged to every successor state.
	 */
	private boolean greedy;
	/**
	 * Flipped by ShowView, HideView, CommandRecognized and showView; while true, form init and
	 * update resend start dictation, and ModeChanged re-requests dictation when the server reports
	 * another mode.
	 */
	private boolean inDictationMode;
	private SessionAppInfo appInfo;
	private SessionVuiFormInfo vuiFormInfo;
	/**
	 * Paired with the flush request id in every notifyUtteranceEnd call, so the reported utterance
	 * runs from this id to the flush id.
	 */
	private int firstPacketRequestId;
	/**
	 * Shared counter; getAndIncrement gives each outgoing message and audio packet a distinct,
	 * rising id, and the same object goes to each successor so numbering continues across states.
	 */
	private AtomicInteger nextRequestId;
	/**
	 * Decides which FocusChanged, ReplaceText and SelectText events are accepted; initVuiForm
	 * swaps in a new window, and the error paths hand a new one to Ready.
	 */
	private RequestIdWindow requestIdWindow;
	/**
	 * Starts false and is set true only by initVuiForm; while true, getNextRequestIdForAudio
	 * returns -1 instead of spending an id.
	 */
	private AtomicBoolean recordingPaused;
	/**
	 * The same list object is mutated here and passed to each successor, so registrations survive
	 * state changes.
	 */
	private ArrayList<SessionEventListener> listeners = null;
	/**
	 * Released only after an isHeld check, so the several exit paths that may run one after
	 * another (toggleRecording then stopRecording) do not release an unheld lock.
	 */
	private PowerManager.WakeLock wakelock;
	/**
	 * Used only to unmute STREAM_SYSTEM when capture ends.
	 */
	private AudioManager audioManager;
		
	/**
	 * Stores the given references as they are; only the pause flag is created fresh, so a new
	 * Utterance state always starts unpaused.
	 */
	public SessionState_Utterance(boolean greedy, boolean inDictationMode, SessionAppInfo appInfo,
			SessionVuiFormInfo vuiFormInfo, int firstPacketRequestId,
			AtomicInteger nextRequestId, RequestIdWindow requestIdWindow,
			ArrayList<SessionEventListener> listeners, PowerManager.WakeLock wakelock,
			AudioManager audioManager)
	{
		this.greedy = greedy;
		this.inDictationMode = inDictationMode;
		this.appInfo = appInfo;
		this.vuiFormInfo = vuiFormInfo;
		this.firstPacketRequestId = firstPacketRequestId;
		this.nextRequestId = nextRequestId;
		this.requestIdWindow = requestIdWindow;
		this.recordingPaused = new AtomicBoolean(false);
		this.listeners = listeners;
		this.wakelock = wakelock;
		this.audioManager = audioManager;
	}
	
	@Override
	public String toString()
	{
		// Appears in every log line of this state as the state name.
		return "UTTERANCE";
	}
	
    /**
     * Null is ignored; ArrayList.add accepts duplicates, so a listener added twice gets every
     * callback twice.
     */
    @Override
    public void addSessionEventListener(SessionEventListener listener)
    {
        Logger.i("SessionState", "addSessionEventListener() (tid=" + Thread.currentThread().getId() +
                ") @" + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "addSessionEventListener", 18);
        
        if (listener != null)
            listeners.add(listener);
    }
    
    /**
     * Null is ignored; ArrayList.remove drops only the first matching entry.
     */
    @Override
    public void removeSessionEventListener(SessionEventListener listener) {
        Logger.i("SessionState", "removeSessionEventListener() (tid=" + Thread.currentThread().getId() +
                ") @" + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "removeSessionEventListener", 18);
        
        if (listener != null)
            listeners.remove(listener);
    }
	
    /**
     * The session is already open in this state, so the call only logs and then always throws
     * IllegalStateException.
     */
    @Override
    public void open(SessionImplementation theSession, String userId,
            String accountToken, String partnerToken,
            String applicationName)
    {
        Logger.i("SessionState", "open() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "open", 43);
        
    	throw new IllegalStateException("Attempted to open an already open session.");
    }

	/**
	 * Capture stops first so no packet follows the flush; the flush id closes the utterance before
	 * abort, KPI, text surroundings, form close and session close go out. With the counter at 10
	 * and two changed text boxes: flush 10, abort 11, surroundings 12 and 13, close form 14.
	 * vuiFormInfo.listener must be non-null here, as the KPI call is not guarded as it is in
	 * initVuiForm. Afterwards the lock is freed, sound unmuted and the session returns to Init2.
	 */
	@Override
	public void close(SessionImplementation theSession)
	{
        Logger.i("SessionState", "close() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "close", 74);
        
		theSession.doStopRecording();
		int requestId = theSession.sendFlushAudio(nextRequestId.getAndIncrement());
		theSession.notifyUtteranceEnd(firstPacketRequestId, requestId, true);
		theSession.notifyRecordingStopped(false, true);
		
		for(SessionEventListener sessionlistener : listeners)
			sessionlistener.onRecordingStopped();

		theSession.sendAbortProcessing(nextRequestId.getAndIncrement());
        theSession.sendStoreKpiData(vuiFormInfo.listener.getFormKpiDataString());
        
        sendTextSurroundingsIfNecessary(theSession);
        
        theSession.sendCloseVuiForm(nextRequestId.getAndIncrement()); 
        theSession.sendClose();
        theSession.notifyError(ClientErrorEventValue.SessionClosed, true);
        
        if(wakelock.isHeld())
        	wakelock.release();
        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
        
        theSession.ChangeState(new SessionState_Init2(this.greedy, vuiFormInfo, listeners));
	}
	
	/**
	 * Capture is not stopped and the wake lock is not released, because the Recording state
	 * receives the same lock and audio manager and keeps capturing.
	 */
	@Override
	public void startRecording(SessionImplementation theSession)
	{
        Logger.i("SessionState", "startRecording() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "startRecording", 88);
        
		/* Already recording, so restart the recording, which is essentially
		 * the same as flushing the audio queue. Notify client that there is an
		 * interruption.
		 */
		int requestId = theSession.sendFlushAudio(nextRequestId.getAndIncrement());
		theSession.notifyUtteranceEnd(firstPacketRequestId, requestId, true);
		
		theSession.ChangeState(new SessionState_Recording(greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow,  listeners, wakelock, audioManager));
	}
	
	/**
	 * Releases the lock and unmutes before stopRecording does the same again; the isHeld check
	 * makes the second release a no-op.
	 */
	@Override
	public void toggleRecording(SessionImplementation theSession)
	{
        Logger.i("SessionState", "toggleRecording() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "toggleRecording", 95);
        
        if(wakelock.isHeld())
        	wakelock.release();
        
		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);    	
		
		stopRecording(theSession);
	}
	
	/**
	 * Unlike toggleRecording it stops capture itself before flushing, and notifies the session
	 * listeners after the session's own notifyRecordingStopped.
	 */
	@Override
	public void stopRecording(SessionImplementation theSession)
	{
        Logger.i("SessionState", "stopRecording() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "stopRecording", 100);
        
        theSession.doStopRecording();
        
		int requestId = theSession.sendFlushAudio(nextRequestId.getAndIncrement());	
		theSession.notifyUtteranceEnd(firstPacketRequestId, requestId, true);
		theSession.notifyRecordingStopped(false, true);
		
		for(SessionEventListener sessionlistener : listeners)
			sessionlistener.onRecordingStopped();
        
        if(wakelock.isHeld())
        	wakelock.release();
        	
        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
		      
		// The false flag here is the only difference from vuiControllerHidden, which passes true.
		theSession.ChangeState(new SessionState_NotRecording(this.greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow,  listeners, false));
	}
	
	/**
	 * Same sequence as stopRecording, except that the log line omits the dictation flag and
	 * NotRecording gets true as its final argument.
	 */
	@Override
	public void vuiControllerHidden(SessionImplementation theSession)
	{
        Logger.i("SessionState", "vuiControllerHidden() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString(),
                getClass().getSimpleName(), "vuiControllerHidden", 37);
        
        theSession.doStopRecording();
        
		int requestId = theSession.sendFlushAudio(nextRequestId.getAndIncrement());
		theSession.notifyUtteranceEnd(firstPacketRequestId, requestId, true);
		theSession.notifyRecordingStopped(false, true);
		
		for(SessionEventListener sessionlistener : listeners)
			sessionlistener.onRecordingStopped();
		
        if(wakelock.isHeld())
        	wakelock.release();
        
        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);    
		theSession.ChangeState(new SessionState_NotRecording(this.greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow,  listeners, true));
	}
	
	/**
	 * The URL is ignored in this state; only the call is logged.
	 */
	@Override
	public void setServerURL(SessionImplementation theSession, String url)
	{	
        Logger.i("SessionState", "setServerURL() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "setServerURL", 37);
	}
	
	/**
	 * The URL is ignored in this state; only the call is logged.
	 */
	@Override
	public void setOnlineHelpURL(SessionImplementation theSession, String url)
	{
        Logger.i("SessionState", "setOnlineHelpURL() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString(),
                getClass().getSimpleName(), "setOnlineHelpURL", 37);
	}
	
	/**
	 * Replaces the active form while audio is still flowing: the old form is fully wound down
	 * before vuiFormInfo and the window are replaced, since the KPI call and the text surroundings
	 * read the old listener and the old window. With the counter at 20 and no changed text: flush
	 * 20, abort 21, close form 22, init 23, start dictation 24 if dictating, set focus 25 (or 24).
	 * The pause flag stays true on this instance, which is left behind once the Recording state
	 * takes over.
	 */
	@Override
	public void initVuiForm(SessionImplementation theSession,
			VuiControllerImplementation listener, String vuiFormXML)
	{
        Logger.i("SessionState", "initVuiForm() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "initVuiForm", 110);
        
        /* pause audio recording */
		recordingPaused.set(true);
			
		int requestId = theSession.sendFlushAudio(nextRequestId.getAndIncrement());
		theSession.notifyUtteranceEnd(firstPacketRequestId, requestId, true);
		theSession.notifyRecordingStopped(false, true);
		
		for(SessionEventListener sessionlistener : listeners)
			sessionlistener.onRecordingStopped();
		
		theSession.sendAbortProcessing(nextRequestId.getAndIncrement());
        // The try block keeps a null or failing previous listener from aborting the form swap; the
        // failure is only traced.
        try
        {
        	theSession.sendStoreKpiData(vuiFormInfo.listener.getFormKpiDataString());
        } 			
        catch (Exception e)
        {
        	Logger.t("SessionState", "listener=null or other exception in: "
        			+ "initVuiForm() (tid=" + Thread.currentThread().getId() +
        			") @ " + toString() + " (dict=" + inDictationMode + ")",
        			getClass().getSimpleName(), "initVuiForm", 75);
        }
        
        sendTextSurroundingsIfNecessary(theSession);
        
        theSession.sendCloseVuiForm(nextRequestId.getAndIncrement());
        
		/* set the new vui form info and clear the request id window */
		vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, vuiFormInfo.id);
		// The new object keeps the old form id, which switchToVuiForm overwrites afterwards.
		vuiFormInfo.listener.clearHistory();
		// A new window means events carrying ids from the old form fail the later validity checks.
		requestIdWindow = new RequestIdWindow();
		
		int initRequestId = nextRequestId.getAndIncrement();
		theSession.sendInitVuiForm(vuiFormInfo.vuiFormXML, initRequestId);
		// Registering the init id lets the window tell events of the new form from older ones.
		requestIdWindow.initVuiForm(initRequestId);
		
		if(inDictationMode)
		{
			theSession.sendStartDictation(nextRequestId.getAndIncrement());
		}
		
		int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
		theSession.sendSetFocus(requestIdOfLastSetFocus, vuiFormInfo.listener.getVuiFocusedView());
		// The focus id is registered so valid_setFocus can judge the FocusChanged reply to it.
		requestIdWindow.setFocus(requestIdOfLastSetFocus);

		theSession.notifyRecordingStarted(true);
		
	    theSession.ChangeState(new SessionState_Recording(this.greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow,  listeners, wakelock, audioManager));
	}
	
	/**
	 * Only swaps the listener on the current form info; no message is sent and the state does not
	 * change.
	 */
	@Override
	public void initVuiForm(SessionImplementation theSession, VuiControllerImplementation listener)
	{
        Logger.i("SessionState", "initVuiForm[empty]() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "initVuiForm", 41);
		vuiFormInfo.listener = listener;
	}
	
	/**
	 * Unlike initVuiForm, capture keeps running, the old form is not closed and the request id
	 * window is kept; the update id is not registered in the window.
	 */
	@Override
	public void updateVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, String vuiFormXML)
	{	
        Logger.i("SessionState", "updateVuiForm() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString(),
                getClass().getSimpleName(), "updateVuiForm", 41);
        
		int requestId = theSession.sendFlushAudio(nextRequestId.getAndIncrement());
		theSession.notifyUtteranceEnd(firstPacketRequestId, requestId, true);
		
		vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, vuiFormInfo.id);
		requestId = nextRequestId.getAndIncrement();
		theSession.sendUpdateVuiForm(vuiFormXML, requestId);
		
		if(inDictationMode)
			theSession.sendStartDictation(nextRequestId.getAndIncrement());
		
		theSession.ChangeState(new SessionState_Recording(this.greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow,  listeners, wakelock, audioManager));
	}


	/**
	 * An id of -1 counts as no form assigned yet: the id is adopted with no messages, as it is
	 * when the id already matches. Any other id triggers a full initVuiForm with the new XML.
	 */
	@Override
	public void switchToVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, int id, String vuiFormXML) 
	{
		Logger.i("SessionState", "switchToVuiForm() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString(),
                getClass().getSimpleName(), "switchToVuiForm", 41);
		if (vuiFormInfo.id == -1 || vuiFormInfo.id == id)
		{
			vuiFormInfo.id = id;
		}
		else
		{
			initVuiForm(theSession, listener, vuiFormXML);
			// initVuiForm created a new form info carrying the old id, so the new id is set
			// afterwards on that object, the same one it handed to the Recording state.
			vuiFormInfo.id = id;
		}
	}



	/**
	 * Winds down the form as close does but keeps the session open; the close id is registered in
	 * the window, and the next state gets no form info.
	 */
	@Override
	public void closeVuiForm(SessionImplementation theSession)
	{	
		
        Logger.i("SessionState", "closeVuiForm() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "closeVuiForm", 137);
        
        theSession.doStopRecording();
        
		int requestId = theSession.sendFlushAudio(nextRequestId.getAndIncrement());
		theSession.notifyUtteranceEnd(firstPacketRequestId, requestId, true);
		theSession.notifyRecordingStopped(false, true);
		
		for(SessionEventListener sessionlistener : listeners)
			sessionlistener.onRecordingStopped();

		theSession.sendAbortProcessing(nextRequestId.getAndIncrement());
        theSession.sendStoreKpiData(vuiFormInfo.listener.getFormKpiDataString());
        
        sendTextSurroundingsIfNecessary(theSession);
        
		requestId = nextRequestId.getAndIncrement();
        theSession.sendCloseVuiForm(requestId); 
        requestIdWindow.closeVuiForm(requestId);
		
        if(wakelock.isHeld())
        	wakelock.release();
        
        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);      
		theSession.ChangeState(new SessionState_VuiForm_Invalid(this.greedy, inDictationMode, appInfo, nextRequestId, requestIdWindow,  listeners));
	}

	
	/**
	 * Ends the current utterance but keeps capturing; no stop notification or listener callback is
	 * sent.
	 */
	@Override
	public void flushAudio(SessionImplementation theSession)
	{
        Logger.i("SessionState", "flushAudio() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "flushAudio", 152);
        
		int requestId = theSession.sendFlushAudio(nextRequestId.getAndIncrement());
		theSession.notifyUtteranceEnd(firstPacketRequestId, requestId, true);
		
		theSession.ChangeState(new SessionState_Recording(this.greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow,  listeners, wakelock, audioManager));
	}
	
	/**
	 * The flush takes its id before the abort, so the abort always carries the higher of the two
	 * ids.
	 */
	@Override
	public void abortProcessing(SessionImplementation theSession)
	{
        Logger.i("SessionState", "abortProcessing() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "abortProcessing", 159);	

		int requestId = theSession.sendFlushAudio(nextRequestId.getAndIncrement());	
		theSession.notifyUtteranceEnd(firstPacketRequestId, requestId, true);
		theSession.sendAbortProcessing(nextRequestId.getAndIncrement());
		
		theSession.ChangeState(new SessionState_Recording(this.greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow,  listeners, wakelock, audioManager));
	}
	
	/**
	 * Text surroundings go out before the scratch so the server sees the current text first. The
	 * returned text box states go with the scratch notification, and one reserved id is used for
	 * both the local notification and the server request.
	 */
	@Override
	public void scratchThat(SessionImplementation theSession)
	{
        Logger.i("SessionState", "scratchThat() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "scratchThat", 167);
        
		int requestId = theSession.sendFlushAudio(nextRequestId.getAndIncrement());
		theSession.notifyUtteranceEnd(firstPacketRequestId, requestId, true);
		
		ArrayList<Pair<String, TextBoxState>> states = sendTextSurroundingsIfNecessary(theSession);
		
		int scratchRequestId = nextRequestId.getAndIncrement();
		theSession.notifyScratchThat(scratchRequestId, states, true);
		theSession.sendScratchThat(scratchRequestId);
		theSession.ChangeState(new SessionState_Recording(this.greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow,  listeners, wakelock, audioManager));
	}
	
	/**
	 * Logging data is not sent in this state; the queue is left untouched and false is returned.
	 */
	@Override
	public boolean log(SessionImplementation theSession, ConcurrentLinkedQueue<String> data)
	{
		return false;
	}
	
	/**
	 * -1 is the sentinel for a paused recording, so no id is spent on audio while initVuiForm
	 * swaps the form; otherwise the returned id is taken from the shared counter.
	 */
	@Override
	public int getNextRequestIdForAudio(SessionImplementation theSession)
	{
        Logger.i("SessionState", "getNextRequestId() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")" +
                " : " + nextRequestId.get(),
                getClass().getSimpleName(), "getNextRequestIdForAudio", 179);
        
		if (this.recordingPaused.get())
			return -1;
		else
			return nextRequestId.getAndIncrement();
	}
	
	/**
	 * The focus id is recorded so that only FocusChanged events the window judges valid for it
	 * reach the listener.
	 */
	@Override
	public void setFocus(SessionImplementation theSession, String uuid)
	{
        Logger.i("SessionState", "setFocus() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "setFocus", 185);
        
		int requestId = theSession.sendFlushAudio(nextRequestId.getAndIncrement());
		theSession.notifyUtteranceEnd(firstPacketRequestId, requestId, true);
		
		int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
		theSession.sendSetFocus(requestIdOfLastSetFocus, uuid);
		
		requestIdWindow.setFocus(requestIdOfLastSetFocus);
		
		theSession.ChangeState(new SessionState_Recording(this.greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow,  listeners, wakelock, audioManager));
	}

    /**
     * Like flushAudio, but passes false as the last argument of notifyUtteranceEnd where
     * client-triggered paths pass true, and logs the flush id under the Performance tag.
     */
    @Override
    public void silence(SessionImplementation theSession)
    {
    	Logger.i("SessionState", "silence() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "silence", 195);
    	
    	int requestId = theSession.sendFlushAudio(nextRequestId.getAndIncrement());
    	Logger.i("Performance", "[[UTTERANCE]]\tFlush\t" +  "requestId=" + requestId);
    	theSession.notifyUtteranceEnd(firstPacketRequestId, requestId, false);
    	
    	theSession.ChangeState(new SessionState_Recording(greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow,  listeners, wakelock, audioManager));
    }

    /**
     * Forwards the level and quality; the state does not change.
     */
    @Override
    public void volume(SessionImplementation theSession, int level, AudioQuality quality) {
        Logger.i("SessionState", "volume() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "volume", 202);
        
        theSession.notifyVolume(level, quality, false);
    }
    
	/**
	 * Does nothing unless the session's stopOnIdle is set. When it is, it stops like stopRecording
	 * but passes false to the utterance end and recording stop calls, calls notifyIdle, and does
	 * not call the session listeners' onRecordingStopped.
	 */
	@Override
	public void idle(SessionImplementation theSession)
	{        
        Logger.i("SessionState", "idle() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "idle", 79);
		
		if(theSession.stopOnIdle)
		{
			theSession.doStopRecording();
			
			int requestId = theSession.sendFlushAudio(nextRequestId.getAndIncrement());
			theSession.notifyUtteranceEnd(firstPacketRequestId, requestId, false);
			theSession.notifyIdle(false);
			theSession.notifyRecordingStopped(false, false);
			
	        if(wakelock.isHeld())
	        	wakelock.release();
	        audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
	        		
		    theSession.ChangeState(new SessionState_NotRecording(greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow,  listeners, false));	
		}
	}

	/**
	 * Most events are forwarded to the form listener as they are. Some are filtered by the request
	 * id window, some change dictation mode, and the error kinds may end the recording first.
	 */
	@Override
	public void handleEvent(SessionImplementation theSession, SpeechEvent ev)
	{
        Logger.i("SessionState", ev.toString() + " (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "handleEvent", 207);
        
		switch(ev.EventType)
        {
	        case ClientError:
	        	handleClientErrorEvent(theSession, (ClientErrorEvent)ev);
	        	vuiFormInfo.listener.handleEvent(ev);
	        	break;
	        // Same sequence as close, except the session lands in Ready with the current window
	        // instead of Init2.
	        case CloseSession:
	            theSession.doStopRecording();
	            
	            int requestId = theSession.sendFlushAudio(nextRequestId.getAndIncrement());
	            theSession.notifyUtteranceEnd(firstPacketRequestId, requestId, true);
	            theSession.notifyRecordingStopped(false, true);
	    		
	    		for(SessionEventListener sessionlistener : listeners)
	    			sessionlistener.onRecordingStopped();		            
	            
	            theSession.sendAbortProcessing(nextRequestId.getAndIncrement());
	            theSession.sendStoreKpiData(vuiFormInfo.listener.getFormKpiDataString());
	            
	            sendTextSurroundingsIfNecessary(theSession);
	            
	            theSession.sendCloseVuiForm(nextRequestId.getAndIncrement());
	            theSession.sendClose();
	            theSession.notifyError(ClientErrorEventValue.SessionClosed, true);
	            
	            if(wakelock.isHeld())
	            	wakelock.release();
	            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
	            
	            theSession.ChangeState(new SessionState_Ready(greedy, appInfo, vuiFormInfo, requestIdWindow, listeners));
	            break;
	        case CommandRecognized:
	        	Logger.i("SessionState", "Command recognized: " + ((CommandRecognizedEvent)ev).Semantics, getClass().getSimpleName(), "handleEvent", 0);
	        	// On the stoprecording command the session moves to NotRecording, yet the
	        	// remaining lines still run on this instance: the event is forwarded, dictation
	        	// mode is set and start dictation is sent.
	        	if (((CommandRecognizedEvent)ev).Semantics.equals("stoprecording"))
	        		stopRecording(theSession);
	            vuiFormInfo.listener.handleEvent(ev);
	            inDictationMode = true;
	            theSession.sendStartDictation(nextRequestId.getAndIncrement());
	            break;
			// Changes log levels only; the event is not forwarded to the listener.
			case EnableLogging:
				setLogLevel((EnableLoggingEvent)ev);
				break;
	        case Error:
	        	handleSpeechErrorEvent(theSession, (ErrorEvent)ev);
	        	vuiFormInfo.listener.handleEvent(ev);
	        	break;
	        case FocusChanged:
	        	// Events not judged valid for the last set focus id are dropped with a log line
	        	// naming the window state.
	        	if(requestIdWindow.valid_setFocus(((FocusChangedEvent)ev).RequestId))
	        	{
	        		vuiFormInfo.listener.handleEvent(ev);
	        	}
	        	else
	        	{
	        		Logger.i("SessionState", " - discarded as " + requestIdWindow.getState(), getClass().getSimpleName(), "handleEvent", 245);	
	        	}
	        	break;
	        case Idle:
	        	vuiFormInfo.listener.handleEvent(ev);
	            break;
	        case ModeChanged:
	        	// While dictating locally, any other mode reported by the server makes this state
	        	// request dictation again; outside dictation the event is ignored and not
	        	// forwarded.
	        	if (inDictationMode && !((ModeChangedEvent)ev).Mode.equals("dictation"))
	        	{
	        		theSession.sendStartDictation(nextRequestId.getAndIncrement());
	        	}
	        	break;
	        case OpenSessionSucceeded:
				vuiFormInfo.listener.handleEvent(ev);
	        	break;
	        case OpenSessionFailed:
				vuiFormInfo.listener.handleEvent(ev);
	        	break;
	        case RecordingStarted:
	        	vuiFormInfo.listener.handleEvent(ev);
	    		
	    		for(SessionEventListener sessionlistener : listeners)
	    			sessionlistener.onRecordingStarted();
	        	break;
	        case RecordingStopped:
	        	vuiFormInfo.listener.handleEvent(ev);
	    		
	    		for(SessionEventListener sessionlistener : listeners)
	    			sessionlistener.onRecordingStopped();
	        	break;
	        case ReplaceText:
	        	// A valid ReplaceText id is recorded in the window, which later supplies the
	        	// last-request id in the text surroundings.
	        	if(requestIdWindow.valid(((ReplaceTextEvent)ev).RequestId))
	        	{
        			vuiFormInfo.listener.handleEvent(ev);
        			requestIdWindow.replaceTextEvent(((ReplaceTextEvent)ev).RequestId);
	        	}
	        	else
	        	{
	        		Logger.i("SessionState", " - discarded as " + requestIdWindow.getState(), getClass().getSimpleName(), "handleEvent", 252);
	        	}
	        	break;
	        case ScratchThat:
	        case UtteranceProcessed:
	        case UtteranceBegin:
	        case UtteranceEnd:
	        case UtteranceAbort:
	            vuiFormInfo.listener.handleEvent(ev);
	            break;
	        case SelectText:
	        	// Handled like ReplaceText; the recorded id competes with the last ReplaceText id
	        	// for the maximum taken in sendTextSurroundingsIfNecessary.
	        	if(requestIdWindow.valid(((SelectTextEvent)ev).RequestId))
	        	{
        			vuiFormInfo.listener.handleEvent(ev);
        			requestIdWindow.selectTextEvent(((SelectTextEvent)ev).RequestId);
	        	}
	        	else
	        	{
	        		Logger.i("SessionState", " - discarded as " + requestIdWindow.getState(), getClass().getSimpleName(), "handleEvent", 239);	
	        	}
	        	break;
	        case ShowView:
	        	// A relative URL is made absolute in place on the event. For example "/help"
	        	// becomes the session's actual URL followed by "/help" before the listener sees
	        	// it.
	        	if(((ShowViewEvent)ev).Url.startsWith("/"))
	        		((ShowViewEvent)ev).Url = theSession.getActualURL() + ((ShowViewEvent)ev).Url;
	        	vuiFormInfo.listener.handleEvent(ev);
	            inDictationMode = false;
	        	break;
	        // Leaving the view turns dictation back on and asks the server for it again.
	        case HideView:
	        	vuiFormInfo.listener.handleEvent(ev);
	        	inDictationMode = true;
	        	theSession.sendStartDictation(nextRequestId.getAndIncrement());
	        	break;
	        case Volume:
	            vuiFormInfo.listener.handleEvent(ev);
	        	break;
	        case WebServiceErrorResponse:
	        	handleWebServiceErrorResponseEvent(theSession, (WebServiceErrorResponseEvent)ev);
	        	vuiFormInfo.listener.handleEvent(ev);
	        	break;
			default:
				break;
        }
	}
	
	/**
	 * Only these four values stop the recording, without a flush, and move to Ready with a new
	 * window. Any other value changes nothing here; the caller still forwards the event.
	 */
	private void handleSpeechErrorEvent(SessionImplementation theSession, ErrorEvent ev)
	{
		switch(ev.Value)
		{
			case ERROR_CONNECTING_TO_SERVER:
			case INTERNAL_SERVICE_ERROR:
			case OUT_OF_RESOURCES:
			case LANGUAGE_NOT_SUPPORTED:
				theSession.doStopRecording();
				theSession.notifyRecordingStopped(true, true);
				
				for(SessionEventListener sessionlistener : listeners)
					sessionlistener.onRecordingStopped();
				
				if(wakelock.isHeld())
					wakelock.release();
				audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
				
				theSession.ChangeState(new SessionState_Ready(greedy, appInfo, vuiFormInfo, new RequestIdWindow(), listeners));
				break;
		}
	}
	
	/**
	 * Every value listed before VERSION_NOT_SUPPORTED, including those after the blank line, falls
	 * through to one branch that stops and moves to Ready with a new window; values not listed
	 * leave the state as it is.
	 */
	private void handleWebServiceErrorResponseEvent(SessionImplementation theSession, WebServiceErrorResponseEvent ev)
	{
		switch(ev.Value)
		{
			case APPLICATION_NAME_IS_EMPTY:
			case COMMUNICATION_ERROR:
			case CONNECTION_BROKEN:
			case ERROR_OPEN_SESSION:
			    
			case INVALID_CONNECTION_INFO:
			case USER_ID_IS_EMPTY:
			case INVALID_ON_PREMISE_MODE:
			case INVALID_PARTNER_GUID:
			case INVALID_LICENSE_GUID:
			case USER_NOT_LICENSED:
			case LICENSE_EXPIRED:
			case INVALID_SESSION_ID:
			case NETWORK_ERROR:
				theSession.doStopRecording();
				theSession.notifyRecordingStopped(true, true);
				
				for(SessionEventListener sessionlistener : listeners)
					sessionlistener.onRecordingStopped();
				
				if(wakelock.isHeld())
					wakelock.release();
				audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
				
				theSession.ChangeState(new SessionState_Ready(greedy, appInfo, vuiFormInfo, new RequestIdWindow(), listeners));	
				break;
			// Same stop sequence, but the session moves to Disabled, which is given none of the
			// shared state.
			case VERSION_NOT_SUPPORTED:
			    theSession.doStopRecording();
			    theSession.notifyRecordingStopped(true, true);
			    
	    		for(SessionEventListener sessionlistener : listeners)
	    			sessionlistener.onRecordingStopped();
			    
			    if(wakelock.isHeld())
			    	wakelock.release();
			    audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
				theSession.ChangeState(new SessionState_Disabled());				
				break;
		}
	}
	
	/**
	 * Only AudioRecording is handled: the utterance is closed with a flush and the session goes to
	 * NotRecording, without a doStopRecording call.
	 */
	private void handleClientErrorEvent(SessionImplementation theSession, ClientErrorEvent ev)
	{
		switch(ev.Value)
		{
			case AudioRecording:
				int requestId = theSession.sendFlushAudio(nextRequestId.getAndIncrement());	
				theSession.notifyUtteranceEnd(firstPacketRequestId, requestId, true);
				theSession.notifyRecordingStopped(false, true);
				
				for(SessionEventListener sessionlistener : listeners)
					sessionlistener.onRecordingStopped();
				
                if(wakelock.isHeld())
                	wakelock.release();
                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
				
				theSession.ChangeState(new SessionState_NotRecording(greedy, inDictationMode, appInfo, vuiFormInfo, nextRequestId, requestIdWindow,  listeners, false));
				break;
		}
	}
	
	/**
	 * For each text box the listener reports as changed, a TextSurrounding is built with its own
	 * new id. It carries the later of the last ReplaceText and SelectText ids: with 30 and 27 it
	 * is 30. An empty result sends nothing and spends no ids. The states list is returned for
	 * scratchThat and must not be null.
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
			int lastRequestId = (replaceTextEvent_requestId > selectTextEvent_requestId ? replaceTextEvent_requestId : selectTextEvent_requestId);
	        
	        surroundings.add(new TextSurrounding(nextRequestId.getAndIncrement(), p.first, state.Text, state.SelectionStart, state.SelectionLength, lastRequestId));
        }
        
        if(surroundings.size() > 0)
        	theSession.sendSetTextSurroundingBatch(surroundings);
        
        return states;
	}
	
	/**
	 * Dictation is turned off locally as soon as the request goes out, without waiting for the
	 * server's ShowView event.
	 */
	@Override
	public void showView(SessionImplementation theSession, String viewName)
	{
        Logger.i("SessionState", "showView() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "showView", 79);
	
		int showViewRequestId = nextRequestId.getAndIncrement();
		theSession.sendShowView(showViewRequestId, viewName);
		inDictationMode = false;
	}
	
	/**
	 * Dictation is not turned back on here; that happens when the server's HideView event arrives
	 * in handleEvent.
	 */
	@Override
	public void hideView(SessionImplementation theSession)
	{
        Logger.i("SessionState", "hideView() (tid=" + Thread.currentThread().getId() +
                ") @ " + toString() + " (dict=" + inDictationMode + ")",
                getClass().getSimpleName(), "hideView", 79);
	
		int hideViewRequestId = nextRequestId.getAndIncrement();
		theSession.sendHideView(hideViewRequestId);
	}

	/**
	 * The global level is set first, so each module entry that follows overrides it for that
	 * module.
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

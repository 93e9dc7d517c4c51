/*
 * Session object that turns public dictation calls into state-driven actions and queues outgoing
 * protocol requests. Each public operation is passed to the current SessionState object, which can
 * replace itself through ChangeState; the object starts in the closed state. Outgoing requests are
 * built as Bundles with a "request" key and put on one LinkedBlockingQueue that is shared with a
 * WebClient running on its own thread and with the audio recorder. Incoming speech events are
 * either handled directly or posted back through send and onReceiveResult before handleEvent
 * passes them to the current state.
 */
package com.ixnotec.speechanywhere.internal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;

import com.ixnotec.speechanywhere.NSAService;
import com.ixnotec.speechanywhere.Session;
import com.ixnotec.speechanywhere.SessionEventListener;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.local.ClientErrorEvent;
import com.ixnotec.speechanywhere.internal.events.local.ClientErrorEventValue;
import com.ixnotec.speechanywhere.internal.events.local.IdleEvent;
import com.ixnotec.speechanywhere.internal.events.local.OpenSessionSucceededEvent;
import com.ixnotec.speechanywhere.internal.events.local.RecordingStartedEvent;
import com.ixnotec.speechanywhere.internal.events.local.RecordingStoppedEvent;
import com.ixnotec.speechanywhere.internal.events.local.ScratchThatEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceAbortEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceBeginEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceEndEvent;
import com.ixnotec.speechanywhere.internal.events.local.VolumeEvent;
import com.ixnotec.speechanywhere.internal.sessionstates.SessionState;
import com.ixnotec.speechanywhere.internal.sessionstates.SessionState_Closed;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SessionImplementation extends Session {

	/**
	 * Sent as the client version in the openSession message and written to its log line.
	 */
	public static final String ANDROID_SDK_VERSION = "1.6.105.0881";
	
	private String serverURL = "https://dictation.example:443";
	/**
	 * Raw string from the last storeConnectionURI call that yielded a host; getServerURL returns
	 * this and not the normalized serverURL, and it stays empty until such a call.
	 */
	private String lastSetServerURL = "";
	private String helpURL = "";
	private RawAudioRecorder theRecorder;
	/**
	 * Shared outbound channel: every send* method puts a request Bundle here, and the same queue
	 * is handed to the WebClient thread and to each new RawAudioRecorder.
	 */
	private LinkedBlockingQueue<Bundle> theQueue;
	/**
	 * Receives nearly every public call; replaced only through ChangeState.
	 */
	private SessionState currentState;
	public boolean stopOnIdle = true;
	/**
	 * 20000 ms is 20 seconds; nothing in this class reads it.
	 */
	public int idle_timeout_in_msec = 20000;
	public boolean disableNavigation = false; 

	private VuiControllerImplementation listener;
	
	private String serverVersion = "";

	/**
	 * Lazily creates the shared instance on first call; new Handler() ties it to the calling
	 * thread's Looper, so the first call must come from a thread that has one. The static log
	 * method relies on the instance this creates.
	 */
	public static SessionImplementation getSessionImplementationInstance() {
		if (sessionImplementationInstance == null) {
			sessionImplementationInstance = new SessionImplementation(new Handler()); 
		}
		return sessionImplementationInstance;
	}
	private static SessionImplementation sessionImplementationInstance = null; 
	
	
	/**
	 * The public constructor does not set the shared instance, so an object built here directly is
	 * not seen by the static log method.
	 */
	public SessionImplementation(Handler theHandler) {
		super(theHandler);
		
		// The queue is created before the WebClient thread starts, so the thread sees it from its
		// first read.
		theQueue = new LinkedBlockingQueue<Bundle>();
		
			WebClient theWebClient = new WebClient(theQueue);
			(new Thread(theWebClient)).start();
		// A newly built session is always in the closed state until a state transition runs.
		currentState = new SessionState_Closed(false);
	}

	/**
	 * Not synchronized itself; in this class it is reached from the state objects that the
	 * synchronized wrappers call into.
	 */
	public void ChangeState(SessionState newState) {
		Logger.i("SessionState", currentState.toString() + " -> " + newState.toString(), getClass().getSimpleName(), "SessionImplementation", 64);
		currentState = newState;
	}

	@Override
	public synchronized void open(String userId, String licenseGuid, String partnerGuid, String applicationName) {
		// Only userId is checked; the other three arguments are passed to the state as given.
		if (userId == null) {
			throw new InvalidParameterException("UserId should not be null.");
		}

		currentState.open(this, userId, licenseGuid, partnerGuid, applicationName);
	}
	
	@Override
	public synchronized void close() {
		// listener is set only by the vui-form methods, so if none has run the call fails;
		// catching Throwable keeps that from preventing the state-level close below.
		try {
			listener.getContext().stopService(new Intent(listener.getContext().getApplicationContext(), NSAService.class));
		} catch (Throwable ex) {
			Logger.w("SessionState", "close(): error stopping background service: " + ex.toString(), getClass().getSimpleName(), "close()", 0);
		}
		currentState.close(this);
	}

	@Override
	public synchronized void startRecording() {
		currentState.startRecording(this);
	}

	@Override
	public synchronized void stopRecording() {
		currentState.stopRecording(this);
	}

	public synchronized void vuiControllerHidden() {
		currentState.vuiControllerHidden(this);
	}
	
	@Override
	public synchronized void setServerURL(String theURL) {
		currentState.setServerURL(this, theURL);
	}
	
	/**
	 * Returns the raw URL string as the caller supplied it; getActualURL gives the normalized form
	 * actually used for connecting.
	 */
	@Override
	public synchronized String getServerURL() {
		return(lastSetServerURL);
	}
	
	@Override
	public synchronized void setOnlineHelpURL(String theURL) {
		currentState.setOnlineHelpURL(this, theURL);
	}
	
	@Override
	public synchronized String getOnlineHelpURL() {
		return(helpURL);
	}

	@Override
	public synchronized void addSessionEventListener(SessionEventListener theListener) {
		currentState.addSessionEventListener(theListener);
	}

	@Override
	public synchronized void removeSessionEventListener(SessionEventListener theListener) {
		currentState.removeSessionEventListener(theListener);
	}

	synchronized void showView(String formName) {
		currentState.showView(this, formName);
	}
	
	synchronized void hideView() {
		currentState.hideView(this);
	}
	
	public void enableStopOnIdle(boolean flag) {
		this.stopOnIdle = flag;
	}

	synchronized public void toggleRecording() {
		currentState.toggleRecording(this);
	}
	
	/**
	 * Starts the background service from the application context, then serializes the domain model
	 * to XML before the state sends it; the overload below without a model skips both steps.
	 */
	public synchronized void initVuiForm(VuiControllerImplementation vuiController, DomainModel domainModel) {
		this.listener = vuiController;
		vuiController.getContext().startService(new Intent(vuiController.getContext().getApplicationContext(), NSAService.class));
		currentState.initVuiForm(this, vuiController, Serializer.generateVuiFormXML(domainModel));
	}
	
	synchronized public void updateVuiForm(VuiControllerImplementation vuiController, DomainModel domainModel) {
		this.listener = vuiController;
		currentState.updateVuiForm(this, vuiController, Serializer.generateVuiFormXML(domainModel));
	}

	/**
	 * Unlike the model-based overload, this one does not start the background service.
	 */
	public synchronized void initVuiForm(VuiControllerImplementation vuiController) {
		this.listener = vuiController;
		currentState.initVuiForm(this, vuiController);
	}

	/**
	 * Unlike its neighbours, this method is not synchronized.
	 */
	public void switchToVuiForm(VuiControllerImplementation vuiController, int goback, DomainModel domainModel) {
		this.listener = vuiController;
		currentState.switchToVuiForm(this, vuiController, goback, Serializer.generateVuiFormXML(domainModel));
	}

	public synchronized void closeVuiForm() {
		currentState.closeVuiForm(this);
	}

	public synchronized void scratchThat() {
		currentState.scratchThat(this);
	}

	public synchronized void setFocus(String UUID) {
		currentState.setFocus(this, UUID);
	}

	public String getServerVersion() {
		return(this.serverVersion);
	}

	/**
	 * The state object owns request id numbering; this only forwards the call under the session
	 * lock.
	 */
	public synchronized int getNextRequestIdForAudio() {
		return(currentState.getNextRequestIdForAudio(this));
	}

	public synchronized void silence() {
		currentState.silence(this);
	}

	public synchronized void volume(int volume, AudioQuality quality) {
		currentState.volume(this, volume, quality);;
	}

	public synchronized void idle() {
		currentState.idle(this);
	}

	/**
	 * Returns false without logging anything when the shared instance has not yet been created by
	 * getSessionImplementationInstance.
	 */
	public static boolean log(ConcurrentLinkedQueue<String> theQueue) {
		boolean ok = false;
		
		if (sessionImplementationInstance != null) {
			ok = sessionImplementationInstance.log_p(theQueue);
		}
		
		return(ok);
	}

	public boolean log_p(ConcurrentLinkedQueue<String> theQueue) {
		return(currentState.log(this, theQueue));

	}

	/**
	 * Result code 1 is the code sendEventThreadSafe uses for event batches; the bundle holds a
	 * parcelable list under key "events" and other codes are ignored.
	 */
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);

		switch(resultCode) {
		case 1: // events
			ArrayList<SpeechEvent> events = resultData.getParcelableArrayList("events");

			this.handleEvents(events);
			break;
		}
	}
	
	public void handleEvents(ArrayList<SpeechEvent> events) {
		for(SpeechEvent ev: events) {
			this.handleEvent(ev);
		}
	}

	public String getActualURL() {
		return(this.serverURL);
	}

	/**
	 * The session records the server version itself and logs the text and utterance event types
	 * before every event, including unlisted types, is handed to the current state.
	 */
	public void handleEvent(SpeechEvent ev) {

		switch(ev.EventType) {
			case OpenSessionSucceeded: {
				OpenSessionSucceededEvent ev2 = (OpenSessionSucceededEvent)ev;
				this.serverVersion = ev2.serverVersion;
				Logger.i("SessionState", "Server version is " + this.serverVersion, getClass().getSimpleName(), "handleEvent", 161);
				break;
			}
				
			case UtteranceProcessed:
			case SelectText:
			case ReplaceText:
			case FocusChanged:
			case UtteranceBegin:
			case UtteranceEnd:
			case UtteranceAbort:
			case RecordingStarted:
			case RecordingStopped:
				Logger.i("Text", " <- " + ev.toString(), getClass().getSimpleName(), "handleEvent", 161);
				break;
			default:
				break;
		}

		currentState.handleEvent(this, ev);
	}
		
	/**
	 * AsyncTask can only be executed once, so a recorder is created here whenever the previous one
	 * was dropped by stop or by an error.
	 */
	@SuppressLint("NewApi")
	public void doStartRecording() {
		Logger.t("SessionState", "doStartRecording enter", getClass().getSimpleName(), "doStartRecording", 158);
		
		if (theRecorder == null) {
			theRecorder = new RawAudioRecorder(theQueue);
		}
		
		// Retries initialization at 16000 Hz up to three times. Trace: initCntr 3 fails and
		// sleeps, drops to 2, fails again, drops to 1, fails a third time and drops to 0, so the
		// give-up branch runs after 600 ms of waiting in total. A success breaks out with initCntr
		// still above zero.
		if (!theRecorder.isInitialized()) {
			int RETRY_COUNT_MAX = 3;
			int RETRY_WAIT_MS = 200;
			int initCntr = RETRY_COUNT_MAX;
			
			do {
				if (theRecorder != null) {
					if (theRecorder.initAudio(16000)) {
						break;
					}
				} else {
					Logger.w("SessionState", "failed to initialize recorder AND null reference, exiting.: " + initCntr, getClass().getSimpleName(), "doStartRecording", 164);
					Logger.t("SessionState", "doStartRecording exit 3", getClass().getSimpleName(), "doStartRecording", 178);
					return;
				}

				Logger.w("SessionState", "failed to initialize recorder, tries left: " + initCntr, getClass().getSimpleName(), "doStartRecording", 164);
				
				// An interrupt during the wait is only logged, and the next attempt still runs.
				try {
					Thread.sleep(RETRY_WAIT_MS);
				} catch (InterruptedException ex) {
					Logger.w("SessionState", ex.toString(), getClass().getSimpleName(), "doStartRecording", 164);
				}
				
			} while(--initCntr != 0);

			// On give-up the error is reported through the posted event path, because
			// fromGuiThread is false, and the recorder is stopped and dropped so the next start
			// begins from a new instance.
			if (initCntr == 0) {
				Logger.e("SessionState", "failed to initialize recorder, giving up.", getClass().getSimpleName(), "doStartRecording", 164);
				notifyError(ClientErrorEventValue.AudioRecording, false);
				theRecorder.stopRecording();
				theRecorder = null;
				Logger.t("SessionState", "doStartRecording exit 2", getClass().getSimpleName(), "doStartRecording", 178);
				return;
			}
		}
		
		// Checking for RUNNING keeps a second start request from calling execute on a task that is
		// already running, which AsyncTask rejects.
		if ((theRecorder.isInitialized()) && (theRecorder.getStatus() != AsyncTask.Status.RUNNING)) {
			// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool
			// executor is used to keep recording from waiting behind other tasks.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				theRecorder.execute();
			} else {
				theRecorder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
			}
			Logger.i("SessionState", "Started recorder!", getClass().getSimpleName(), "doStartRecording", 172);
		}
		Logger.t("SessionState", "doStartRecording exit", getClass().getSimpleName(), "doStartRecording", 178);
	}
	
	/**
	 * Drops the recorder reference without calling stopRecording and reports an AudioRecording
	 * client error through the posted event path.
	 */
	void recordingStoppedOnError() {
		theRecorder = null;
		Logger.i("SessionState", "Recorder stopped on error!", getClass().getSimpleName(), "recordingStoppedOnError", 186);	
		notifyError(ClientErrorEventValue.AudioRecording, false);
	}

	public void doStopRecording() {
		Logger.t("SessionState", "doStopRecording enter", getClass().getSimpleName(), "doStopRecording", 182);
		
		// Nulling the reference after stopping forces doStartRecording to build a fresh recorder,
		// since a finished AsyncTask cannot run again.
		if (theRecorder != null) {
			theRecorder.stopRecording();
			theRecorder = null;
			Logger.i("SessionState", "Stopped recorder!", getClass().getSimpleName(), "doStopRecording", 186);
		} else {
			Logger.w("SessionState", "Recording already stopped", getClass().getSimpleName(), "doStopRecording", 188);
		}
		Logger.t("SessionState", "doStopRecording exit", getClass().getSimpleName(), "doStopRecording", 190);
	}

	/**
	 * Each notify method builds one event object and routes it through sendEventThreadSafe, which
	 * decides between direct handling and posting.
	 */
	public void notifyRecordingStarted(boolean fromGuiThread) {
		sendEventThreadSafe(new RecordingStartedEvent(), fromGuiThread);
	}

	public void notifyRecordingStopped(boolean onError, boolean fromGuiThread) {
		if (onError) {
			sendEventThreadSafe(new RecordingStoppedEvent(), fromGuiThread);
		} else {
			sendEventThreadSafe(new RecordingStoppedEvent(), fromGuiThread);
		}
	}

	public void notifyIdle(boolean fromGuiThread) {
		sendEventThreadSafe(new IdleEvent(), fromGuiThread);		
	}

	public void notifyUtteranceBegin(int firstPacketRequestId, ArrayList<Pair<String, TextBoxState>> initialStates, boolean fromGuiThread) {
		sendEventThreadSafe(new UtteranceBeginEvent(firstPacketRequestId,initialStates), fromGuiThread);		
	}

	public void notifyUtteranceEnd(int firstPacketRequestId, int flushAudioRequestId, boolean fromGuiThread) {
		sendEventThreadSafe(new UtteranceEndEvent(firstPacketRequestId, flushAudioRequestId), fromGuiThread);
	}

	public void notifyUtteranceAbort(int firstPacketRequestId, int abortRequestId, boolean fromGuiThread) {
		sendEventThreadSafe(new UtteranceAbortEvent(firstPacketRequestId, abortRequestId), fromGuiThread);
	}

	public void notifyScratchThat(int requestId, ArrayList<Pair<String, TextBoxState>> states, boolean fromGuiThread) {
		sendEventThreadSafe(new ScratchThatEvent(requestId, states), fromGuiThread);
	}

	public void notifyVolume(int volume, AudioQuality quality, boolean fromGuiThread) {
		sendEventThreadSafe(new VolumeEvent(volume, quality), fromGuiThread);
	}

	public void notifyError(ClientErrorEventValue error, boolean fromGuiThread) {
		sendEventThreadSafe(new ClientErrorEvent(error), fromGuiThread);
	}

	/**
	 * When isMainThread is true the event goes to handleEvent at once in the caller's thread.
	 * Otherwise it is wrapped in a one-element list under key "events" and passed to send with
	 * code 1, which onReceiveResult unpacks and hands to handleEvents.
	 */
	private void sendEventThreadSafe(SpeechEvent ev, boolean isMainThread) {
		if (isMainThread) {
			handleEvent(ev);
		}
		else {
			Bundle bu = new Bundle();
			ArrayList<SpeechEvent> events = new ArrayList<SpeechEvent>();
			events.add(ev);
			bu.putParcelableArrayList("events", events);
		
			send(1, bu);
		}
	}

	public void storeHelpURI(String theURL) {
		
		helpURL = theURL;
	}

	public boolean storeConnectionURI(String theURL) {
		boolean greedyMode = false;
		Uri uri = Uri.parse(theURL);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		String path = uri.getPath();
		int port = uri.getPort();
		String paramstring = uri.getEncodedQuery();
		
		Logger.i("SessionState", "URI [" + uri.toString() + "]: scheme=[" + scheme + "], host=[" + host + "], path=[" + path + "], port=" + port + ", paramstring=[" + paramstring + "]", getClass().getSimpleName(), "updateHost", 466);
		// A string without a scheme, such as a bare dotted address of four number groups, parses
		// with a null host and the whole text as path; it is then taken as the host.
		if (host == null && path != null) {
			if (path.matches("[0-9]+.[0-9]+.[0-9]+.[0-9]+")) {
				Logger.i("SessionState", "IP-only URI", getClass().getSimpleName(), "updateHost", 466);
				host = path;
			}
		}
		
		if (host != null) {
			// A missing scheme defaults to http, which also decides which port counts as the
			// default below.
			if (scheme == null) {
				scheme = "http";
			}
			
			if ((port != -1) && !(scheme.equalsIgnoreCase("http") && port == 80) && !(scheme.equalsIgnoreCase("https") && port == 443)) {
				serverURL = scheme + "://" + host + ":" + port;
			} else {
				serverURL = scheme + "://" + host;
			}
			lastSetServerURL = theURL;
		}

		if (paramstring != null) {
			ArrayList<Pair<String, String>> params = Serializer.splitSessionAttributes(paramstring);

			for(Pair<String, String> p: params) {
				// The parameter name is matched case-insensitively but the value only exactly;
				// mode=1 sets the flag, any other mode value clears it, and the last mode
				// parameter decides. Other names are only logged.
				if (p.first.equalsIgnoreCase("mode")) {
					if (p.second.equals("1")) {
						greedyMode = true;
						Logger.i("SessionState", "Greedy mode set.", getClass().getSimpleName(), "updateHost", 466);
					} else {
						greedyMode = false;
						Logger.i("SessionState", "Greedy mode unset.", getClass().getSimpleName(), "updateHost", 466);
					}
				} else {
					Logger.i("SessionState", "Unknown parameter [" + p.first + "]=[" + p.second + "]", getClass().getSimpleName(), "updateHost", 466);						
				}
			}
		}

		Logger.i("SessionState", "storeConnectionURI: server URL was set to [" + serverURL + "]", getClass().getSimpleName(), "updateHost", 466);
		
		return(greedyMode);
	}
	
		/**
		 * serverURL is read at call time, so a URL change must be stored before this runs to
		 * affect the request. The XML also carries disableNavigation and helpURL, so the help URL
		 * has to be stored first to be included.
		 */
		public void sendOpenSession(String userId, String accountToken,
									String partnerToken, String applicationName,
									boolean onPremise) {
		Logger.t("SessionState", "sendOpenSession enter", getClass().getSimpleName(), "sendOpenSession", 235);
		
		Bundle openSessionBundle = new Bundle();
		
		openSessionBundle.putString("request", "openSession");
		openSessionBundle.putString("serverURL", serverURL);
		// tokens are credentials and are not written to the log
		Logger.i("SessionState", "Sending openSession with userId=" + userId + ", accountToken=***" + ", partnerToken=***" + ", applicationName=" + applicationName + ", version=" + ANDROID_SDK_VERSION + ", onPremise=" + onPremise + ", url=" + serverURL);
		
		openSessionBundle.putString("openSessionMessage", Serializer.generateOpenSessionXML(userId,
																accountToken,
																partnerToken,
																applicationName,
																ANDROID_SDK_VERSION, onPremise, disableNavigation,helpURL));
		
		// The queue is unbounded, so put only waits if interrupted; in that case the request is
		// dropped after logging.
		try {
			theQueue.put(openSessionBundle);
		} catch (InterruptedException e) {
			Logger.w("SessionState", e.toString(), getClass().getSimpleName(), "sendOpenSession", 244);
		}
		Logger.t("SessionState", "sendOpenSession exit", getClass().getSimpleName(), "sendOpenSession", 246);
	}	
		// INITVUIFORM
		public int sendInitVuiForm(String vuiModelXML, int requestId) {
			
			// Returns the given requestId unchanged so the caller can keep it for matching the
			// server's reply; the update, close-form, flush, abort, scratch, view and dictation
			// senders below do the same.
			Logger.t("SessionState", "sendInitVuiForm enter", getClass().getSimpleName(), "sendInitVuiForm", 250);
			
			Bundle initVuiFormBundle = new Bundle();
			
			initVuiFormBundle.putString("request", "initVuiForm");
			initVuiFormBundle.putInt("requestId", requestId);
			initVuiFormBundle.putString("vuiModelXML", vuiModelXML);
			
			try {
				theQueue.put(initVuiFormBundle);
			} catch (InterruptedException e) {
				Logger.w("SessionState", e.toString(), getClass().getSimpleName(), "sendInitVuiForm", 258);
			}
			Logger.t("SessionState", "sendInitVuiForm exit", getClass().getSimpleName(), "sendInitVuiForm", 260);
			return requestId;
		}
	
		//UPDATEVUIFORM
		public int sendUpdateVuiForm(String xml, int requestId) {
			Logger.t("SessionState", "sendUpdateVuiForm enter", getClass().getSimpleName(), "sendUpdateVuiForm", 250);
			Bundle updateVuiFormBundle = new Bundle();
			
			updateVuiFormBundle.putString("request", "updateVuiForm");
			updateVuiFormBundle.putInt("requestId", requestId);
			updateVuiFormBundle.putString("vuiModelXML", xml);
			
			try {
				theQueue.put(updateVuiFormBundle);
			} catch (InterruptedException e) {
				Logger.w("SessionState", e.toString(), getClass().getSimpleName(), "sendUpdateVuiForm", 258);
			}
			Logger.t("SessionState", "sendUpdateVuiForm exit", getClass().getSimpleName(), "sendUpdateVuiForm", 260);
			return requestId;
		}
		
		
		/**
		 * Carries no request id, unlike most other requests.
		 */
		public void sendClose() {
			Logger.t("SessionState", "sendClose enter", getClass().getSimpleName(), "sendClose", 265);
			
			Bundle closeSessionBundle = new Bundle();
			closeSessionBundle.putString("request", "closeSession");
			
			try {
				theQueue.put(closeSessionBundle);
			} catch (InterruptedException e) {
				Logger.w("SessionState", e.toString(), getClass().getSimpleName(), "sendClose", 271);
			}
			Logger.t("SessionState", "sendClose exit", getClass().getSimpleName(), "sendClose", 273);
		}
		
		
		public int sendCloseVuiForm(int requestId) {
			Logger.t("SessionState", "sendCloseVuiForm enter", getClass().getSimpleName(), "sendCloseVuiForm", 277);
			
			Bundle closeVuiFormBundle = new Bundle();
			closeVuiFormBundle.putString("request", "closeVuiForm");
			closeVuiFormBundle.putInt("requestId", requestId);
			
			try {
				theQueue.put(closeVuiFormBundle);
			} catch (InterruptedException e) {
				Logger.w("SessionState", e.toString(), getClass().getSimpleName(), "sendCloseVuiForm", 284);
			}
			Logger.t("SessionState", "sendCloseVuiForm exit", getClass().getSimpleName(), "sendCloseVuiForm", 286);
			return requestId;
	}

		/**
		 * Interrupts here are logged at trace level, not as a warning.
		 */
		public int sendFlushAudio(int requestId) {
			Logger.t("SessionState", "sendFlushAudio enter", getClass().getSimpleName(), "sendFlushAudio", 291);
			
			Logger.i("Utterance", " -> FlushAudio[" + requestId + "]", getClass().getSimpleName(), "sendFlushAudio", 306);
									
			Bundle flushAudioBundle = new Bundle();
			flushAudioBundle.putString("request", "flushAudio");
			flushAudioBundle.putInt("requestId", requestId);
	
			try {
				theQueue.put(flushAudioBundle);
			} catch (InterruptedException e) {
				Logger.t("SessionState", e.toString(), getClass().getSimpleName(), "sendFlushAudio", 298);
			}
			Logger.t("SessionState", "sendFlushAudio exit", getClass().getSimpleName(), "sendFlushAudio", 300);
			return requestId;
		}
		

		public int sendAbortProcessing(int requestId) {
			Logger.t("SessionState", "sendAbortProcessing enter", getClass().getSimpleName(), "sendAbortProcessing", 305);
			
			Logger.i("Utterance", " -> AbortProcessing[" + requestId + "]", getClass().getSimpleName(), "sendAbortProcessing", 322);			
			
			Bundle abortProcessingBundle = new Bundle();
			abortProcessingBundle.putString("request", "abortProcessing");
			abortProcessingBundle.putInt("requestId", requestId);
	
			try {
				theQueue.put(abortProcessingBundle);
			} catch (InterruptedException e) {
				Logger.w("SessionState", e.toString(), getClass().getSimpleName(), "sendAbortProcessing", 312);
			}
			Logger.t("SessionState", "sendAbortProcessing exit", getClass().getSimpleName(), "sendAbortProcessing", 314);
			return requestId;		
		}

		/**
		 * Only queues the server request; the local scratch-that event is raised separately
		 * through notifyScratchThat.
		 */
		public int sendScratchThat(int requestId) {
			Logger.t("SessionState", "sendScratchThat enter", getClass().getSimpleName(), "sendScratchThat", 319);
			
			Logger.i("Text", " -> ScratchThat[" + requestId + "]", getClass().getSimpleName(), "sendScratchThat", 415);
			
			Bundle scratchThatBundle = new Bundle();
			scratchThatBundle.putString("request", "scratchThat");
			scratchThatBundle.putInt("requestId", requestId);
	
			try {
				theQueue.put(scratchThatBundle);
			} catch (InterruptedException e) {
				Logger.w("SessionState", e.toString(), getClass().getSimpleName(), "sendScratchThat", 326);
			}
			Logger.t("SessionState", "sendScratchThat exit", getClass().getSimpleName(), "sendScratchThat", 328);
			return requestId;		
		}

		/**
		 * The form name travels under key "viewName".
		 */
		public int sendShowView(int requestId, String formName) {
			Logger.t("SessionState", "sendShowView enter", getClass().getSimpleName(), "sendShowView", 319);
			
			Bundle showViewBundle = new Bundle();
			showViewBundle.putString("request", "showView");
			showViewBundle.putInt("requestId", requestId);
			showViewBundle.putString("viewName", formName);
	
			try {
				theQueue.put(showViewBundle);
			} catch (InterruptedException e) {
				Logger.w("SessionState", e.toString(), getClass().getSimpleName(), "sendShowView", 326);
			}
			Logger.t("SessionState", "sendShowView exit", getClass().getSimpleName(), "sendShowView", 328);
			return requestId;
		}

		public int sendHideView(int requestId) {
			Logger.t("SessionState", "sendhideView enter", getClass().getSimpleName(), "sendhideView", 319);
			
			Bundle hideViewBundle = new Bundle();
			hideViewBundle.putString("request", "hideView");
			hideViewBundle.putInt("requestId", requestId);
	
			try {
				theQueue.put(hideViewBundle);
			} catch (InterruptedException e) {
				Logger.w("SessionState", e.toString(), getClass().getSimpleName(), "sendhideView", 326);
			}
			Logger.t("SessionState", "sendhideView exit", getClass().getSimpleName(), "sendhideView", 328);
			return requestId;
		}
		
		
		public int sendStartDictation(int requestId) {
			Logger.t("SessionState", "sendStartDictation enter", getClass().getSimpleName(), "sendStartDictation", 333);
			
			Bundle startDictationBundle = new Bundle();
			startDictationBundle.putString("request", "startDictation");
			startDictationBundle.putInt("requestId", requestId);
	
			try {
				theQueue.put(startDictationBundle);
			} catch (InterruptedException e) {
				Logger.w("SessionState", e.toString(), getClass().getSimpleName(), "sendStartDictation", 340);
			}
			Logger.t("SessionState", "sendStartDictation exit", getClass().getSimpleName(), "sendStartDictation", 342);
			return requestId;
		}
		
		/**
		 * Timezone is sent as whole minutes from UTC without daylight saving: a raw offset of
		 * 3600000 ms gives 3600000 / 1000 / 60 = 60.
		 */
		public void sendSessionKpiData() {
			Logger.t("SessionState", "sendSessionKpiData enter", getClass().getSimpleName(), "sendSessionKpiData", 347);
			
			Calendar cal = Calendar.getInstance();
			TimeZone tz = cal.getTimeZone();

			int minutes = (tz.getRawOffset()/1000)/60;
			
			ArrayList<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
			
			data.add(new Pair("sdk", "android"));
			data.add(new Pair("runtime", "Android " + android.os.Build.VERSION.RELEASE + ", manufacturer:" + android.os.Build.MANUFACTURER + ", device:" + android.os.Build.DEVICE + ", model:" + android.os.Build.MODEL + ", product:" + android.os.Build.PRODUCT));
			data.add(new Pair("timezone", String.valueOf(minutes)));
			data.add(new Pair("audioDevice", "MobileMic"));
			
			sendStoreKpiData(Serializer.generateStoreKpiDataXML("Session", data));
			Logger.t("SessionState", "sendSessionKpiData exit", getClass().getSimpleName(), "sendSessionKpiData", 357);
		}
		
		/**
		 * Carries no request id; the KPI XML is sent as is under "dataString".
		 */
		public void sendStoreKpiData(String data) {
			Logger.t("SessionState", "sendStoreKpiData enter", getClass().getSimpleName(), "sendStoreKpiData", 362);
			
			Bundle storeKpiDataBundle = new Bundle();
			storeKpiDataBundle.putString("request", "storeKpiData");
			storeKpiDataBundle.putString("dataString", data);
	
			try {
				theQueue.put(storeKpiDataBundle);
			} catch (InterruptedException e) {
				Logger.t("SessionState", e.toString(), getClass().getSimpleName(), "sendStoreKpiData", 370);
			}
			Logger.t("SessionState", "sendStoreKpiData exit", getClass().getSimpleName(), "sendStoreKpiData", 372);
		}
		
		/**
		 * Drains the given queue: each string is appended and then removed through the iterator,
		 * so lines added during or after the walk that the iterator does not reach stay queued.
		 * The strings are joined with no separator.
		 */
		public void sendStoreLogData(ConcurrentLinkedQueue<String> data) {
			Bundle storeLogDataBundle = new Bundle();
			storeLogDataBundle.putString("request", "storeLogData");
			
			StringBuilder sb = new StringBuilder();
			Iterator<String> it = data.iterator();
			
			while (it.hasNext()) {
			    String s = it.next();
			    sb.append(s);
			    it.remove();
			}
			
			storeLogDataBundle.putString("data", sb.toString());
	
			try {
				theQueue.put(storeLogDataBundle);
			} catch (InterruptedException e) {
				Logger.w("SessionState", e.toString(), getClass().getSimpleName(), "sendStoreLogData", 0);
			}
		}
		

		/**
		 * The element uuid travels under key "uuid" together with the request id.
		 */
		public void sendSetFocus(int requestId, String elementUuid) {
			Logger.t("SessionState", "sendSetFocus enter", getClass().getSimpleName(), "sendSetFocus", 396);
			
			Logger.i("Text", " -> SetFocus[" + requestId + "], uuid=" + elementUuid, getClass().getSimpleName(), "sendSetFocus", 415);
			
			Bundle setFocusBundle = new Bundle();
			setFocusBundle.putString("request", "setFocus");
			setFocusBundle.putInt("requestId", requestId);
			setFocusBundle.putString("uuid", elementUuid);
	
			try {
				theQueue.put(setFocusBundle);
			} catch (InterruptedException e) {
				Logger.w("SessionState", e.toString(), getClass().getSimpleName(), "sendSetFocus", 404);
			}
			Logger.t("SessionState", "sendSetFocus exit", getClass().getSimpleName(), "sendSetFocus", 406);	
		}
		
		/**
		 * The list must hold at least one entry, since the first and last elements supply the
		 * request id range in fromReqId and toReqId; an empty list makes get(0) throw. Each entry
		 * is logged before the batch XML is generated.
		 */
		public void sendSetTextSurroundingBatch(ArrayList<TextSurrounding> textSurroundings) {
			String xml;
			
			for(TextSurrounding ts: textSurroundings) {
				Logger.i("Text", " -> " + ts.toString(), getClass().getSimpleName(), "sendSetTextSurroundingBatch", 431);
			}
			xml = Serializer.generateSetTextSorroundingBatchXML(textSurroundings);
			
			Logger.t("SessionState", "sendSetTextSurroundingBatch enter", getClass().getSimpleName(), "sendSetTextSurroundingBatch", 411);
			
			Bundle setTextSurroundingBatchBundle = new Bundle();
			setTextSurroundingBatchBundle.putString("request", "setTextSurroundingBatch");
			setTextSurroundingBatchBundle.putString("setTextSurroundingBatchXML", xml);
			setTextSurroundingBatchBundle.putInt("fromReqId", textSurroundings.get(0).RequestId());
			setTextSurroundingBatchBundle.putInt("toReqId", textSurroundings.get(textSurroundings.size()-1).RequestId());
	
			try {
				theQueue.put(setTextSurroundingBatchBundle);
			} catch (InterruptedException e) {
				Logger.w("SessionState", e.toString(), getClass().getSimpleName(), "sendSetTextSurroundingBatch", 421);
			}
			Logger.t("SessionState", "sendSetTextSurroundingBatch exit", getClass().getSimpleName(), "sendSetTextSurroundingBatch", 423);

	}
	
	
}

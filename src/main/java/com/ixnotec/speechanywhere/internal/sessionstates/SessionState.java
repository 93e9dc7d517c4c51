package com.ixnotec.speechanywhere.internal.sessionstates;

import com.ixnotec.speechanywhere.SessionEventListener;
import com.ixnotec.speechanywhere.internal.AudioQuality;
import com.ixnotec.speechanywhere.internal.SessionImplementation;
import com.ixnotec.speechanywhere.internal.VuiControllerImplementation;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

//This interface represents the internal engine API of a session,
//implemented as a state machine: different implementations of this
//interface provide the responses for the different session states.
public interface SessionState {

	/**
	 * Interface fields are implicitly static final, so this is a compile-time constant shared by
	 * all states.
	 */
	public static final boolean LOG_EVENTS = true;
	/**
	 * Every call receives the session explicitly, so an implementation answers for whichever
	 * session is passed in.
	 */
	void open(SessionImplementation s, String userId, String accountToken, String partnerToken, String applicationName); 
	void close(SessionImplementation s);
	void startRecording(SessionImplementation s);
	void stopRecording(SessionImplementation s);
	void setServerURL(SessionImplementation s, String url);
	void toggleRecording(SessionImplementation s);
	/**
	 * Same as the two-argument overload, plus the form's XML.
	 */
	void initVuiForm(SessionImplementation s, VuiControllerImplementation vui, String vuiFormXML);
	void initVuiForm(SessionImplementation s, VuiControllerImplementation vui);
	void closeVuiForm(SessionImplementation s);
	void flushAudio(SessionImplementation s); 
	void abortProcessing(SessionImplementation s); 
	void scratchThat(SessionImplementation s); 
	boolean log(SessionImplementation s, ConcurrentLinkedQueue<String> logs);
	void handleEvent(SessionImplementation s, SpeechEvent ev); 
	int getNextRequestIdForAudio(SessionImplementation s);
	void setFocus(SessionImplementation s, String value); 
	void silence(SessionImplementation s); 
	void volume(SessionImplementation s, int level, AudioQuality quality); 
	void idle (SessionImplementation s); 
	
	/**
	 * Listener registration takes no session, unlike the rest of this interface.
	 */
	void addSessionEventListener(SessionEventListener eventListener);
	void removeSessionEventListener(SessionEventListener eventListener);
    void showView(SessionImplementation s, String viewName);
    void hideView(SessionImplementation s);
	void updateVuiForm(SessionImplementation s, VuiControllerImplementation vui, String vuiFormXML);

	void setOnlineHelpURL(SessionImplementation s, String url);

	/**
	 * vuiFormId selects the form to switch to, and vuiFormXML is applied as in initVuiForm.
	 */
	void switchToVuiForm(SessionImplementation s, VuiControllerImplementation vui, int vuiFormId, String vuiFormXML);

	void vuiControllerHidden(SessionImplementation s);
}

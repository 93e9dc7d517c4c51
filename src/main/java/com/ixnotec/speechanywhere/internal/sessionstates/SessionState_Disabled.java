/*
 * Implements the disabled session state, in which every call is logged and then ignored.
 * SessionState_Closed enters it when a token is missing or empty, or when the server answers
 * VERSION_NOT_SUPPORTED. No method here calls ChangeState, so this object never moves the session
 * to a different state. Unlike the closed state, it keeps no listener list and no greedy flag, and
 * recording calls return without throwing.
 */
package com.ixnotec.speechanywhere.internal.sessionstates;

import com.ixnotec.speechanywhere.SessionEventListener;
import com.ixnotec.speechanywhere.internal.AudioQuality;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.SessionImplementation;
import com.ixnotec.speechanywhere.internal.VuiControllerImplementation;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Session is disabled, no voice events are accepted.
 */
public class SessionState_Disabled implements SessionState {

    @Override
    public String toString() {
        // Tag appended to every log line from this state.
        return "DISABLED";
    }

    @Override
    public void addSessionEventListener(SessionEventListener listener) {
        // The listener is not stored; this state has no list, and SessionState_Closed creates it
        // without passing its listeners, so earlier registrations are not carried into this state.
        Logger.i("SessionState", "addSessionEventListener() (tid=" + Thread.currentThread().getId() + ") @" + toString(),
                getClass().getSimpleName(), "addSessionEventListener", 18);
    }

    @Override
    public void removeSessionEventListener(SessionEventListener listener) {
        // Has no effect because no listeners are held here.
        Logger.i("SessionState", "removeSessionEventListener() (tid=" + Thread.currentThread().getId() + ") @" + toString(),
                getClass().getSimpleName(), "removeSessionEventListener", 18);
    }

    @Override
    public void open(SessionImplementation theSession, String userId, String accountToken, String partnerToken, String applicationName) {
        // Credentials are neither checked nor used, so open() cannot take the session out of this
        // state.
        Logger.i("SessionState", "open() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "open", 18);
    }

    @Override
    public void close(SessionImplementation theSession) {
        // Only logs; the state does not return to CLOSED.
        Logger.i("SessionState", "close() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "close", 22);
    }

    @Override
    public void startRecording(SessionImplementation theSession) {
        // Unlike SessionState_Closed, no exception is thrown; the caller simply gets a normal
        // return and no recording starts.
        Logger.i("SessionState", "startRecording() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "startRecording", 26);
    }

    @Override
    public void toggleRecording(SessionImplementation theSession) {
        // Does not delegate to startRecording; it only logs.
        Logger.i("SessionState", "toggleRecording() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "toggleRecording", 31);
    }

    @Override
    public void stopRecording(SessionImplementation theSession) {
        // Returns normally, whereas the closed state throws here.
        Logger.i("SessionState", "stopRecording() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "stopRecording", 35);
    }

    @Override
    public void vuiControllerHidden(SessionImplementation theSession) {
        Logger.i("SessionState", "vuiControllerHidden() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "vuiControllerHidden", 37);
    }

    @Override
    public void setServerURL(SessionImplementation theSession, String url) {
        // storeConnectionURI is not called, so a server URL set while disabled is discarded
        // instead of being stored.
        Logger.i("SessionState", "setServerURL() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "setServerURL", 37);
    }

    @Override
    public void setOnlineHelpURL(SessionImplementation theSession, String url) {
        // The help URL is discarded as well; storeHelpURI is not called.
        Logger.i("SessionState", "setOnlineHelpURL() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "setOnlineHelpURL", 37);
    }

    @Override
    public void initVuiForm(SessionImplementation theSession, VuiControllerImplementation vuiController, String vuiFormXML) {
        // Neither the controller nor the form XML is kept, and no Init2 state follows.
        Logger.i("SessionState", "initVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "initVuiForm", 39);
    }
    
    @Override
    public void initVuiForm(SessionImplementation theSession, VuiControllerImplementation vuiController) {
        Logger.i("SessionState", "initVuiForm[empty]() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "initVuiForm", 41);
    }

    @Override
    public void updateVuiForm(SessionImplementation theSession, VuiControllerImplementation vuiController, String vuiFormXML) {
        Logger.i("SessionState", "updateVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "updateVuiForm", 41);
    }

    @Override
    public void switchToVuiForm(SessionImplementation sessionImplementation, VuiControllerImplementation vuiController, int forceFormId, String vuiFormXML) {
        // forceFormId and the XML are ignored, unlike the closed state, which moves to Init2 with
        // them.
        Logger.i("SessionState", "switchToVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "switchToVuiForm", 41);
    }

    @Override
    public void closeVuiForm(SessionImplementation theSession) {
        Logger.i("SessionState", "closeVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "closeVuiForm", 43);
    }

    @Override
    public void flushAudio(SessionImplementation theSession) {
        Logger.i("SessionState", "flushAudio() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "flushAudio", 59);
    }
    
    @Override
    public void abortProcessing(SessionImplementation theSession) {
        Logger.i("SessionState", "abortProcessing() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "abortProcessing", 63);
    }

    @Override
    public void scratchThat(SessionImplementation theSession) {
        Logger.i("SessionState", "scratchThat() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "scratchThat", 67);
    }

    @Override
    public boolean log(SessionImplementation theSession, ConcurrentLinkedQueue<String> data) {
        return false; // nothing to do here
    }

    @Override
    public int getNextRequestIdForAudio(SessionImplementation theSession) {
        Logger.i("SessionState", "getNextRequestId() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "getNextRequestIdForAudio", 75);
        // Returns the same -1 value as the closed state, because no request counter exists.
        return -1;
    }

    @Override
    public void setFocus(SessionImplementation theSession, String uuid) {
        Logger.i("SessionState", "setFocus() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "setFocus", 80);
    }

    @Override
    public void silence(SessionImplementation theSession) {
        Logger.i("SessionState", "silence() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "silence", 84);
    }

    @Override
    public void volume(SessionImplementation theSession, int value, AudioQuality quality) {
        Logger.i("SessionState", "volume() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "volume", 88);
    }
    
    @Override
    public void idle(SessionImplementation theSession) {
        Logger.i("SessionState", "idle() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "idle", 79);
    }

    @Override
    public void handleEvent(SessionImplementation theSession, SpeechEvent ev) {
        // The event is logged through its toString() and then dropped, error events included.
        Logger.i("SessionState", ev.toString() + " (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "handleEvent", 92);
    }

    @Override
    public void showView(SessionImplementation theSession, String viewName) {
        // View requests only produce a log entry.
        Logger.i("SessionState", "showView() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "showView", 79);
    }

    @Override
    public void hideView(SessionImplementation theSession) {
        // Only logs, just like showView.
        Logger.i("SessionState", "hideView() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "hideView", 79);
    }
}

/*
 * Implements the closed state of the session state machine: it keeps the session event listeners
 * and a greedy flag, and on open() passes both to the next state object through
 * SessionImplementation.ChangeState. If either token is missing or empty, open() moves the session
 * to SessionState_Disabled; otherwise greedy chooses between entering SessionState_Init1 without
 * sending anything and sending the open request plus KPI data straight away before entering
 * SessionState_VuiForm_Invalid. setServerURL recalculates greedy, so it has to be called before
 * open() to change which path is taken. Recording calls throw, VUI form init or switch moves to
 * SessionState_Init2, and most other calls only log.
 */
package com.ixnotec.speechanywhere.internal.sessionstates;

import com.ixnotec.speechanywhere.SessionEventListener;
import com.ixnotec.speechanywhere.internal.AudioQuality;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.RequestIdWindow;
import com.ixnotec.speechanywhere.internal.SessionImplementation;
import com.ixnotec.speechanywhere.internal.VuiControllerImplementation;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.local.ClientErrorEvent;
import com.ixnotec.speechanywhere.internal.events.local.WebServiceErrorResponseEvent;
import com.ixnotec.speechanywhere.internal.events.server.ErrorEvent;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link SessionState} for a closed session.
 * 
 */
public class SessionState_Closed implements SessionState {

    @Override
    public String toString() {
        // Every log line in this class appends this tag to identify the state that handled the
        // call.
        return "CLOSED";
    }

    /**
     * The same list instance is passed to Init1, VuiForm_Invalid and Init2, so listeners
     * registered while closed stay registered in the following state.
     */
    private ArrayList<SessionEventListener> listeners;
    /**
     * Decides in open() whether the open request is sent here or left to Init1; it is also passed
     * to the next state and is recomputed whenever setServerURL runs.
     */
    private boolean                         greedy;

    /**
     * Starts with a new, empty listener list.
     */
    public SessionState_Closed(boolean greedy) {
        this.greedy = greedy;
        listeners = new ArrayList<SessionEventListener>();
    }
    /**
     * Keeps the caller's list reference without copying it, so adds and removes made here are seen
     * by whoever else holds that list.
     */
    public SessionState_Closed(boolean greedy, ArrayList<SessionEventListener> listeners) {
        this.greedy = greedy;
        this.listeners = listeners;
    }

    @Override
    public void addSessionEventListener(SessionEventListener listener) {
        Logger.i("SessionState", "addSessionEventListener() (tid=" + Thread.currentThread().getId() + ") @" + toString(),
                getClass().getSimpleName(), "addSessionEventListener", 18);
        // A null listener is ignored instead of being added.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeSessionEventListener(SessionEventListener listener) {
        Logger.i("SessionState", "removeSessionEventListener() (tid=" + Thread.currentThread().getId() + ") @" + toString(),
                getClass().getSimpleName(), "removeSessionEventListener", 18);
        if (listener != null) {
            // ArrayList.remove(Object) drops only the first equal entry, so a listener that was
            // added twice stays registered once.
            listeners.remove(listener);
        }
    }

    @Override
    public void open(SessionImplementation theSession, String userId, String accountToken, String partnerToken, String applicationName) {
        Logger.i("SessionState", "open() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "open", 19);

        // Null is checked before isEmpty() so a missing token cannot throw. For example, an
        // accountToken of "" disables the session and sends nothing. userId and applicationName
        // are not checked.
        if (accountToken == null || partnerToken == null || accountToken.isEmpty() || partnerToken.isEmpty()) {
            theSession.ChangeState(new SessionState_Disabled());
            return;
        }
        // In the non-greedy path nothing is sent here; Init1 receives the credentials bundled in
        // SessionAppInfo together with the listener list.
        if (!greedy) {
            theSession.ChangeState(new SessionState_Init1(greedy, new SessionAppInfo(userId, accountToken, partnerToken, applicationName), listeners));
        } else {
            // open the session
            theSession.sendOpenSession(userId, accountToken, partnerToken, applicationName, greedy);
            // A new counter starting at 0 and a new RequestIdWindow are created on each greedy
            // open, so request ids begin again from 0 for every session opened this way.
            AtomicInteger nextRequestId = new AtomicInteger(0);
            // send kpi messages
            theSession.sendSessionKpiData();
            // Runs only after the open request and the KPI data have been sent.
            Logger.sendFirstLogMessage();
                    
            // The state change happens last, after all sends, with the same app info that was used
            // for the open request.
            theSession.ChangeState(new SessionState_VuiForm_Invalid(greedy, true, new SessionAppInfo(userId, accountToken, partnerToken, applicationName),
                    nextRequestId, new RequestIdWindow(), listeners));
        }
    }

    @Override
    public void close(SessionImplementation theSession) {
        // Closing an already closed session only logs and keeps this state.
        Logger.i("SessionState", "close() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "close", 24);
    }

    @Override
    public void startRecording(SessionImplementation theSession) {
        Logger.i("SessionState", "startRecording() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "startRecording", 28);
        // The exception goes to the caller of the session; the state does not change.
        throw new IllegalStateException("Attempted to start recording in a closed session.");
    }

    @Override
    public void toggleRecording(SessionImplementation theSession) {
        Logger.i("SessionState", "toggleRecording() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "toggleRecording", 32);
        // Delegates to startRecording, so a toggle also throws IllegalStateException and produces
        // a second log entry.
        startRecording(theSession);
    }

    @Override
    public void stopRecording(SessionImplementation theSession) {
        Logger.i("SessionState", "stopRecording() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "stopRecording", 37);
        // Throws for the same reason as startRecording.
        throw new IllegalStateException("Attempted to stop recording in a closed session.");
    }

    @Override
    public void vuiControllerHidden(SessionImplementation theSession) {
        Logger.i("SessionState", "vuiControllerHidden() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "vuiControllerHidden", 37);
    }

    @Override
    public void setServerURL(SessionImplementation theSession, String url) {
        Logger.i("SessionState", "setServerURL() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "setServerURL", 37);
        // greedy is replaced by the value storeConnectionURI returns, which changes the path the
        // next open() takes and the flag handed to Init2.
        greedy = theSession.storeConnectionURI(url); // recalculate the greedy state
    }

    @Override
    public void setOnlineHelpURL(SessionImplementation theSession, String url) {
        Logger.i("SessionState", "setOnlineHelpURL() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "setOnlineHelpURL", 37);
        // The help URL is stored and the state stays CLOSED.
        theSession.storeHelpURI(url);
    }

    @Override
    public void initVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, String vuiFormXML) {
        Logger.i("SessionState", "initVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "initVuiForm", 41);
        // -1 takes the place of forceFormId; switchToVuiForm below passes the caller's value
        // instead. The session enters Init2 without having been opened.
        theSession.ChangeState(new SessionState_Init2(greedy, new SessionVuiFormInfo(listener, vuiFormXML, -1), listeners));
    }
    
    @Override
    public void switchToVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, int forceFormId, String vuiFormXML) {
        Logger.i("SessionState", "switchToVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "switchToVuiForm", 41);
        // Same transition as initVuiForm, but the caller's forceFormId is kept.
        theSession.ChangeState(new SessionState_Init2(greedy, new SessionVuiFormInfo(listener, vuiFormXML, forceFormId), listeners));
    }

    @Override
    public void initVuiForm(SessionImplementation theSession, VuiControllerImplementation listener) {
        Logger.i("SessionState", "initVuiForm[empty]() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "initVuiForm", 41);
        // nothing to do in this state
    }

    @Override
    public void updateVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, String vuiFormXML) {
        Logger.i("SessionState", "updateVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "updateVuiForm", 41);
        // nothing to do in this state
    }

    @Override
    public void closeVuiForm(SessionImplementation theSession) {
        Logger.i("SessionState", "closeVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "closeVuiForm", 46);
        // nothing to do in this state
    }

    @Override
    public void flushAudio(SessionImplementation theSession) {
        Logger.i("SessionState", "flushAudio() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "flushAudio", 50);
    }
    
    @Override
    public void abortProcessing(SessionImplementation theSession) {
        Logger.i("SessionState", "abortProcessing() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "abortProcessing", 54);
    }
    
    @Override
    public void scratchThat(SessionImplementation theSession) {
        Logger.i("SessionState", "scratchThat() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "scratchThat", 58);
    }
    
    @Override
    public boolean log(SessionImplementation theSession, ConcurrentLinkedQueue<String> data) {
        return false; // nothing to do here
    }
    
    @Override
    public int getNextRequestIdForAudio(SessionImplementation theSession) {
        Logger.i("SessionState", "getNextRequestId() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "getNextRequestIdForAudio", 66);
        // While closed there is no request counter, so -1 is returned in place of a request id.
        return -1;
    }

    @Override
    public void setFocus(SessionImplementation theSession, String uuid) {
        Logger.i("SessionState", "setFocus() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "setFocus", 71);
    }

    @Override
    public void silence(SessionImplementation theSession) {
        Logger.i("SessionState", "silence() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "silence", 75);
    }

    @Override
    public void volume(SessionImplementation theSession, int value, AudioQuality quality) {
        Logger.i("SessionState", "volume() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "volume", 79);
    }

    @Override
    public void idle(SessionImplementation theSession) {
        Logger.i("SessionState", "idle() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "idle", 79);
    }
    
    /**
     * Only the three error types are handled; any other EventType is logged and ignored. Each cast
     * assumes the event's class matches its EventType, and a mismatch would throw
     * ClassCastException.
     */
    public void handleEvent(SessionImplementation theSession, SpeechEvent ev) {
        Logger.i("SessionState", ev.toString() + " (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "handleEvent", 83);
        switch (ev.EventType) {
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

    private void handleSpeechErrorEvent(SessionImplementation theSession, ErrorEvent ev) {
        // Every ErrorEvent value reaches default, so server error events do not affect a closed
        // session.
        switch (ev.Value) {
            default:
                break;
        }
    }

    private void handleWebServiceErrorResponseEvent(SessionImplementation theSession, WebServiceErrorResponseEvent ev) {
        switch (ev.Value) {
            // Only VERSION_NOT_SUPPORTED disables the session; all other web service error values
            // leave it closed.
            case VERSION_NOT_SUPPORTED:
                theSession.ChangeState(new SessionState_Disabled());
                break;
            default:
                break;
        }
    }
    
    private void handleClientErrorEvent(SessionImplementation theSession, ClientErrorEvent ev) {
        // Every client error value is ignored in this state.
        switch (ev.Value) {
            default:
                break;
        }
    }

    @Override
    public void showView(SessionImplementation theSession, String viewName) {
        // Neither showing nor hiding a view does anything besides logging while closed.
        Logger.i("SessionState", "showView() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "showView", 79);
    }

    @Override
    public void hideView(SessionImplementation theSession) {
        Logger.i("SessionState", "hideView() (tid=" + Thread.currentThread().getId() + ") @ " + toString(),
                getClass().getSimpleName(), "hideView", 79);
    }

}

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
 * This implements the second Initialization state in the Session state-machine.
 */
public class SessionState_Init2 implements SessionState {
    /**
     * Not final. setServerURL can change it before open(), and the current value is passed to
     * every state created from here.
     */
    private boolean greedy;
    private SessionVuiFormInfo vuiFormInfo;
    /**
     * The same list object is passed on to Ready or NotRecording, so registrations made in this
     * state stay in effect after the transition.
     */
    private ArrayList<SessionEventListener> listeners;

    /**
     * returns the name of this state
     */
    @Override public String toString() {
        // This name appears in every log line written by this state.
        return "INIT2";
    }

    /**
     * Constructor for class
     *
     * @param greedy (boolean) - greedy session setup
     * @param vuiFormInfo (SessionVuiFormInfo) - SessionVuiFormInfo instance
     * @param listeners (ArrayList<SessionEventListener>) - ArrayList of SessionEventListener
     */
    public SessionState_Init2(boolean greedy, SessionVuiFormInfo vuiFormInfo, ArrayList<SessionEventListener> listeners) {
        this.greedy = greedy;
        this.vuiFormInfo = vuiFormInfo;
        this.listeners = listeners;
    }

    public void addSessionEventListener(SessionEventListener listener) {
        Logger.i("SessionState",
                "addSessionEventListener() (tid=" + Thread.currentThread().getId() + ") @" + this.toString(), this.getClass().getSimpleName(),
                "addSessionEventListener", 18);
        // Null listeners are dropped. Duplicates are not checked, so adding the same listener
        // twice registers it twice.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeSessionEventListener(SessionEventListener listener) {
        Logger.i("SessionState",
                "removeSessionEventListener() (tid=" + Thread.currentThread().getId() + ") @" + this.toString(), this.getClass().getSimpleName(),
                "removeSessionEventListener", 18);
        // ArrayList.remove(Object) removes only the first matching entry, so a listener added
        // twice needs two removals.
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * This method completes the Session initialization process by leveraging the information provided in prior steps.
     * <p/>
     * In non-greedy mode the Session transitions into the Ready state. In greedy mode the initialization sequence is sent to the server
     * on the UI thread and the Session transitions into the NotRecording state.
     *
     * @param theSession       The <i>SessionImplementation</i> instance making this call.
     * @param userId           <i>[String]</i> Identifier for this user
     * @param accountToken     <i>[String]</i> Account token value
     * @param partnerToken     <i>[String]</i> Partner token value
     * @param applicationName  <i>[String]</i> Application name
     */
    public void open(final SessionImplementation theSession, final String userId, final String accountToken, final String partnerToken,
            final String applicationName) {
        Logger.i("SessionState",
                "open() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "open", 26);

        if (!greedy) {

            // Non-greedy: nothing is sent to the server here. Ready gets a fresh, empty
            // RequestIdWindow and no request counter.
            theSession.ChangeState(
                    new SessionState_Ready(greedy, new SessionAppInfo(userId, accountToken, partnerToken, applicationName), vuiFormInfo,
                            new RequestIdWindow(), listeners));
        } else {

            // Inside the anonymous Runnable, "this" is the Runnable, so the state is captured in a
            // local for the callback.
            final SessionState_Init2 theState = this;

            // The greedy path only posts work to the UI thread, so open() returns before anything
            // is sent and before the state changes. Calls arriving in between still land on this
            // state. greedyOpen reads vuiFormInfo when it runs, not when open() was called, so a
            // form swap in that gap is what gets sent. The listener must be non-null here.
            vuiFormInfo.listener.runOnUiThread(new Runnable() {
                @Override public void run() {

                    theState.greedyOpen(theSession, userId, accountToken, partnerToken, applicationName);
                }
            });
        }
    }

    /**
     * Sends the session setup in a fixed order: open_session, then init_vui_form, start dictation
     * and set focus. Request ids come from a fresh counter: init_vui_form gets 0, start dictation
     * 1 and set focus 2. The counter, now at 3, is handed to NotRecording, so ids there continue
     * from 3.
     */
    private void greedyOpen(SessionImplementation theSession, String userId, String accountToken, String partnerToken,
            String applicationName) {
        //Send the open_session command
        theSession.sendOpenSession(userId, accountToken, partnerToken, applicationName, greedy);

        //Hide the WCIS, if visible
        vuiFormInfo.listener.hideWCIS();

        //Establish the requestID counter
        AtomicInteger nextRequestId = new AtomicInteger(0);

        //Send data to be logged for this session
        theSession.sendSessionKpiData();

        //Send the first-log message to the server
        Logger.sendFirstLogMessage();

        //Clear the listener history
        vuiFormInfo.listener.clearHistory();

        //Send the init_vui_form command
        int requestId = nextRequestId.getAndIncrement();
        theSession.sendInitVuiForm(vuiFormInfo.vuiFormXML, requestId);

        //Track the init_vui_form request in a new request window
        RequestIdWindow requestIdWindow = new RequestIdWindow();
        // Only the init_vui_form id (0) and the set-focus id (2) are recorded in the window. The
        // start-dictation id (1) is consumed but not tracked here.
        requestIdWindow.initVuiForm(requestId);

        //Send the initial sre_start_dictation command
        theSession.sendStartDictation(nextRequestId.getAndIncrement());

        //Send the setVuiFocus command
        int requestIdOfLastSetFocus = nextRequestId.getAndIncrement();
        theSession.sendSetFocus(requestIdOfLastSetFocus, vuiFormInfo.listener.getVuiFocusedView());
        // The set-focus id is recorded after the command is sent. The window and counter built
        // here replace the ones Ready would start with on the non-greedy path.
        requestIdWindow.setFocus(requestIdOfLastSetFocus);

        //Move to the NotRecording state
        theSession.ChangeState(
                new SessionState_NotRecording(greedy, true, new SessionAppInfo(userId, accountToken, partnerToken, applicationName), vuiFormInfo,
                        nextRequestId, requestIdWindow, listeners, false));

    }

    /**
     * Request to close the session; ignored in this state.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     */
    public void close(SessionImplementation theSession) {
        Logger.i("SessionState",
                "close() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "close", 31);
    }

    /**
     * Request to start audio recording; ignored in this state.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     */
    public void startRecording(SessionImplementation theSession) {
        Logger.i("SessionState",
                "startRecording() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "startRecording",
                35);
    }

    /**
     * Request to toggle audio recording; ignored in this state.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     */
    public void toggleRecording(SessionImplementation theSession) {
        Logger.i("SessionState",
                "toggleRecording() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "toggleRecording",
                39);
    }

    /**
     * Request to stop audio recording; ignored in this state.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     */
    public void stopRecording(SessionImplementation theSession) {
        Logger.i("SessionState",
                "stopRecording() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "stopRecording",
                44);
    }

    /**
     * This method is to help notify the session that the VUI has been hidden.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     */
    public void vuiControllerHidden(SessionImplementation theSession) {
        Logger.i("SessionState",
                "vuiControllerHidden() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(),
                "vuiControllerHidden", 37);
        //Do nothing in this state
    }

    /**
     * Adjusts where the Session instance is pointing
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     * @param url (String)
     */
    public void setServerURL(SessionImplementation theSession, String url) {
        Logger.i("SessionState",
                "setServerURL() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "setServerURL", 37);
        // greedy is overwritten with whatever storeConnectionURI returns. A server URL set while
        // in this state therefore decides which branch open() takes.
        greedy = theSession.storeConnectionURI(url);
    }

    /**
     * Adjusts the online help URL that the session instance uses
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     * @param url (String)
     */
    public void setOnlineHelpURL(SessionImplementation theSession, String url) {
        Logger.i("SessionState",
                "setOnlineHelpURL() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(),
                "setOnlineHelpURL", 37);
        theSession.storeHelpURI(url);
    }

    /**
     * Stores the VuiController and the VuiForm XML to be sent when the session is opened.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     * @param listener   The VuiController owning the VuiForm.
     * @param vuiFormXML The string representation of the XML describing the VUI fields and Resources to be initialized for the session.
     */
    public void initVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, String vuiFormXML) {
        Logger.i("SessionState",
                "initVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "initVuiForm",
                48);
        // Builds a new SessionVuiFormInfo that keeps the current form id, so vuiFormInfo must
        // already be non-null. The previous instance itself is left unchanged.
        vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, vuiFormInfo.id);
    }

    /**
     * Stores the VuiController without changing the VuiForm XML.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     * @param listener   The VuiController owning the VuiForm.
     */
    public void initVuiForm(SessionImplementation theSession, VuiControllerImplementation listener) {
        Logger.i("SessionState",
                "initVuiForm[empty]() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(),
                "initVuiForm", 41);
        // Unlike the other form setters, this mutates the existing SessionVuiFormInfo in place.
        // Any other holder of the same instance sees the new listener too.
        vuiFormInfo.listener = listener;
    }

    /**
     * Call this method when the application's XML that defines the fields or resources in its UI has changed.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     * @param listener   The VuiController owning the VuiForm.
     * @param vuiFormXML The string representation of the XML describing the VUI fields and Resources to be initialized for the session.
     */
    public void updateVuiForm(SessionImplementation theSession, VuiControllerImplementation listener, String vuiFormXML) {
        Logger.i("SessionState",
                "updateVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "updateVuiForm",
                41);
        // Same replacement as initVuiForm: new XML and listener, with the existing form id kept.
        vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, vuiFormInfo.id);
    }

    /**
     * This method signals to the session that the top-level view in the app has been switched to another view
     *
     * @param sessionImplementation The <i>SessionImplementation</i> instance making this call.
     * @param listener              The VuiController owning the VuiForm.
     * @param id                    Identifier of the VuiForm.
     * @param vuiFormXML            The string representation of the XML describing the VuiForm.
     */
    public void switchToVuiForm(SessionImplementation sessionImplementation, VuiControllerImplementation listener, int id,
            String vuiFormXML) {
        Logger.i("SessionState",
                "switchToVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(),
                "switchToVuiForm", 41);
        // Unlike initVuiForm and updateVuiForm, the form id comes from the caller rather than
        // being kept.
        vuiFormInfo = new SessionVuiFormInfo(listener, vuiFormXML, id);
    }

    /**
     * This method is to notify the session that the last VuiController for this session was hidden.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     */
    public void closeVuiForm(SessionImplementation theSession) {
        Logger.i("SessionState",
                "closeVuiForm() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "closeVuiForm",
                53);
        // Hiding the last VuiController ends initialization directly; no server command is sent
        // first. The current greedy flag is carried into Closed.
        theSession.ChangeState(new SessionState_Closed(greedy));
    }

    /**
     * Request to flush pending audio data; ignored in this state.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     */
    public void flushAudio(SessionImplementation theSession) {
        Logger.i("SessionState",
                "flushAudio() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "flushAudio",
                58);
    }

    /**
     * Request to abort processing; ignored in this state.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     */
    public void abortProcessing(SessionImplementation theSession) {
        Logger.i("SessionState",
                "abortProcessing() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(),
                "abortProcessing", 62);
    }

    /**
     * Request to erase the most recent dictation result; ignored in this state.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     */
    public void scratchThat(SessionImplementation theSession) {
        Logger.i("SessionState",
                "scratchThat() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "scratchThat",
                66);
    }

    /**
     * Nothing is logged in this state. The queue is left untouched and false is returned.
     */
    public boolean log(SessionImplementation theSession, ConcurrentLinkedQueue<String> data) {
        return false;
    }

    public int getNextRequestIdForAudio(SessionImplementation theSession) {
        Logger.i("SessionState",
                "getNextRequestId() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(),
                "getNextRequestIdForAudio", 74);
        // There is no request counter in this state; it is created only in greedyOpen. So -1 is
        // returned instead of an id.
        return -1;
    }

    /**
     * Request to move the focus within the VUI; ignored in this state.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     * @param uuid       (String) identifier of the view to focus
     */
    public void setFocus(SessionImplementation theSession, String uuid) {
        Logger.i("SessionState",
                "setFocus() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "setFocus", 79);
    }

    /**
     * Notification of silence; ignored in this state.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     */
    public void silence(SessionImplementation theSession) {
        Logger.i("SessionState",
                "silence() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "silence", 83);
    }

    /**
     * Notification of a volume change; ignored in this state.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     * @param level      <i>[int]</i> - current volume level
     * @param quality    <i>[AudioQuality]</i> - current audio quality
     */
    public void volume(SessionImplementation theSession, int level, AudioQuality quality) {
        Logger.i("SessionState",
                "volume() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "volume", 87);
    }

    /**
     * Notification of inactivity; ignored in this state.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     */
    public void idle(SessionImplementation theSession) {
        Logger.i("SessionState",
                "idle() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "idle", 79);
    }

    /* ===========================================================================
     * ===========================================================================
     * EVENTS
     * ===========================================================================
     * ===========================================================================
     */

    public void handleEvent(SessionImplementation theSession, SpeechEvent ev) {
        Logger.i("SessionState",
                ev.toString() + " (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "handleEvent",
                91);

        // Only the three error types are acted on; every other event is dropped. Each cast relies
        // on EventType matching the event's concrete class, so a mismatch throws
        // ClassCastException.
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
            default:
                break;
        }
    }

    /**
     * No ErrorEvent value is handled here, so every speech error is ignored in this state.
     */
    private void handleSpeechErrorEvent(SessionImplementation theSession, ErrorEvent ev) {
        switch (ev.Value) {
            default:
                return;
        }
    }

    private void handleWebServiceErrorResponseEvent(SessionImplementation theSession, WebServiceErrorResponseEvent ev) {
        switch (ev.Value) {
            // An unsupported version is the only web-service error that leaves this state, and the
            // session moves to Disabled. All other values fall through and are ignored.
            case VERSION_NOT_SUPPORTED:
                theSession.ChangeState(new SessionState_Disabled());
                break;
            default:
                break;
        }
    }

    /**
     * No ClientErrorEvent value is handled here, so every client error is ignored in this state.
     */
    private void handleClientErrorEvent(SessionImplementation theSession, ClientErrorEvent ev) {
        switch (ev.Value) {
            default:
                return;
        }
    }

    /**
     * Request to show a view; ignored in this state.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     * @param viewName   (String) - name of the view to show
     */
    public void showView(SessionImplementation theSession, String viewName) {
        Logger.i("SessionState",
                "showView() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "showView", 79);
    }

    /**
     * Request to hide the current view; ignored in this state.
     *
     * @param theSession The <i>SessionImplementation</i> instance making this call.
     */
    public void hideView(SessionImplementation theSession) {
        Logger.i("SessionState",
                "hideView() (tid=" + Thread.currentThread().getId() + ") @ " + this.toString(), this.getClass().getSimpleName(), "hideView", 79);
    }
}

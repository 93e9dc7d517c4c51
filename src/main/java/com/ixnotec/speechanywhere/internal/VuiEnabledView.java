package com.ixnotec.speechanywhere.internal;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;

import com.ixnotec.speechanywhere.internal.events.local.ScratchThatEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceAbortEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceBeginEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceEndEvent;
import com.ixnotec.speechanywhere.internal.events.server.ReplaceTextEvent;
import com.ixnotec.speechanywhere.internal.events.server.SelectTextEvent;
import com.ixnotec.speechanywhere.internal.events.server.UtteranceProcessedEvent;

/**
 * Abstract handler class extended for each VUI-GUI elements. It provides a common functionality to the derived classes via services of UtteranceHandler.
 * Subclasses include VuiEnabledEditText.
 */
public abstract class VuiEnabledView implements Parcelable {
    /**
     * Shared by all instances; every construction from a View takes the next value. Instances
     * restored from a Parcel keep their stored uuid and do not advance it.
     */
    static protected int current_uuid = 0;

    // Members marked saved/restored are written to and read from Parcels by the subclasses

    protected View view; // runtime only
    protected int id; // saved/restored, runtime value set here, but overridden by stored value

    protected String uuid; // saved/restored, runtime value set here, but overridden by stored value
    protected int viewId;  // saved/restored (= View.getId())
    protected String conceptName; // saved/restored
    protected boolean enabled;    // saved/restored (synchronized)
    protected String pendingConceptName; // saved/restored
    protected boolean pendingEnabled;   // saved/restored (set individually, before synchronization)
    protected boolean alreadySynchronized; // saved/restored

    protected boolean indicatorSuppressed; // saved/restored
    protected View lastViewForWhichIndicatorWasSet; // not saved/restored; runtime only

    protected UtteranceHandler utteranceHandler; // saved/restored

    /**
     * Return the id of this elem when the field is enabled, else return -1.
     *
     * @return the id
     */
    public int getId() {
        // Disabled elements report -1 whatever their stored id.
        return this.enabled ? this.id : -1;
    }

    /**
     * Sets the id of the view. Used internally only.
     *
     * @param id that that should be used for the view
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the views uuid
     *
     * @return the uuid
     */
    public String getUuid() {
        return this.uuid;
    }

    /**
     * Determine whether the view is to invoke speech recognition.
     *
     * @return true if should invoke speech recognition
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Explicitly override enablement for this view.
     * The new value takes effect on the next synchronize().
     */
    public void setEnabled(boolean enabled) {
        // Only pendingEnabled changes; isEnabled() keeps the old value until synchronize().
        this.pendingEnabled = enabled;
    }

    /**
     * Get the concept name of the view
     *
     * @return the concept name
     */
    public String getConceptName() {
        return this.conceptName;
    }

    /**
     * Set the views concept name
     *
     * @param name The name to be used
     */
    public void setConceptName(String name) {
        // getConceptName() keeps returning the old name until synchronize().
        this.pendingConceptName = name;
    }

    /**
     * Determine if the element is synchronized with the server
     *
     * @return true if synchronized. Affects visual clues like the little flame indicator
     */
    public boolean isAlreadySynchronized() {
        return this.alreadySynchronized;
    }

    /**
     * Marks the element as synchronized and completes the settings, as this becomes the run-time effective settings for all of the view's properties, except the ID
     */
    public void synchronize() {
        Logger.i("GUI", "VuiEnabledView.synchronize() before: " + this.toString());
        // alreadySynchronized is set first because the text control's setIndicator returns early
        // until it is true. Pending values become effective here.
        this.alreadySynchronized = true;
        this.enabled = this.pendingEnabled;
        this.conceptName = this.pendingConceptName;
        // A disabled element loses its indicator. An enabled one shows the waiting or idle
        // indicator.
        if (!this.enabled)
            this.removeIndicator();
        else
            this.setIndicator(this.isWaitingForResult());
        Logger.i("GUI", "VuiEnabledView.synchronize() after: " + this.toString());
    }

    /**
     * Create VuiEnabledView instances
     *
     * @param v  the view to create the instance for, supported views include
     *           {@link android.widget.EditText}
     * @param id the id assigned to this view
     * @return VuiEnabledView instance
     */
    public static VuiEnabledView create(View v, int id) {
        Logger.t("GUI", "create", "VuiEnabledView", "create", 28);
        // isInstance also matches EditText subclasses; any other view yields null.
        if (EditText.class.isInstance(v)) {
            return new VuiEnabledEditText(v, id);
        }

        return null;
    }

    /**
     * Create VuiEnabledView instance from a Parcel, choosing the subclass by the stored type tag
     *
     * @param source the source parcel
     * @return VuiEnabledView instance
     */
    public static VuiEnabledView create(Parcel source) {
        Logger.t("GUI", "create(Parcel)", "VuiEnabledView", "create", 28);
        // The first int is the type tag; tag 1 means an edit text. An unknown tag returns null and
        // leaves the rest of the record unread.
        int guiType = source.readInt();
        if (guiType == 1)
            return new VuiEnabledEditText(source);

        return null;
    }

    /* Parcelable stuff */


    protected VuiEnabledView() {
        // Required by Parcelable
    }

    /**
     * Constructor to be used on creation
     *
     * @param v  to connect to
     * @param id to id to associate to the current view
     */
    protected VuiEnabledView(View v, int id) {
        this.view = v;
        this.id = id;
        // Post-increment, so the first view gets "android_vuiform_field_0" and the second
        // "android_vuiform_field_1".
        this.uuid = "android_vuiform_field_" + current_uuid++;
        // Captured once at creation; toString reports a mismatch if the view's id changes later.
        this.viewId = v.getId();

        this.conceptName = null;
        this.pendingConceptName = null;
        // Base defaults; a subclass constructor may replace enabled and pendingEnabled right after
        // this.
        this.enabled = true;
        this.pendingEnabled = true;
        this.alreadySynchronized = false;

        this.utteranceHandler = new UtteranceHandler();

        this.indicatorSuppressed = false; // by default, indicators are not suppressed
    }

    /**
     * Determines if this view is a text box
     *
     * @return True if action is available for text boxes
     */
    public abstract boolean isTextBox();

    /**
     * Get the Android view instance for this element, some actions from this class use this view. i.e. to decorate it.
     *
     * @return The view
     */
    public View getView() {
        return this.view;
    }

    /**
     * Used to release any resources held onto the by view if any and allow safe disposal
     */
    public void shutdown() {
        // Removes the indicator so the view is left without the flame drawable.
        this.removeIndicator();
    }

    /**
     * Get the focus for this view
     *
     * @param sendRequest Determines if we send notification to the server of the change
     */
    public void getFocus(boolean sendRequest) {
        // With false, the server is not told of the focus change; only a log line is written.
        if (sendRequest) {
            SessionImplementation.getSessionImplementationInstance().setFocus(this.uuid);
        } else {
            Logger.i("GUI", "NOT sending setFocus() request", this.getClass().getSimpleName(), "setFocus", 54);
        }
    }

    /**
     * Determines if indicators are displayed for Speech, like the flame in the
     * GUI. Setting this will suppress / unsupress any indicators currently on the GUI element.
     *
     * @param suppressed determines if we display/suppress indicators
     */
    public void setIndicatorSuppressed(boolean suppressed) {
        this.indicatorSuppressed = suppressed;
        // The indicator is redrawn at once with the current waiting state, so the new suppression
        // shows without waiting for an event.
        setIndicator(utteranceHandler.isWaitingForResult());
    }

    /**
     * Scratch that (session)
     */
    public void scratchThat() {
        Logger.t("GUI", "scratchThat enter", this.getClass().getSimpleName(), "scratchThat", 67);
        SessionImplementation.getSessionImplementationInstance().scratchThat();
        Logger.t("GUI", "scratchThat exit", this.getClass().getSimpleName(), "scratchThat", 69);
    }

    /**
     * Start speech recording (session)
     */
    public void startRecording() {
        Logger.t("GUI", "startRecording enter", this.getClass().getSimpleName(), "startRecording", 73);
        SessionImplementation.getSessionImplementationInstance().startRecording();
        Logger.t("GUI", "startRecording exit", this.getClass().getSimpleName(), "startRecording", 75);
    }

    /**
     * Stop speech recording (session)
     */
    public void stopRecording() {
        Logger.t("GUI", "stopRecording enter", this.getClass().getSimpleName(), "stopRecording", 79);
        SessionImplementation.getSessionImplementationInstance().stopRecording();
        Logger.t("GUI", "stopRecording exit", this.getClass().getSimpleName(), "stopRecording", 81);
    }

    /**
     * Toggle current speech recording (session)
     */
    public void toggleRecording() {
        Logger.t("GUI", "toggleRecording enter", this.getClass().getSimpleName(), "toggleRecording", 85);
        SessionImplementation.getSessionImplementationInstance().toggleRecording();
        Logger.t("GUI", "toggleRecording exit", this.getClass().getSimpleName(), "toggleRecording", 87);
    }

    /**
     * Handle speech utterance begin events in all VuiEnabled Elements.
     *
     * @param event   The utterance begin event to handle
     * @param inFocus true if this element is in focus, else false
     */
    public void handleSpeechUtteranceBeginEvent(UtteranceBeginEvent event, boolean inFocus) {
        // only the element in focus tracks the utterance
        if (inFocus) {
            // Only the focused element records the utterance, but every element refreshes its
            // indicator.
            utteranceHandler.handleSpeechUtteranceBeginEvent(event);
        }
        setIndicator(utteranceHandler.isWaitingForResult());
    }

    /**
     * Handle a scratch that event. Subclasses override this.
     *
     * @param event The scratch that event
     */
    public void handleScratchThatEvent(ScratchThatEvent event) {
    }

    /**
     * Handle speech utterance end events in all VuiEnabled Elements
     *
     * @param event The utterance end event
     */
    public void handleSpeechUtteranceEndEvent(UtteranceEndEvent event) {
        utteranceHandler.handleSpeechUtteranceEndEvent(event);
        setIndicator(utteranceHandler.isWaitingForResult());
    }

    /**
     * Handle speech utterance processed events in all VuiEnabled Elements
     *
     * @param event the utterance processed event
     */
    public void handleSpeechUtteranceProcessedEvent(UtteranceProcessedEvent event) {
        utteranceHandler.handleSpeechUtteranceProcessedEvent(event);
        setIndicator(utteranceHandler.isWaitingForResult());
    }

    /**
     * Handle speech utterance abort events in all VuiEnabled Elements
     *
     * @param event the utterance abort event
     */
    public void handleSpeechUtteranceAbortEvent(UtteranceAbortEvent event) {
        utteranceHandler.handleSpeechUtteranceAbortEvent(event);
        setIndicator(utteranceHandler.isWaitingForResult());
    }

    /**
     * Clear all tracked utterances and update the indicator
     */
    public void forceAbort() {
        // Dropping all tracked utterances normally turns the indicator off, since nothing is left
        // to wait for.
        utteranceHandler.clear();
        setIndicator(utteranceHandler.isWaitingForResult());
    }

    /**
     * Handle speech replace text events in all VuiEnabled Elements
     *
     * @param event the replace text event
     */
    public abstract void handleSpeechReplaceTextEvent(ReplaceTextEvent event);

    /**
     * Handle speech select event in all VuiEnabled Elements
     *
     * @param event the select text event
     */
    public abstract void handleSelectTextEvent(SelectTextEvent event);

    /**
     * Remove any indicators that may have been on the elements during changes
     */
    abstract protected void removeIndicator();

    /**
     * Set indicator on the current elements to indicate running state, i.e. the little flame that appears next to a field when speech is recognized.
     * Derived classes offer the actual implementation depending on the view type.
     *
     * @param on Explicitly turn on the indicator or not
     */
    abstract protected void setIndicator(boolean on);

    /**
     * Store persistent data on focus change. Derived classes offer the actual implementation depending on the view type.
     */
    abstract public Object focusChange_getPersistentData();

    /**
     * Restore persistent data on focus change. Derived classes offer the actual implementation depending on the view type.
     */
    abstract public void focusChange_restorePersistentData(Object d);

    /**
     * ensure the view's drawing area is visible
     */
    public void scrollHere() {
        Rect rect = new Rect();
        this.view.getDrawingRect(rect);
        this.view.requestRectangleOnScreen(rect);
    }

    /**
     * Determine whether speech recognition run is in process
     *
     * @return true when active
     */
    public boolean isProcessing() {
        return utteranceHandler.isProcessing();
    }

    /**
     * Determine whether speech recognition run is in waiting for result state
     *
     * @return true when waiting
     */
    public boolean isWaitingForResult() {
        return utteranceHandler.isWaitingForResult();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(this.getClass().getSimpleName()).append("(").append(this.hashCode()).append(", id=").append(id).append(", uuid=").append(uuid).append(")").append("->View(").append(this.view.hashCode()).append(", id=").append(this.view.getId()).append(")");
        // The id stored at creation no longer matches the view's current id.
        if (viewId != this.view.getId())
            sb.append("WARNING: View id mismatch this.viewId=" + viewId);
        sb.append(", conceptName=").append(conceptName).append(", pendingConceptName=").append(pendingConceptName).append(", enabled=").append(enabled).append(", pendingEnabled=").append(pendingEnabled).append(", alreadySynchronized=").append(alreadySynchronized);

        return sb.toString();
    }
}

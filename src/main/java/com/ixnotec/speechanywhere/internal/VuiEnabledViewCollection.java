/*
 * Keeps the list of VuiEnabledView wrappers for Android Views, so that speech input has places to
 * go and one of them holds the speech ("vui") focus. update() matches the wrappers against a
 * freshly sorted list of Views: it keeps, drops or creates wrappers, renumbers them and repairs
 * the focus. Speech events reach the wrappers through handleEvent(), and the listener is told when
 * processing starts or finishes, both per View and for the whole collection. Concept names and
 * enabled flags set for Views that have no wrapper yet are held in two maps until the next
 * update(). writeToParcel() and the Parcel constructor save and restore the list, the two tracked
 * wrappers and the focus-change flag.
 */
package com.ixnotec.speechanywhere.internal;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.view.View;

import com.ixnotec.speechanywhere.Session;
import com.ixnotec.speechanywhere.VuiControllerEventListener;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.local.ScratchThatEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceAbortEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceBeginEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceEndEvent;
import com.ixnotec.speechanywhere.internal.events.server.FocusChangedEvent;
import com.ixnotec.speechanywhere.internal.events.server.ReplaceTextEvent;
import com.ixnotec.speechanywhere.internal.events.server.SelectTextEvent;
import com.ixnotec.speechanywhere.internal.events.server.UtteranceProcessedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds the shared state that the speech event handlers, the touch hit tests and update() all read
 * and change.
 */
public class VuiEnabledViewCollection implements VuiEnabledObject, Parcelable {
    /**
     * After update() the order is enabled wrappers first, then by position in the sorted View
     * list, and the ids are 1..n in that order.
     */
    private ArrayList<VuiEnabledView> vuiEnabledViews;
    /**
     * The wrapper with speech focus, or null when there is none. update() keeps it if it survives,
     * or else picks a replacement by its old id.
     */
    private VuiEnabledView vuiFocusedView;
    /**
     * Set only by tap(), which uses it to tell a repeated tap on the same wrapper from a tap on a
     * new one.
     */
    private VuiEnabledView lastTouchedView;
    /**
     * True only while handleSpeechFocusChangedEvent() is calling requestFocus(). setVuiFocus()
     * passes its negation to getFocus(), so a focus change made for a speech focus event is marked
     * apart from one made by the user.
     */
    private boolean requestedFocusChange;
    /**
     * Enabled flags for Views that had no wrapper when enableView() was called. update() applies
     * and clears them, and they are not parceled.
     */
    private HashMap<View, Boolean> savedEnabledProperties;
    /**
     * Concept names for Views that had no wrapper when setConceptName() was called. Like the
     * enabled map, update() applies and clears them, and they are not parceled.
     */
    private HashMap<View, String> savedConceptNameProperties;
    /**
     * May be null. Each notification below checks for null first, and it is not restored from a
     * Parcel.
     */
    private VuiControllerEventListener theVuiControllerEventListener;

    public void setVuiControllerEventListener(VuiControllerEventListener theVuiControllerEventListener) {
        this.theVuiControllerEventListener = theVuiControllerEventListener;
    }

    /**
     * Returns a new list holding only the wrappers that are both synchronized and enabled, in the
     * current list order. Wrappers that fail either test are logged and left out.
     */
    public ArrayList<VuiEnabledView> getSortedVuiEnabledViews() {
        Logger.t("GUI", "getSortedVuiEnabledViews enter", this.getClass().getSimpleName(), "getSortedVuiEnabledViews", 48);
        ArrayList<VuiEnabledView> retval = new ArrayList<VuiEnabledView>();
        if (vuiEnabledViews != null) {
            for (VuiEnabledView vev : vuiEnabledViews) {
                if (vev.isAlreadySynchronized() && vev.isEnabled()) {
                    Logger.t("GUI", "including " + vev.toString(), this.getClass().getSimpleName(), "getSortedVuiEnabledViews", 48);
                    retval.add(vev);
                }
                else {
                    Logger.t("GUI", "ignoring " + vev.toString(), this.getClass().getSimpleName(), "getSortedVuiEnabledViews", 48);
                }

            }
        }
        Logger.t("GUI", "getSortedVuiEnabledViews exit", this.getClass().getSimpleName(), "getSortedVuiEnabledViews", 48);
        return retval;
    }

    /**
     * Returns the uuid of the focused wrapper, or null with a warning when nothing has speech
     * focus.
     */
    public String getVuiFocus() {
        if (vuiFocusedView == null) {
            Logger.w("GUI", "WARNING: no View has vuifocus", this.getClass().getSimpleName(), "getVuiFocus", 0);
            return null;
        }

        return vuiFocusedView.getUuid();
    }

    /**
     * Returns null both when nothing has focus and when the focused wrapper has no View. Only the
     * first case returns early.
     */
    public View getVuiFocusedView() {
        if (vuiFocusedView == null) {
            Logger.w("GUI", "WARNING: no View has vuifocus. Returning null.", this.getClass().getSimpleName(), "getVuiFocusedView", 0);
            return null;
        }

        if (vuiFocusedView.view == null) {
            Logger.w("GUI", "WARNING: vuiFocusedView set, but its view is null. Returning null.", this.getClass().getSimpleName(), "getVuiFocusedView", 0);
        }

        return vuiFocusedView.view;
    }

    /**
     * Brings the wrapper list in line with sortedViews in five steps: match by id, add the Views
     * left over, sort and renumber, repair the focus, then apply the saved properties.
     * syncNewViews marks the new wrappers as synchronized, so getSortedVuiEnabledViews() lists
     * them without waiting for a synchronize().
     */
    public void update(ArrayList<View> sortedViews, boolean syncNewViews) {
        Logger.t("GUI", "update enter", this.getClass().getSimpleName(), "update", 48);
        // Holds the focused wrapper's old 1-based id, taken before the renumbering below, so the
        // focus can fall back to a nearby position. It is -1 when there is no focus.
        int vuiFocusedViewId = ((vuiFocusedView == null) ? -1 : vuiFocusedView.getId());
        ArrayList<View> matchedViews = new ArrayList<View>();

        // The explicit iterator is needed so that unmatched wrappers can be removed while the list
        // is being walked.
        Iterator<VuiEnabledView> vevsIt = vuiEnabledViews.iterator();
        while (vevsIt.hasNext()) {
            VuiEnabledView vev = vevsIt.next();
            Logger.t("GUI", "vev: " + vev.hashCode(), this.getClass().getSimpleName(), "update", 48);
            boolean matched = false;
            for (int i = 0; i < sortedViews.size(); i++) {
                View view = sortedViews.get(i);
                Logger.t("GUI", "View: " + view.hashCode(), this.getClass().getSimpleName(), "update", 48);

                // Matches only on a real View id (not NO_ID). The wrapper's id becomes the View's
                // index, which the sort uses for the time being. If several Views share the id,
                // the last one wins, but all of them count as matched.
                if (vev.viewId != View.NO_ID && vev.viewId == view.getId()) {
                    Logger.t("GUI", "Matched VuiEnabledView " + vev.hashCode() + " to View " + view.hashCode() + ", id set to " + i, this.getClass().getSimpleName(), "update", 48);
                    vev.view = view;
                    vev.setId(i);
                    matched = true;
                    matchedViews.add(view);
                }
            }

            // A wrapper whose View id no longer appears is shut down before it is dropped from the
            // list.
            if (!matched) {
                Logger.t("GUI", "VuiEnabledView " + vev.hashCode() + " not matched to any View, removing.", this.getClass().getSimpleName(), "update", 48);
                vev.shutdown();
                vevsIt.remove();
            }

        }

        // Every View not claimed by an existing wrapper gets a new one, with its index as a
        // temporary id. When create() returns null, the View is skipped.
        for (int i = 0; i < sortedViews.size(); i++) {
            View view = sortedViews.get(i);
            if (!matchedViews.contains(view)) {
                VuiEnabledView vev = VuiEnabledView.create(view, i);
                if (syncNewViews && vev != null) {
                    vev.alreadySynchronized = true;
                }
                if (vev != null) {
                    vuiEnabledViews.add(vev);
                    Logger.t("GUI", "Added new VuiEnabledView " + vev.toString(), this.getClass().getSimpleName(), "update", 48);
                }
            }
        }


        // Enabled views first, then by position
        Collections.sort(this.vuiEnabledViews, new Comparator<VuiEnabledView>() {
            @Override
            public int compare(VuiEnabledView vev1, VuiEnabledView vev2) {
                if (vev1.enabled && !vev2.enabled)
                    return -1;
                if (!vev1.enabled && vev2.enabled)
                    return 1;
                return vev1.getId() - vev2.getId();
            }
        });

        // Renumbers from 1, so the example above ends with A=1, C=2 and B=3.
        for (int i = 0; i < vuiEnabledViews.size(); i++) {
            vuiEnabledViews.get(i).setId(i + 1);
        }

        boolean vuiFocusedViewKept = false;
        for (VuiEnabledView vev : vuiEnabledViews) {
            // Refreshes each wrapper's indicator from whether it is still waiting for a result.
            vev.setIndicator(vev.isWaitingForResult());
            if (vev == vuiFocusedView) {
                vuiFocusedViewKept = true;
            }
            Logger.t("GUI", vev.toString(), this.getClass().getSimpleName(), "update", 48);
        }


        // When the old focused wrapper was removed, the focus moves to the last wrapper whose new
        // id is at most the old id, and to the first wrapper if none is. For example, old id 4
        // with new ids 1..3 picks id 3, and old id -1 picks id 1. An empty list gives null.
        if (!vuiFocusedViewKept) {
            if (vuiEnabledViews.size() != 0) {
                vuiFocusedView = vuiEnabledViews.get(0);
                for (VuiEnabledView vev : vuiEnabledViews) {
                    if (vev.getId() <= vuiFocusedViewId) {
                        vuiFocusedView = vev;
                    }
                    else {
                        break;
                    }
                }
            }
            else {
                vuiFocusedView = null;
            }
        }

        // Applies the pending properties to Views that now have wrappers. setEnabled() here runs
        // after the sort, so the list keeps the order computed above until the next update().
        for (VuiEnabledView vev : vuiEnabledViews) {
            if (savedConceptNameProperties.containsKey(vev.getView())) {
                String name = savedConceptNameProperties.get(vev.getView());
                Logger.t("GUI", "Saved concept name " + name + " found for " + vev.toString(), this.getClass().getSimpleName(), "update", 48);
                vev.setConceptName(name);
            }

            if (savedEnabledProperties.containsKey(vev.getView())) {
                boolean enabled = savedEnabledProperties.get(vev.getView());
                Logger.t("GUI", "Saved enabled property " + enabled + " found for " + vev.toString(), this.getClass().getSimpleName(), "update", 48);
                vev.setEnabled(enabled);
            }
        }

        // Both maps are cleared even when a View still has no wrapper, so a pending value lasts
        // for only one update().
        savedConceptNameProperties.clear();
        savedEnabledProperties.clear();

        Logger.t("GUI", "update exit", this.getClass().getSimpleName(), "update", 83);
    }


    /**
     * Walks the text box wrappers only and pairs each uuid with its state. A null state is left
     * out, so an empty list means no text box reported a change.
     */
    public ArrayList<Pair<String, TextBoxState>> getCurrentTextBoxStatesIfDifferent() {
        ArrayList<Pair<String, TextBoxState>> retval = new ArrayList<Pair<String, TextBoxState>>();
        for (int i = 0; i < vuiEnabledViews.size(); i++) {
            VuiEnabledView vev = vuiEnabledViews.get(i);
            if (vev.isTextBox()) {
                TextBoxState state = ((VuiEnabledEditText)vev).getCurrentStateIfDifferent();
                if (state != null) {
                    retval.add(new Pair<String, TextBoxState>(vev.getUuid(), state));
                }
            }
        }
        return retval;
    }

    /**
     * Clears the history of every text box wrapper. Other wrappers are untouched.
     */
    public void clearTextBoxHistory() {
        for (int i = 0; i < vuiEnabledViews.size(); i++) {
            VuiEnabledView vev = vuiEnabledViews.get(i);
            if (vev.isTextBox()) {
                ((VuiEnabledEditText)vev).clearHistory();
            }
        }
    }


    /**
     * Each case casts to the class that matches EventType. Event types not listed here are
     * ignored.
     */
    public void handleEvent(SpeechEvent ev) {
        switch (ev.EventType) {
            case ScratchThat:
                handleScratchThatEvent((ScratchThatEvent)ev);
                break;

            case UtteranceBegin:
                handleSpeechUtteranceBeginEvent((UtteranceBeginEvent)ev);
                break;

            case UtteranceEnd:
                handleSpeechUtteranceEndEvent((UtteranceEndEvent) ev);
                break;

            case UtteranceAbort:
                handleSpeechUtteranceAbortEvent((UtteranceAbortEvent) ev);
                break;

            case FocusChanged:
                handleSpeechFocusChangedEvent((FocusChangedEvent) ev);
                break;

            case ReplaceText:
                handleSpeechReplaceTextEvent((ReplaceTextEvent) ev);
                break;

            case SelectText:
                handleSelectTextEvent((SelectTextEvent)ev);
                break;

            case UtteranceProcessed:
                handleSpeechUtteranceProcessedEvent((UtteranceProcessedEvent) ev);
                break;
        }
    }



    /**
     * Every wrapper gets the event, and each one decides whether it applies.
     */
    private void handleScratchThatEvent(ScratchThatEvent ev) {
        Logger.t("GUI", "handleScratchThatEvent enter", this.getClass().getSimpleName(), "handleScratchThatEvent", 178);
        for (VuiEnabledView vev : vuiEnabledViews) {
            vev.handleScratchThatEvent(ev);
        }
        Logger.t("GUI", "handleScratchThatEvent exit", this.getClass().getSimpleName(), "handleScratchThatEvent", 184);
    }

    /**
     * Only the focused wrapper gets true. The listener hears of each View that moves from idle to
     * processing, then hears once if the collection as a whole moves from idle to processing.
     */
    private void handleSpeechUtteranceBeginEvent(UtteranceBeginEvent ev) {
        Logger.t("GUI", "handleSpeechUtteranceBeginEvent enter", this.getClass().getSimpleName(), "handleSpeechUtteranceBeginEvent", 178);
        boolean oldProcessingGlobal = isProcessing();
        for (VuiEnabledView vev : vuiEnabledViews) {
            boolean oldProcessingLocal = vev.isProcessing();
            if (vuiFocusedView == vev) {
                vev.handleSpeechUtteranceBeginEvent(ev, true);
            }
            else {
                vev.handleSpeechUtteranceBeginEvent(ev, false);
            }

            if (theVuiControllerEventListener != null && !oldProcessingLocal && vev.isProcessing()) {
                theVuiControllerEventListener.onProcessingStarted(vev.view);
            }
        }

        if (theVuiControllerEventListener != null && !oldProcessingGlobal && isProcessing()) {
            theVuiControllerEventListener.onProcessingStarted();
        }

        Logger.t("GUI", "handleSpeechUtteranceBeginEvent exit", this.getClass().getSimpleName(), "handleSpeechUtteranceBeginEvent", 184);
    }

    /**
     * Passes the event to all wrappers. No listener notification is made here.
     */
    private void handleSpeechUtteranceEndEvent(UtteranceEndEvent ev) {
        Logger.t("GUI", "handleSpeechUtteranceEndEvent enter", this.getClass().getSimpleName(), "handleSpeechUtteranceEndEvent", 188);
        for (VuiEnabledView vev : vuiEnabledViews) {
            vev.handleSpeechUtteranceEndEvent(ev);
        }
        Logger.t("GUI", "handleSpeechUtteranceEndEvent exit", this.getClass().getSimpleName(), "handleSpeechUtteranceEndEvent", 191);
    }

    /**
     * Mirrors the begin handler: per-View finish calls for each wrapper that moves from processing
     * to idle, then one global call if nothing is processing any more.
     */
    private void handleSpeechUtteranceProcessedEvent(UtteranceProcessedEvent ev) {
        boolean oldProcessingGlobal = isProcessing();
        Logger.t("GUI", "handleSpeechUtteranceProcessedEvent enter", this.getClass().getSimpleName(), "handleSpeechUtteranceProcessedEvent", 195);
        for (VuiEnabledView vev : vuiEnabledViews) {
            boolean oldProcessingLocal = vev.isProcessing();
            vev.handleSpeechUtteranceProcessedEvent(ev);
            if (theVuiControllerEventListener != null && oldProcessingLocal && !vev.isProcessing()) {
                theVuiControllerEventListener.onProcessingFinished(vev.view);
            }
        }
        if (theVuiControllerEventListener != null && oldProcessingGlobal && !isProcessing()) {
            theVuiControllerEventListener.onProcessingFinished();
        }
        Logger.t("GUI", "handleSpeechUtteranceProcessedEvent exit", this.getClass().getSimpleName(), "handleSpeechUtteranceProcessedEvent", 200);

    }

    /**
     * Same finish logic as for a processed utterance, run when the utterance is aborted.
     */
    private void handleSpeechUtteranceAbortEvent(UtteranceAbortEvent ev) {
        boolean oldProcessingGlobal = isProcessing();
        Logger.t("GUI", "handleSpeechUtteranceAbortEvent enter", this.getClass().getSimpleName(), "handleSpeechUtteranceAbortEvent", 205);
        for (VuiEnabledView vev : vuiEnabledViews) {
            boolean oldProcessingLocal = vev.isProcessing();
            vev.handleSpeechUtteranceAbortEvent(ev);
            if (theVuiControllerEventListener != null && oldProcessingLocal && !vev.isProcessing()) {
                theVuiControllerEventListener.onProcessingFinished(vev.view);
            }
        }
        if (theVuiControllerEventListener != null && oldProcessingGlobal && !isProcessing()) {
            theVuiControllerEventListener.onProcessingFinished();
        }
        Logger.t("GUI", "handleSpeechUtteranceAbortEvent exit", this.getClass().getSimpleName(), "handleSpeechUtteranceAbortEvent", 210);
    }

    /**
     * Moves the speech focus to the wrapper whose uuid equals the event's DataKey. If no uuid
     * matches, nothing changes.
     */
    private void handleSpeechFocusChangedEvent(FocusChangedEvent ev) {
        Logger.t("GUI", "handleSpeechFocusChangedEvent enter", this.getClass().getSimpleName(), "handleSpeechFocusChangedEvent", 214);

        String uuid = ev.DataKey;

        for (VuiEnabledView vev: vuiEnabledViews) {
            if (vev.getUuid().equals(uuid)) {
                vuiFocusedView = vev;
                View v = vev.getView();
                // The flag is raised around requestFocus() so that setVuiFocus() can tell this
                // change apart. The wrapper's persistent data is saved before scrolling and
                // focusing and restored afterwards, so that it survives the focus change.
                requestedFocusChange = true;
                Object data = vev.focusChange_getPersistentData();
                vev.scrollHere();
                v.requestFocus();
                vev.focusChange_restorePersistentData(data);
                requestedFocusChange = false;
            }
        }

        Logger.t("GUI", "handleSpeechFocusChangedEvent exit", this.getClass().getSimpleName(), "handleSpeechFocusChangedEvent", 224);
    }

    /**
     * Passes the event to all wrappers. Each one checks whether the replacement is meant for it.
     */
    private void handleSpeechReplaceTextEvent(ReplaceTextEvent ev) {
        Logger.t("GUI", "handleSpeechReplaceTextEvent enter", this.getClass().getSimpleName(), "handleSpeechReplaceTextEvent", 228);

        for (VuiEnabledView vev : vuiEnabledViews) {
            vev.handleSpeechReplaceTextEvent(ev);
        }
        Logger.t("GUI", "handleSpeechReplaceTextEvent exit", this.getClass().getSimpleName(), "handleSpeechReplaceTextEvent", 235);
    }

    /**
     * Only the wrapper whose uuid matches the event's DataKey handles the selection.
     */
    private void handleSelectTextEvent(SelectTextEvent ev) {
        Logger.t("GUI", "handleSelectTextEvent enter", this.getClass().getSimpleName(), "handleSelectTextEvent", 239);

        String uuid = ev.DataKey;
        for (VuiEnabledView v : vuiEnabledViews) {
            if (v.getUuid().equals(uuid)) {
                v.handleSelectTextEvent(ev);
            }
        }
        Logger.t("GUI", "handleSelectTextEvent exit", this.getClass().getSimpleName(), "handleSelectTextEvent", 247);
    }

    /**
     * Acts only when a View gains focus, so losing focus leaves the speech focus where it is. A
     * wrapper that is not speech-enabled never takes focus. With silent set, the wrapper's
     * getFocus() is skipped, but the speech focus still moves.
     */
    public void setVuiFocus(
            View v,
            boolean hasFocus,
            boolean silent
    ) {
        Logger.t("GUI", "setVuiFocus enter", this.getClass().getSimpleName(), "setVuiFocus", 252);
        if (hasFocus) {
            VuiEnabledView vev = findView(v);
            if (vev != null) {
                Logger.t("GUI", "setVuiFocus " + vev.uuid, this.getClass().getSimpleName(), "setVuiFocus", 252);
                if (vev.isEnabled()) {
                    if (!silent) {
                        vev.getFocus(!requestedFocusChange);
                    }
                    vuiFocusedView = vev;
                }
                else {
                    Logger.t("GUI", "setVuiFocus not performed because not speech-enabled: " + vev.uuid, this.getClass().getSimpleName(), "setVuiFocus", 252);
                }
            }
        }
        Logger.t("GUI", "setVuiFocus exit", this.getClass().getSimpleName(), "setVuiFocus", 263);
    }


    /**
     * Returns the wrapper itself, which may be null, unlike the uuid and View getters above.
     */
    public VuiEnabledView getVuiEnabledFocusedView() {
        return vuiFocusedView;
    }


    /**
     * Sends a scratch-that command to the wrapper under the global point (x, y). A point that hits
     * no wrapper does nothing.
     */
    public void scratchThat(int x, int y) {
        Logger.t("GUI", "scratchThat enter", this.getClass().getSimpleName(), "scratchThat", 267);
        VuiEnabledView vev = getView(x, y);
        if (vev != null) {
            vev.scratchThat();
        }
        Logger.t("GUI", "scratchThat exit", this.getClass().getSimpleName(), "scratchThat", 270);
    }

    /**
     * Starts recording on the focused wrapper and also gives its View input focus. With no speech
     * focus, the shared Session records instead.
     */
    public void startRecording() {
        Logger.t("GUI", "scratchThat enter", this.getClass().getSimpleName(), "startRecording", 274);
        if (vuiFocusedView != null) {
            vuiFocusedView.startRecording();
            if (vuiFocusedView.view != null) {
                vuiFocusedView.view.requestFocus();
            }
        }
        else {
            Session.getSharedSession().startRecording();
        }
        Logger.t("GUI", "scratchThat exit", this.getClass().getSimpleName(), "startRecording", 277);
    }

    /**
     * Stops recording on the focused wrapper, or on the shared Session when nothing has speech
     * focus.
     */
    public void stopRecording() {
        Logger.t("GUI", "stopRecording enter", this.getClass().getSimpleName(), "stopRecording", 281);
        if (vuiFocusedView != null) {
            vuiFocusedView.stopRecording();
        }
        else {
            Session.getSharedSession().stopRecording();
        }
        Logger.t("GUI", "stopRecording exit", this.getClass().getSimpleName(), "stopRecording", 284);
    }

    /**
     * Toggles the wrapper under the point. The session is toggled only when there are no wrappers
     * at all, so a miss while wrappers exist does nothing.
     */
    public void toggleRecording(int x, int y) {
        Logger.t("GUI", "toggleRecording enter", this.getClass().getSimpleName(), "toggleRecording", 288);
        VuiEnabledView vev = getView(x, y);
        if (vev != null) {
            vev.toggleRecording();
        }
        else if (vuiEnabledViews.size() == 0) {
            SessionImplementation.getSessionImplementationInstance().toggleRecording();
        }
        Logger.t("GUI", "toggleRecording exit", this.getClass().getSimpleName(), "toggleRecording", 291);
    }

    /**
     * Forces every wrapper to abort, then sends the same per-View and global finish notifications
     * as an aborted utterance.
     */
    public void abortAll() {
        boolean oldProcessingGlobal = isProcessing();
        Logger.t("GUI", "abortAll enter", this.getClass().getSimpleName(), "abortAll", 295);
        for (VuiEnabledView vev : vuiEnabledViews) {
            boolean oldProcessingLocal = vev.isProcessing();
            vev.forceAbort();
            if (theVuiControllerEventListener != null && oldProcessingLocal && !vev.isProcessing()) {
                theVuiControllerEventListener.onProcessingFinished(vev.view);
            }
        }
        if (theVuiControllerEventListener != null && oldProcessingGlobal && !isProcessing()) {
            theVuiControllerEventListener.onProcessingFinished();
        }
        Logger.t("GUI", "abortAll exit", this.getClass().getSimpleName(), "abortAll", 299);
    }

    /**
     * True as soon as any wrapper is waiting for a result. An empty list gives false.
     */
    public boolean isWaitingForResult() {
        for (VuiEnabledView vev : vuiEnabledViews) {
            if (vev.isWaitingForResult()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any wrapper is processing. The event handlers compare this value before and after a
     * change to find global transitions.
     */
    public boolean isProcessing() {
        for (VuiEnabledView vev : vuiEnabledViews) {
            if (vev.isProcessing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the first wrapper whose View is this exact object, by reference, or returns null.
     */
    private VuiEnabledView findView(View v) {
        for (VuiEnabledView vev : vuiEnabledViews) {
            if (vev.getView() == v) {
                return vev;
            }
        }
        return null;
    }

    /**
     * Gives input focus to the View under the point and returns true only if that wrapper is not
     * the one with speech focus. A miss returns false and changes nothing.
     */
    public boolean setFocus(int x, int y) {
        Logger.t("GUI", "(VuiEnabledViewCollection) setFocus", this.getClass().getSimpleName(), "VuiEnabledViewCollection", 345);
        VuiEnabledView vev = getView(x, y);
        if (vev != null) {
            vev.view.requestFocus();
            return (vev != this.vuiFocusedView);
        }
        return false;
    }

    /**
     * Gives input focus back to the View that has speech focus. The focused wrapper's View must
     * not be null here.
     */
    public void restoreFocusFromVuiFocus() {
        if (this.vuiFocusedView != null) {
            Logger.t("GUI", "Reverting to server focus: " + this.vuiFocusedView.uuid);
            this.vuiFocusedView.view.requestFocus();
        }
    }

    /**
     * Hit test in global screen coordinates. Wrappers whose View has no visible area are skipped,
     * and where Views overlap the first wrapper in list order wins.
     */
    public VuiEnabledView getView(int x, int y) {
        for (VuiEnabledView vev : vuiEnabledViews) {
            Rect rect = new Rect();
            if (vev.getView().getGlobalVisibleRect(rect)) {
                if (rect.contains(x, y)) {
                    return vev;
                }
            }
        }
        return null;
    }

    /**
     * Returns true only for a tap on a wrapper other than the last one tapped, and records it. A
     * repeated tap or a miss returns false, and a miss leaves lastTouchedView unchanged.
     */
    public boolean tap(int x, int y) {
        Logger.t("GUI", "(VuiEnabledViewCollection) tap", this.getClass().getSimpleName(), "VuiEnabledViewCollection", 345);
        VuiEnabledView vev = getView(x, y);
        if (vev != null) {
            if (lastTouchedView != null && lastTouchedView == vev) {
                return false;
            }
            else {
                lastTouchedView = vev;
                return true;
            }
        }
        return false;
    }

    /**
     * Starts empty with no focus. The listener stays null until it is set.
     */
    public VuiEnabledViewCollection() {
        this.vuiFocusedView = null;
        this.lastTouchedView = null;
        this.requestedFocusChange = false;
        this.vuiEnabledViews = new ArrayList<VuiEnabledView>();
        this.savedEnabledProperties = new HashMap<View, Boolean>();
        this.savedConceptNameProperties = new HashMap<View, String>();
    }

    /**
     * Reads the values in exactly the order writeToParcel() writes them: count, wrappers, focus
     * index, last-touched index, flag. An index of -1, or one at or past the list size, restores
     * null.
     */
    public VuiEnabledViewCollection(Parcel source) {
        Logger.t("GUI", "(VuiEnabledViewCollection) restoring", this.getClass().getSimpleName(), "VuiEnabledViewCollection", 345);
        int viewnum = source.readInt();
        this.vuiEnabledViews = new ArrayList<VuiEnabledView>();
        for (int i = 0; i < viewnum; i++) {
            this.vuiEnabledViews.add(VuiEnabledView.create(source));
        }

        int vuiFocusedView_int = source.readInt();
        if (vuiFocusedView_int != -1 && vuiFocusedView_int < vuiEnabledViews.size()) {
            this.vuiFocusedView = this.vuiEnabledViews.get(vuiFocusedView_int);
        }
        else {
            this.vuiFocusedView = null;
        }

        int lastTouchedView_int = source.readInt();
        if (lastTouchedView_int != -1 && lastTouchedView_int < vuiEnabledViews.size()) {
            this.lastTouchedView = this.vuiEnabledViews.get(lastTouchedView_int);
        }
        else {
            this.lastTouchedView = null;
        }

        int requestedFocusChange_int = source.readInt();
        if (requestedFocusChange_int == 0) {
            this.requestedFocusChange = false;
        }
        else {
            this.requestedFocusChange = true;
        }

        // The pending maps always start empty after a restore, since they are never written.
        this.savedEnabledProperties = new HashMap<View, Boolean>();
        this.savedConceptNameProperties = new HashMap<View, String>();

        Logger.t("GUI", "(VuiEnabledViewCollection) restored", this.getClass().getSimpleName(), "VuiEnabledViewCollection", 360);
    }

    /**
     * indexOf() gives -1 for a wrapper not in the list, which is the same sentinel the reader
     * treats as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Logger.t("GUI", "(VuiEnabledViewCollection) saving", this.getClass().getSimpleName(), "writeToParcel", 366);
        dest.writeInt(this.vuiEnabledViews.size());
        for (VuiEnabledView vev : this.vuiEnabledViews) {
            vev.writeToParcel(dest, flags);
        }
        int vuiFocusedView_int = -1;
        if (this.vuiFocusedView != null) {
            vuiFocusedView_int = this.vuiEnabledViews.indexOf(this.vuiFocusedView);
        }
        dest.writeInt(vuiFocusedView_int);

        int lastTouchedView_int = -1;
        if (this.lastTouchedView != null) {
            lastTouchedView_int = this.vuiEnabledViews.indexOf(this.lastTouchedView);
        }
        dest.writeInt(lastTouchedView_int);

        if (this.requestedFocusChange) {
            dest.writeInt(1);
        }
        else {
            dest.writeInt(0);
        }

        // The concept name and enabled property maps are not saved

        Logger.t("GUI", "(VuiEnabledViewCollection) saved", this.getClass().getSimpleName(), "writeToParcel", 378);
    }

    /**
     * Rebuilds a collection through the Parcel constructor.
     */
    public static final Parcelable.Creator<VuiEnabledViewCollection> CREATOR = new Creator<VuiEnabledViewCollection>() {
        @Override
        public VuiEnabledViewCollection createFromParcel(Parcel source) {
            return new VuiEnabledViewCollection(source);
        }

        @Override
        public VuiEnabledViewCollection[] newArray(int size) {
            return new VuiEnabledViewCollection[size];
        }
    };

    /**
     * No file descriptors are written, so the value is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * While the bubble is on, only the focused wrapper whose View has input focus has its
     * indicator suppressed. Turning the bubble off clears the suppression on every wrapper.
     */
    public void setFeedbackBubbleOn(boolean on) {
        for (VuiEnabledView vev : this.vuiEnabledViews) {
            if (on && vev == this.vuiFocusedView && vev.view != null && vev.view.hasFocus()) {
                vev.setIndicatorSuppressed(true);
            }
            else {
                vev.setIndicatorSuppressed(false);
            }
        }
    }

    /**
     * Asks every text box wrapper to send its surrounding text again. Other wrappers are skipped.
     */
    public void forceSendTextSurroundings() {
        for (int i = 0; i < vuiEnabledViews.size(); i++) {
            VuiEnabledView vev = vuiEnabledViews.get(i);
            if (vev.isTextBox()) {
                ((VuiEnabledEditText)vev).forceSendTextSurroundings();
            }
        }

    }


    /**
     * Names every wrapper of this View. If there is none, the name is saved for the next update().
     * view must not be null, since its hash is logged first.
     */
    public void setConceptName(View view, String name) {
        Logger.t("GUI", "setConceptName: view=" + view.hashCode() + ", name=" + name, this.getClass().getSimpleName(), "setConceptName", 48);
        boolean found = false;
        for (VuiEnabledView vev : vuiEnabledViews) {
            Logger.w("GUI", "vev: " + vev.toString());
            if (vev.getView() == view) {
                vev.setConceptName(name);
                found = true;
                Logger.i("GUI", "setConceptName: " + vev.toString() + " name set to " + name, this.getClass().getSimpleName(), "setConceptName", 48);
            }

        }

        if (!found) {
            Logger.i("GUI", "setConceptName: saving view=" + view.hashCode() + " name=" + name, this.getClass().getSimpleName(), "setConceptName", 48);
            savedConceptNameProperties.put(view, name);
        }

        Logger.t("GUI", "setConceptName exit", this.getClass().getSimpleName(), "setConceptName", 48);
    }

    /**
     * Sets the flag on every wrapper of this View, or else saves it for the next update(). As in
     * setConceptName(), view must not be null.
     */
    public void enableView(View view, boolean enabled) {
        Logger.t("GUI", "enableView: view=" + view.hashCode() + ", enabled=" + enabled, this.getClass().getSimpleName(), "enableView", 48);
        boolean found = false;
        for (VuiEnabledView vev : vuiEnabledViews) {
            if (vev.getView() == view) {
                vev.setEnabled(enabled);
                found = true;
                Logger.i("GUI", "enableView: " + vev.toString() + " enabled set to " + enabled, this.getClass().getSimpleName(), "enableView", 48);
            }
        }

        if (!found) {
            Logger.i("GUI", "enableView: saving view=" + view.hashCode() + " enabled=" + enabled, this.getClass().getSimpleName(), "enableView", 48);
            savedEnabledProperties.put(view, enabled);
        }

        Logger.t("GUI", "enableView exit", this.getClass().getSimpleName(), "enableView", 48);
    }

    /**
     * Calls synchronize() on every wrapper, in the current list order.
     */
    public void applyChanges() {
        Logger.t("GUI", "applyChanges enter", this.getClass().getSimpleName(), "enableView", 48);
        for (VuiEnabledView vev : vuiEnabledViews) {
            vev.synchronize();
        }
        Logger.t("GUI", "applyChanges exit", this.getClass().getSimpleName(), "enableView", 48);
    }

}

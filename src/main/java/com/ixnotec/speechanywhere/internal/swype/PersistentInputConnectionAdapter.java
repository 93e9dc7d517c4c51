/*
 * Mirrors the text and selection of one Android input field so that speech-driven edits can be
 * applied through an InputConnection and kept when the connection is swapped or the object is
 * parceled. setTarget decides whether a new connection belongs to the same field by comparing its
 * field id and text with a saved snapshot, and then pushes the cached state back into it. The
 * Safe* methods read through the live connection when it yields extracted text and otherwise fall
 * back to the current* cache; save() copies that cache into the saved* snapshot. While the adapter
 * is unpinned, reads return empty or zero and writes do nothing. Speech events are routed by
 * handleEvent to the UtteranceHandler and TextControlHandler, and parcel fields must be read in
 * the same order they are written.
 */
package com.ixnotec.speechanywhere.internal.swype;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.TextBoxState;
import com.ixnotec.speechanywhere.internal.TextControl;
import com.ixnotec.speechanywhere.internal.TextControlHandler;
import com.ixnotec.speechanywhere.internal.UtteranceHandler;
import com.ixnotec.speechanywhere.internal.VuiEnabledObject;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.local.ScratchThatEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceAbortEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceBeginEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceEndEvent;
import com.ixnotec.speechanywhere.internal.events.server.ReplaceTextEvent;
import com.ixnotec.speechanywhere.internal.events.server.SelectTextEvent;
import com.ixnotec.speechanywhere.internal.events.server.UtteranceProcessedEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Acts as the TextControl for its own TextControlHandler and as a parcelable VUI object identified
 * by name.
 */
public class PersistentInputConnectionAdapter implements VuiEnabledObject, TextControl, Parcelable {

    /**
     * Created with this adapter as its control; pinAdapter replaces it with a fresh instance.
     */
    protected TextControlHandler textControlHandler;
    protected UtteranceHandler utteranceHandler;
    private String name;
    private int num;

    /**
     * Null until setTarget accepts a connection, and again after restoring from a parcel.
     */
    private InputConnection ic;
    /**
     * While true, every Safe* accessor and most event entry points return at once without touching
     * the connection or the cache.
     */
    private boolean unpinned;
    /**
     * Taken from EditorInfo.fieldId; 0 stands for an unknown id and never blocks a match in
     * setTarget.
     */
    private int fieldId;

    /**
     * Last known field state, refreshed from the connection when extraction works and updated
     * locally by the Safe* setters otherwise.
     */
    private String currentText;
    private int currentSelectionStart;
    private int currentSelectionLength;

    /**
     * Snapshot written by doSave; setTarget compares a candidate connection's text against
     * savedText to recognise the same field.
     */
    private String savedText;
    private int savedSelectionStart;
    private int savedSelectionLength;
    /**
     * Set whenever ic changes; the first failed extraction afterwards calls doSave so the cached
     * state is snapshotted once.
     */
    private boolean notSaved;

    /**
     * Each log helper prefixes the message with the runtime class name and this adapter's name.
     */
    private void log_t(String message, String method) {
        Logger.t("PersistentInputConnectionAdapter", getClass().getSimpleName() + "[" + name + "]: " + message, getClass().getSimpleName(), method, 0);
    }

    private void log_i(String message, String method) {
        Logger.i("PersistentInputConnectionAdapter", getClass().getSimpleName() + "[" + name + "]: " + message, getClass().getSimpleName(), method, 0);
    }

    private void log_w(String message, String method) {
        Logger.w("PersistentInputConnectionAdapter", getClass().getSimpleName() + "[" + name + "]: " + message, getClass().getSimpleName(), method, 0);
    }

    private void log_e(String message, String method) {
        Logger.e("PersistentInputConnectionAdapter", getClass().getSimpleName() + "[" + name + "]: " + message, getClass().getSimpleName(), method, 0);
    }

    /**
     * Starts unpinned, without a connection, with empty cached and saved text and selection at 0.
     */
    public PersistentInputConnectionAdapter(String name, int num) {
        this.num = num;
        this.name = name;
        ic = null;
        unpinned = true;
        textControlHandler = new TextControlHandler(this);
        utteranceHandler = new UtteranceHandler();

        currentText = "";
        savedText = "";
        currentSelectionStart = 0;
        currentSelectionLength = 0;
    }

    /**
     * Returns true when newTarget is accepted (or cleared) and false when it appears to be a
     * different field. A null target detaches the adapter. With no connection, or while unpinned,
     * any target is taken as is. A pinned adapter accepts another connection only if it matches,
     * then restores its cached text and selection into it.
     */
    public boolean setTarget(EditorInfo attribute, InputConnection newTarget) {
        log_t("setTarget(" + newTarget + "), this.unpinned=" + unpinned, "setTarget");
        if (newTarget == null) {
            ic = null;
            return true;
        }
        else if (ic == null || unpinned) {
            ic = newTarget;
            notSaved = true;
            if (ic == null) {
                log_i("Initial replacement, currentText=" + currentText, "setTarget");
            }
            else {
                log_i("Replaced unpinned adapter, currentText=" + currentText, "setTarget");
            }
            // A missing EditorInfo yields field id 0, which later matches any id.
            int newFieldId = attribute == null ? 0 : attribute.fieldId;;
            fieldId = newFieldId;
            // While unpinned the Safe getters return without reading, so this save only copies the
            // existing cache into the snapshot.
            save();
            return true;
        }
        else if (newTarget == ic) {
            return true;
        }
        else {
            // Reads the candidate directly rather than through ic; if extraction fails actualText
            // stays "" and can only match an empty savedText.
            String actualText = "";
            int newFieldId = attribute == null ? 0 : attribute.fieldId;
            ExtractedText et;
            if ((et = getExtractedText(newTarget)) != null) {
                actualText = et.text.toString();
            }

            log_i("setTarget main branch: savedText=" + savedText + ", actualText=" + actualText
                    + " this.fieldId=" + fieldId + ", newFieldId=" + newFieldId
                    + ", currentText=" + currentText + ", currentSelectionStart=" + currentSelectionStart + ", currentSelectionLength=" + currentSelectionLength
                    + "savedSelectionStart=" + savedSelectionStart + ", savedSelectionLength=" + savedSelectionLength, "setTarget");

            // Since && binds tighter than ||, ids reject only when both are non-zero and differ;
            // the text check applies regardless. Example: fieldId 5, newFieldId 0, equal text, so
            // the target is accepted.
            if (fieldId != 0 && newFieldId != 0 && newFieldId != fieldId || !savedText.equals(actualText)) {
                log_t("setTarget: not this IC", "setTarget");
                return false;
            }
            else {
                log_t("setTarget: matched IC", "setTarget");
                fieldId = newFieldId;

                // Keeps the cached state before the Safe getters below overwrite current* with
                // what the new connection reports.
                String newText = currentText;
                int newSelectionStart = currentSelectionStart;
                int newSelectionLength = currentSelectionLength;

                ic = newTarget;
                // Arms notSaved so a failed extraction during the following reads snapshots the
                // cache.
                notSaved = true;
                SafeGetText();
                SafeGetSelectionStart();
                SafeGetSelectionLength();

                log_i("setTarget actualized: savedText=" + savedText + ", actualText=" + actualText
                        + " this.fieldId=" + fieldId + ", newFieldId=" + newFieldId
                        + ", currentText=" + currentText + ", currentSelectionStart=" + currentSelectionStart + ", currentSelectionLength=" + currentSelectionLength
                        + "savedSelectionStart=" + savedSelectionStart + ", savedSelectionLength=" + savedSelectionLength, "setTarget");

                // If the field no longer looks like the saved snapshot it was changed outside this
                // adapter; only a warning is logged, nothing is restored and the snapshot is left
                // untouched.
                if (!currentText.equals(savedText) || currentSelectionStart != savedSelectionStart || currentSelectionLength != savedSelectionLength) {
                    log_w("setTarget: text mismatch", "setTarget");
                }
                else {
                    // When the connection already shows the cached text and selection, rewriting
                    // it is skipped.
                    if (currentText.equals(newText) && currentSelectionStart == newSelectionStart && currentSelectionLength == newSelectionLength) {
                        log_t("setTarget: no need to update", "setTarget");
                    }
                    else {
                        // Replaces the whole field with the cached text, then restores start
                        // before length because SafeSetSelectionLength keeps whatever start the
                        // field currently has.
                        SafeReplaceText(0, SafeGetText().length(), newText);
                        SafeSetSelectionStart(newSelectionStart);
                        SafeSetSelectionLength(newSelectionLength);

                        log_i("setTarget after update: savedText=" + savedText + ", actualText=" + actualText
                                + " this.fieldId=" + fieldId + ", newFieldId=" + newFieldId
                                + ", currentText=" + currentText + ", currentSelectionStart=" + currentSelectionStart + ", currentSelectionLength=" + currentSelectionLength
                                + "savedSelectionStart=" + savedSelectionStart + ", savedSelectionLength=" + savedSelectionLength, "setTarget");
                    }
                    // Snapshots the state now in the field so later setTarget calls compare
                    // against it.
                    save();
                }
                return true;
            }
        }
    }

    /**
     * After pinning, the Safe* methods talk to ic, so save() takes its first real reading; the
     * handler is recreated bound to this adapter.
     */
    public void pinAdapter() {
        unpinned = false;
        log_i("unpinned := " + unpinned, "setTarget");
        save();
        textControlHandler = new TextControlHandler(this);
    }

    private ExtractedText getExtractedText() {
        return getExtractedText(ic);
    }

    /**
     * Asks for the whole text through MAX_VALUE hints. A null result with notSaved set snapshots
     * the cache via doSave, which clears the flag, so that happens once per target change.
     */
    private ExtractedText getExtractedText(InputConnection target) {
        if (target != null) {
            ExtractedTextRequest etr = new ExtractedTextRequest();
            etr.hintMaxChars = Integer.MAX_VALUE;
            etr.hintMaxLines = Integer.MAX_VALUE;
            ExtractedText et = target.getExtractedText(etr, 0);
            if (et == null && notSaved) {
                doSave();
            }
            return et;
        }
        else
            return null;

    }

    /**
     * Refreshes the cache from the connection (pinned only) before snapshotting it; doSave alone
     * would copy stale values.
     */
    public void save() {
        SafeGetText();
        SafeGetSelectionStart();
        SafeGetSelectionLength();
        doSave();
    }

    /**
     * Copies current* into saved* without any connection access.
     */
    private void doSave() {
        log_t("doSave before: savedText=" + savedText
                + " this.fieldId=" + fieldId
                + ", currentText=" + currentText + ", currentSelectionStart=" + currentSelectionStart + ", currentSelectionLength=" + currentSelectionLength
                + "savedSelectionStart=" + savedSelectionStart + ", savedSelectionLength=" + savedSelectionLength, "setTarget");

        savedText = currentText;
        savedSelectionStart = currentSelectionStart;
        savedSelectionLength = currentSelectionLength;
        notSaved = false;

        log_t("doSave after: savedText=" + savedText
                + " this.fieldId=" + fieldId
                + ", currentText=" + currentText + ", currentSelectionStart=" + currentSelectionStart + ", currentSelectionLength=" + currentSelectionLength
                + "savedSelectionStart=" + savedSelectionStart + ", savedSelectionLength=" + savedSelectionLength, "setTarget");
    }

    /**
     * Returns the cached text when extraction fails; while unpinned it returns "" without changing
     * the cache.
     */
    public String SafeGetText() {
        if (unpinned) {
            return "";
        }
        else {
            ExtractedText et;
            if ((et = getExtractedText()) != null) {
                currentText = et.text.toString();
            }
            return currentText;
        }
    }

    /**
     * Keeps the field's current start and moves only the end: start 4 with l 3 gives
     * setSelection(4, 7). The cache takes l even when the connection is unavailable.
     */
    public void SafeSetSelectionLength(int l) {
        if (unpinned) {
            return;
        }
        else {
            ExtractedText et;
            if ((et = getExtractedText()) != null) {
                int start = et.selectionStart;
                int len = l;
                int end = start + len;
                ic.setSelection(start, end);
                log_t("SafeSetSelectionLength direct: length=" + l + ", start=" + start + ", end=" + end, "SafeSetSelectionLength");
            }
            else {
                log_t("SafeSetSelectionLength cached: currentSelectionLength=" + "currentSelectionLength", "SafeSetSelectionLength");
            }
            currentSelectionLength = l;
        }
    }

    /**
     * Keeps the field's current selection length: selection 2..5 with i 10 gives setSelection(10,
     * 13).
     */
    public void SafeSetSelectionStart(int i) {
        if (unpinned) {
            return;
        }
        else {
            ExtractedText et;
            if ((et = getExtractedText()) != null) {
                int start = i;
                int length = et.selectionEnd - et.selectionStart;
                int end = start + length;
                ic.setSelection(start, end);
                log_t("SafeSetSelectionStart direct: start=" + i, "SafeSetSelectionStart");
            }
            else {
                log_t("SafeSetSelectionStart cached: currentSelectionStart=" + currentSelectionStart, "SafeSetSelectionStart");
            }
            currentSelectionStart = i;
        }
    }

    /**
     * Length is selectionEnd minus selectionStart from the extracted text, cached for when
     * extraction fails.
     */
    public int SafeGetSelectionLength() {
        if (unpinned) {
            return 0;
        }
        else {
            ExtractedText et;
            if ((et = getExtractedText()) != null) {
                int l = et.selectionEnd - et.selectionStart;
                currentSelectionLength = l;
            }
            return currentSelectionLength;
        }
    }

    /**
     * Falls back to the cached start when the connection returns no extracted text.
     */
    public int SafeGetSelectionStart() {
        if (unpinned) {
            return 0;
        }
        else {
            ExtractedText et;
            if ((et = getExtractedText()) != null) {
                currentSelectionStart = et.selectionStart;
            }
            return currentSelectionStart;
        }
    }

    /**
     * Replaces length characters from start with text, first in the field and then in the cached
     * copy, and shifts the old selection when the edit lies wholly before it. Does nothing while
     * unpinned.
     */
    public void SafeReplaceText(int start, int length, String text) {
        log_t("SafeReplaceText enter: start=" + start + ", length=" + length + ", newText=[" + text + "]", "SafeReplaceText");
        if (unpinned) {
            return;
        }
        else {
            // Selection is read before editing because the correction step below needs its
            // pre-edit value.
            int oldstart = SafeGetSelectionStart();
            int oldlength = SafeGetSelectionLength();
            ExtractedText et;
            if ((et = getExtractedText()) != null) {
                try {
                    // Collapses the cursor at start, deletes length characters after it, then
                    // commits text with the cursor placed after the inserted text; a failure of
                    // any call is only logged.
                    ic.setSelection(start, start);
                    ic.deleteSurroundingText(0, length);
                    ic.commitText(text, 1);
                }
                catch (Exception ex) {
                    log_w("SafeReplaceText: Actual text replacement failed!", "SafeReplaceText");
                }
            }
            else {
                log_w("SafeReplaceText cached: before: currentSelectionStart=" + currentSelectionStart + ", currentSelectionLength=" + currentSelectionLength + ", currentText=" + currentText, "SafeReplaceText");
            }
            try {
                // The cache records a collapsed selection at start regardless of where the field
                // put its cursor.
                currentSelectionStart = start;
                currentSelectionLength = 0;

                //defend against NPE
                String temp1 = currentText == null ? "" : start > 0 ? currentText.substring(0, start) : "";
                // Splices the cached string around the replaced range; a start beyond the text
                // makes substring throw, which is logged and leaves currentText unchanged while
                // the cursor fields are already set.
                String temp2 = currentText == null ? "" : start + length < currentText.length() ? currentText.substring(start + length) : "";

                currentText = temp1 + text + temp2;
                log_t("SafeReplaceText: [" + temp1 + "] + [" + text + "] + [" + temp2 + "] = " + currentText, "SafeReplaceText");
                log_i("SafeReplaceText after: currentSelectionStart=" + currentSelectionStart + ", currentSelectionLength=" + currentSelectionLength + ", currentText=" + currentText, "SafeReplaceText");
            }
            catch (Exception ex) {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                log_e(sw.toString(), "SafeReplaceText");
            }

            // Only edits ending before the old selection shift it. Example: "hello world" with
            // selection 6/5, replacing (0, 5) with "hi" moves start to 6 + 2 - 5 = 3, so "world"
            // stays selected in "hi world".
            if (start + length < oldstart) {
                log_t("SafeReplaceText: correction: start=" + start + ", length=" + length + ", oldstart=" + oldstart + ", newText=[" + text + "]", "SafeReplaceText");
                oldstart += text.length() - length;
                SafeSetSelectionStart(oldstart);
                SafeSetSelectionLength(oldlength);
            }
            // Snapshots the post-edit state so a later setTarget recognises the field with its new
            // text.
            save();
            log_t("SafeReplaceText exit", "SafeReplaceText");
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, then lets each handler read its
     * own data from the same parcel. The connection is not restored, so the next non-null
     * setTarget adopts its target without matching.
     */
    public PersistentInputConnectionAdapter(Parcel in) {
        Logger.t("GUI", "(PersistentInputConnectionAdapter) restoring", getClass().getSimpleName(), "InputConnectionAdapter", 345);
        name = in.readString();
        num = in.readInt();
        currentText = in.readString();
        savedText = in.readString();
        unpinned = in.readInt() == 1;

        currentSelectionStart = in.readInt();
        currentSelectionLength = in.readInt();

        savedSelectionStart = in.readInt();
        savedSelectionLength = in.readInt();

        fieldId = in.readInt();

        textControlHandler = new TextControlHandler(in);
        utteranceHandler = new UtteranceHandler(in);

        ic = null;

        Logger.t("GUI", "(PersistentInputConnectionAdapter) restored", getClass().getSimpleName(), "InputConnectionAdapter", 360);
    }

    /**
     * Writes unpinned as 1 or 0; handler data goes last and must stay last to match the reading
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        Logger.t("GUI", "(PersistentInputConnectionAdapter) saving", getClass().getSimpleName(), "writeToParcel", 366);
        out.writeString(name);
        out.writeInt(num);
        out.writeString(currentText);
        out.writeString(savedText);

        out.writeInt(unpinned ? 1 : 0);

        out.writeInt(currentSelectionStart);
        out.writeInt(currentSelectionLength);

        out.writeInt(savedSelectionStart);
        out.writeInt(savedSelectionLength);

        out.writeInt(fieldId);

        textControlHandler.writeToParcel(out, flags);
        utteranceHandler.writeToParcel(out, flags);
        Logger.t("GUI", "(PersistentInputConnectionAdapter) saved", getClass().getSimpleName(), "writeToParcel", 378);
    }

    /**
     * Creates instances through the parcel-reading constructor.
     */
    public static final Parcelable.Creator<PersistentInputConnectionAdapter> CREATOR = new Parcelable.Creator<PersistentInputConnectionAdapter>() {
        @Override
        public PersistentInputConnectionAdapter createFromParcel(Parcel in) {
            return new PersistentInputConnectionAdapter(in);
        }

        @Override
        public PersistentInputConnectionAdapter[] newArray(int size) {
            return new PersistentInputConnectionAdapter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Ignored while unpinned; otherwise clears the text control handler's history.
     */
    @Override
    public void clearTextBoxHistory() {
        log_t("clearTextBoxHistory", "clearTextBoxHistory");
        if (unpinned) {
            return;
        }
        else {
            textControlHandler.clearHistory();
        }
    }

    /**
     * Casts each event to the class implied by its EventType; unlisted types are ignored.
     */
    @Override
    public void handleEvent(SpeechEvent ev) {
        log_t("handleEvent", "handleEvent");
        switch (ev.EventType) {
            case ScratchThat:
                handleScratchThatEvent((ScratchThatEvent) ev);
                break;
            case UtteranceBegin:
                handleSpeechUtteranceBeginEvent((UtteranceBeginEvent) ev);
                break;
            case UtteranceEnd:
                handleSpeechUtteranceEndEvent((UtteranceEndEvent) ev);
                break;
            case UtteranceAbort:
                handleSpeechUtteranceAbortEvent((UtteranceAbortEvent) ev);
                break;
            case ReplaceText:
                handleSpeechReplaceTextEvent((ReplaceTextEvent) ev);
                break;
            case SelectText:
                handleSelectTextEvent((SelectTextEvent) ev);
                break;
            case UtteranceProcessed:
                handleSpeechUtteranceProcessedEvent((UtteranceProcessedEvent) ev);
            default:
                //nop
                break;
        }
    }

    /**
     * End, processed and abort events are forwarded only when utteranceHandler is set; otherwise
     * they are just logged.
     */
    private void handleSpeechUtteranceEndEvent(UtteranceEndEvent ev) {
        log_t("handleSpeechUtteranceEndEvent", "handleSpeechUtteranceEndEvent");
        if (utteranceHandler != null) {
            utteranceHandler.handleSpeechUtteranceEndEvent(ev);
        }
        else {
            log_t("handleSpeechUtteranceEndEvent: utteranceHandler is null", "handleSpeechUtteranceEndEvent");
        }
    }

    private void handleSpeechUtteranceProcessedEvent(UtteranceProcessedEvent ev) {
        log_t("handleSpeechUtteranceProcessedEvent", "handleSpeechUtteranceProcessedEvent");
        if (utteranceHandler != null) {
            utteranceHandler.handleSpeechUtteranceProcessedEvent(ev);
        }
        else {
            log_w("handleSpeechUtteranceProcessedEvent: utteranceHandler is null", "handleSpeechUtteranceProcessedEvent");
        }
    }

    private void handleSpeechUtteranceAbortEvent(UtteranceAbortEvent ev) {
        log_t("handleSpeechUtteranceAbortEvent", "handleSpeechUtteranceAbortEvent");
        if (utteranceHandler != null) {
            utteranceHandler.handleSpeechUtteranceAbortEvent(ev);
        }
        else {
            log_w("handleSpeechUtteranceProcessedEvent: utteranceHandler is null", "handleSpeechUtteranceProcessedEvent");
        }
    }

    public void forceAbort() {
        log_t("forceAbort", "forceAbort");
        if (unpinned) {
            return;
        }
        else {
            utteranceHandler.clear();
            textControlHandler.clearHistory();
        }
    }

    /**
     * Prunes by the event's request id before applying the replacement.
     */
    private void handleSpeechReplaceTextEvent(ReplaceTextEvent ev) {
        log_t("handleSpeechReplaceTextEvent", "handleSpeechReplaceTextEvent");
        textControlHandler.prune(ev.RequestId);
        textControlHandler.doReplaceText(ev);
    }

    private void handleSelectTextEvent(SelectTextEvent ev) {
        textControlHandler.doSelectText(ev);
    }

    /**
     * Notifies the utterance handler, then starts an utterance in the text handler for each
     * initial state whose name equals this adapter's name.
     */
    private void handleSpeechUtteranceBeginEvent(UtteranceBeginEvent ev) {
        utteranceHandler.handleSpeechUtteranceBeginEvent(ev);
        for (Pair<String, TextBoxState> p : ev.initialStates) {
            if (name.equals(p.first)) {
                textControlHandler.beginUtterance(ev.FirstRequestId, p.second);
            }
        }
    }

    /**
     * Handles the initial states like an utterance start but does not notify the utterance
     * handler.
     */
    private void handleScratchThatEvent(ScratchThatEvent ev) {
        for (Pair<String, TextBoxState> p : ev.initialStates) {
            if (name.equals(p.first)) {
                textControlHandler.beginUtterance(ev.FirstRequestId, p.second);
            }
        }
    }

    /**
     * Does nothing while unpinned; otherwise clears pending utterances and text history through
     * forceAbort.
     */
    @Override
    public void abortAll() {
        log_t("abortAll", "abortAll");
        if (unpinned) {
            return;
        }
        else {
            forceAbort();
        }
    }

    /**
     * Null while unpinned; otherwise whatever the text handler reports as changed.
     */
    TextBoxState getCurrentStateIfDifferent() {
        if (unpinned) {
            return null;
        }
        else {
            return textControlHandler.getCurrentStateIfDifferent();
        }
    }

    /**
     * Returns a list with at most one entry, named after this adapter, and an empty list while
     * unpinned. If the handler throws, the exception is logged and null is returned.
     */
    public ArrayList<Pair<String, TextBoxState>> getCurrentTextBoxStatesIfDifferent() {
        log_t("getCurrentTextBoxStatesIfDifferent", "getCurrentTextBoxStatesIfDifferent");
        ArrayList<Pair<String, TextBoxState>> retval = null;
        try {
            TextBoxState s = textControlHandler.getCurrentStateIfDifferent();
            retval = new ArrayList<Pair<String, TextBoxState>>();
            if (unpinned) {
                return retval;
            }
            else {
                if (s != null) {
                    retval.add(new Pair<String, TextBoxState>(name, s));
                }
            }
        }
        catch (Exception ex) {
            log_w("Exception in getCurrentTextBoxStateIfDifferent():" + ex.toString(), "getCurrentTextBoxStatesIfDifferent");
        }
        return retval;
    }

    /**
     * Ignored while unpinned; otherwise the text handler sends the surroundings immediately.
     */
    @Override
    public void forceSendTextSurroundings() {
        if (unpinned) {
            return;
        }
        else {
            textControlHandler.forceSendTextSurroundings();
        }
    }

    /**
     * Unlike most members, answers from the utterance handler even while unpinned.
     */
    public boolean isProcessing() {
        return utteranceHandler.isProcessing();
    }

    /**
     * The same name is matched against the initial states of utterance-begin and scratch-that
     * events.
     */
    @Override
    public String getVuiFocus() {
        return name;
    }

    public String getName() {
        return name;
    }
}

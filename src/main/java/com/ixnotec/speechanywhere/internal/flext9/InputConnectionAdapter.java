/*
 * Adapts an Android InputConnection to the text-control and speech-event interfaces, so dictation
 * results can edit whatever field the connection belongs to. update binds the current connection
 * and creates fresh TextControlHandler and UtteranceHandler objects whenever the connection's
 * hashCode changes, which makes undo and utterance state per connection. handleEvent routes events
 * by type: utterance lifecycle events go to the UtteranceHandler, select and replace events go to
 * the TextControlHandler, and begin and scratch-that events record initial text states. The Safe*
 * methods read text and selection through getExtractedText and write through setSelection,
 * deleteSurroundingText and commitText. Parceling saves both handlers and the hash code, but not
 * the connection, so update must run again after a restore.
 */
package com.ixnotec.speechanywhere.internal.flext9;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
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

import java.util.ArrayList;

public class InputConnectionAdapter implements VuiEnabledObject, Parcelable, TextControl
{
    /**
     * Current connection, replaced on every update. handleEvent and the Safe* methods dereference
     * it, so update must have been called first.
     */
    private InputConnection ic;
    /**
     * Hash of the connection the handlers were built for. -1 until the first update, so that first
     * update creates the handlers.
     */
    private int inputConnectionHashCode = -1;

    /**
     * Only the utterance handler is created here. textControlHandler stays null until update or
     * the Parcel constructor runs.
     */
    public InputConnectionAdapter() {
        utteranceHandler = new UtteranceHandler();
    }

    /**
     * If the same connection (same hash) is passed again, only ic is refreshed and the existing
     * history and utterance state are kept. A connection with a different hash discards both
     * handlers.
     */
    void update(InputConnection ic) {
        this.ic = ic;
        if (ic.hashCode() != inputConnectionHashCode) {
            Logger.t("InputConnectionAdapter", "creating history", this.getClass().getSimpleName(), "init", 0);
            textControlHandler = new TextControlHandler(this);
            utteranceHandler = new UtteranceHandler();
            inputConnectionHashCode = ic.hashCode();
        }
    }
    /**
     * Single key under which this adapter reports text states and its VUI focus.
     */
    static final String UUID = "flext9_field";

    public boolean isProcessing() {
        return utteranceHandler.isProcessing();
    }

    @Override
    public void forceSendTextSurroundings() {
        // do nothing
    }

    /**
     * Clears only the utterance handler through forceAbort; the text history in textControlHandler
     * is kept.
     */
    public void abortAll() {
        Logger.t("InputConnectionAdapter", "abortAll()", this.getClass().getSimpleName(), "init", 0);
        forceAbort();
    }

    /**
     * Each cast relies on the event's EventType matching its concrete class. Types not listed fall
     * to default and are ignored. The logging on the next line dereferences ic, so a null
     * connection throws here.
     */
    public void handleEvent(SpeechEvent ev) {
        Logger.t("InputConnectionAdapter", "handleEvent(" + ev.toString() + ")", this.getClass().getSimpleName(), "handleEvent", 0);
        Logger.t("InputConnectionAdapter", "ic=" + ic + ", hash=" + ic.hashCode(), this.getClass().getSimpleName(), "handleEvent", 0);
        switch (ev.EventType) {
        case SelectText:
            handleSelectTextEvent((SelectTextEvent)ev);
            break;
        case ReplaceText:
            handleSpeechReplaceTextEvent((ReplaceTextEvent)ev);
            break;
        case UtteranceBegin:
            handleSpeechUtteranceBeginEvent((UtteranceBeginEvent)ev);
            break;
        case UtteranceEnd:
            handleSpeechUtteranceEndEvent((UtteranceEndEvent)ev);
            break;
        case UtteranceAbort:
            handleSpeechUtteranceAbortEvent((UtteranceAbortEvent)ev);
            break;
        case UtteranceProcessed:
            handleSpeechUtteranceProcessedEvent((UtteranceProcessedEvent)ev);
            break;
        case ScratchThat:
            handleScratchThatEvent((ScratchThatEvent)ev);
            break;
        default:
            break;
        }
    }

    public void clearTextBoxHistory() {
        Logger.t("InputConnectionAdapter", "clearTextBoxHistory()", this.getClass().getSimpleName(), "clearTextBoxHistory", 0);
        textControlHandler.clearHistory();
    }

    /**
     * Returns an empty list when the handler reports no change (null state), or one pair keyed by
     * UUID when it differs. It returns null instead of a list if an exception is thrown, for
     * example when textControlHandler has not been created yet.
     */
    public ArrayList<Pair<String, TextBoxState>> getCurrentTextBoxStatesIfDifferent() {
        Logger.t("InputConnectionAdapter", "getCurrentTextBoxStateIfDifferent()", this.getClass().getSimpleName(), "getCurrentTextBoxStateIfDifferent", 0);
        ArrayList<Pair<String, TextBoxState>> retval = null;
        try {
            TextBoxState state = textControlHandler.getCurrentStateIfDifferent();
            retval = new ArrayList<Pair<String, TextBoxState>>();
            if (state != null)
                retval.add(new Pair<String, TextBoxState>(UUID, state));
        }
        catch (Exception ex) {
            Logger.w("GUI", "Exception in getCurrentTextBoxStateIfDifferent():" + ex.toString());
        }
        return retval;
    }

    /**
     * Helper method to get the available information from the InputConnection data source
     */
    private ExtractedText getExtractedText() {
        // The 10000-character and 10000-line hints ask for the whole field. Flags 0 requests a
        // one-off snapshot without monitoring.
        ExtractedTextRequest etr = new ExtractedTextRequest();
        etr.hintMaxChars = 10000;
        etr.hintMaxLines = 10000;
        ExtractedText et = ic.getExtractedText(etr, 0);
        Logger.i("InputConnectionAdapter", "ic.getExtractedText returned", this.getClass().getSimpleName(), "getExtractedText", 0);
        // When the connection cannot supply text, a blank ExtractedText is returned. Its text is
        // null and its selection fields default to 0, so callers see an empty field with the
        // cursor at 0.
        if (et == null) {
            return new ExtractedText();
        }
        Logger.i("InputConnectionAdapter", "[[[" + et.text + "]]]", this.getClass().getSimpleName(), "getExtractedText", 0);
        Logger.i("InputConnectionAdapter", "SelectionStart=" + et.selectionStart, this.getClass().getSimpleName(), "getExtractedText", 0);
        Logger.i("InputConnectionAdapter", "SelectionEnd=" + et.selectionEnd, this.getClass().getSimpleName(), "getExtractedText", 0);
        Logger.i("InputConnectionAdapter", "startOffset=" + et.startOffset, this.getClass().getSimpleName(), "getExtractedText", 0);
        Logger.i("InputConnectionAdapter", "partialStartOffset=" + et.partialStartOffset, this.getClass().getSimpleName(), "getExtractedText", 0);
        Logger.i("InputConnectionAdapter", "partialEndOffset=" + et.partialEndOffset, this.getClass().getSimpleName(), "getExtractedText", 0);
        return et;
    }

    /**
     * Tracks which request ids belong to the utterance in progress; replaced on connection change.
     */
    protected UtteranceHandler utteranceHandler;
    /**
     * Holds the text-state history for this connection; replaced on connection change.
     */
    protected TextControlHandler textControlHandler;

    ///////////////////////////////////////////////////////////////////////////////
    // Speech Events
    ///////////////////////////////////////////////////////////////////////////////
    private void handleSpeechUtteranceEndEvent(UtteranceEndEvent ev) {
        utteranceHandler.handleSpeechUtteranceEndEvent(ev);
    }

    private void handleSpeechUtteranceProcessedEvent(
            UtteranceProcessedEvent ev) {
        utteranceHandler.handleSpeechUtteranceProcessedEvent(ev);
    }

    private void handleSpeechUtteranceAbortEvent(UtteranceAbortEvent ev) {
        utteranceHandler.handleSpeechUtteranceAbortEvent(ev);
    }

    public void forceAbort() {
        // Only the utterance tracking is reset; text already changed in the field is not reverted.
        utteranceHandler.clear();
    }

    private void handleSpeechReplaceTextEvent(ReplaceTextEvent ev) {
        Logger.t("GUI", "handleSpeechReplaceTextEvent enter", this.getClass().getSimpleName(), "handleSpeechReplaceTextEvent", 27);
        // The history is pruned by the event's request id before the replacement is applied.
        textControlHandler.prune(ev.RequestId);
        // A mismatch is only logged; the replacement below is still applied.
        if (!utteranceHandler.belongsToProcessingUtterance(ev.RequestId)) {
            Logger.w("GUI", "SpeechReplaceTextEvent("+ev.RequestId+") does not belong to processing utterance.", this.getClass().getSimpleName(), "SpeechReplaceTextEvent", 36);
        }
        textControlHandler.doReplaceText(ev);
        Logger.t("GUI", "handleSpeechReplaceTextEvent exit", this.getClass().getSimpleName(), "SpeechReplaceTextEvent", 40);
    }

    private void handleSelectTextEvent(SelectTextEvent ev) {
        Logger.t("GUI", "handleSelectTextEvent enter", this.getClass().getSimpleName(), "handleSelectTextEvent", 45);
        // As with replace events, an unknown request id only produces a warning and the selection
        // is still applied.
        if (!utteranceHandler.belongsToProcessingUtterance(ev.RequestId)) {
            Logger.w("GUI", "SelectTextEvent("+ev.RequestId+") does not belong to processing utterance.", this.getClass().getSimpleName(), "SelectTextEvent", 51);
        }
        textControlHandler.doSelectText(ev);
        Logger.t("GUI", "handleSelectTextEvent exit", this.getClass().getSimpleName(), "SelectTextEvent", 58);
    }

    private void handleSpeechUtteranceBeginEvent(UtteranceBeginEvent ev) {
        utteranceHandler.handleSpeechUtteranceBeginEvent(ev);

        // Every initial state is recorded under the utterance's first request id. The pair's uuid
        // is not checked, so states from any field are recorded into this adapter's history.
        for (Pair<String, TextBoxState> pair : ev.initialStates) {
            textControlHandler.beginUtterance(ev.FirstRequestId, pair.second);
        }
    }

    /**
     * ScratchThatEvent consists of a list of pairs of {uuid, state}. The state of every pair
     * is recorded, whatever its uuid.
     * The utteranceHandler is not consulted here.
     */
    private void handleScratchThatEvent(ScratchThatEvent ev) {
        for (Pair<String, TextBoxState> pair : ev.initialStates) {
            textControlHandler.beginUtterance(ev.FirstRequestId, pair.second);
        }
    }

    /**
     * Returns the full current content of the text field,
     * wherever the cursor happens to be.
     */
    public String SafeGetText() {
        // Makes up to two separate getExtractedText round trips. A null text, including the blank
        // result for an unavailable connection, yields "".
        return getExtractedText().text == null ?
                "" : getExtractedText().text.toString();
    }

    /**
     * Sets the selection length, starting from the current start position
     * @param newSelectionLength The new selection length.
     */
    public void SafeSetSelectionLength(int newSelectionLength) {
        // The start comes from the current selection start. For example, with the cursor at 5 and
        // a new length of 3, the selection becomes 5..8.
        int start = getExtractedText().selectionStart;
        int end = start + newSelectionLength;

        ic.setSelection(start, end);

        Logger.t("Text", "SafeSetSelectionLength length=" + newSelectionLength + ", start=" + start + ", end=" + end, this.getClass().getSimpleName(), "SafeSetSelectionLength", 0);
    }

    /**
     * Sets the selection start, without changing the length. This effectivley moves the entire block
     * in the case where selectionLength is greater than 0.
     * @param newSelectionStart The new start point to apply.
     */
    public void SafeSetSelectionStart(int newSelectionStart) {

        ExtractedText et = getExtractedText();
        // Keeps the current selection length. For example, with a selection of 4..7, a new start
        // of 10 gives 10..13.
        int length = et.selectionEnd - et.selectionStart;

        ic.setSelection(newSelectionStart, newSelectionStart + length);

        Logger.t("Text", "SafeSetSelectionStart start=" + newSelectionStart, this.getClass().getSimpleName(), "SafeSetSelectionStart", 0);
    }

    /**
     * Returns the selection length
     */
    public int SafeGetSelectionLength() {
        // Each operand is a separate read. When no text is available, both are 0 and the result is
        // 0.
        return getExtractedText().selectionEnd - getExtractedText().selectionStart;
    }

    /**
     * Returns the current selection start.
     */
    public int SafeGetSelectionStart() {
        return getExtractedText().selectionStart;
    }

    /**
     * Replace the text starting with start, and being length long, with newText.
     * @param start Where to start inserting into the Edit field
     * @param length The length to replace
     * @param newText The new text to be inserted
     */
    public void SafeReplaceText(int start, int length, String newText) {
        Logger.t("Text", "SafeReplaceText enter: start=" + start + ", length=" +length + ", newText=[" +newText+"]", this.getClass().getSimpleName(), "SafeReplaceText", 244);
        // The selection must be captured before editing, because commitText moves the cursor.
        int oldstart = SafeGetSelectionStart();
        int oldlength = SafeGetSelectionLength();
        try {
            // Collapses the cursor at start, deletes length characters after it, then commits
            // newText. A newCursorPosition of 1 leaves the cursor just after the inserted text.
            ic.setSelection(start, start);
            ic.deleteSurroundingText(0, length);
            ic.commitText(newText, 1); // this will always set the ending point after newText
        }
        catch (Exception e) {
            // Failures are logged and swallowed, and the selection correction below still runs.
            Logger.w("GUI", "Actual text replacement failed!");
        }
        // Shift the old selection when it lies after the replaced region.
        if (start+length < oldstart) {
            Logger.t("Text", "SafeReplaceText correction: start=" + start + ", length=" +length + ", oldstart=" + oldstart + ", newText=[" +newText+"]", this.getClass().getSimpleName(), "SafeReplaceText", 244);
            // Example: start 2, length 3, oldstart 10, newText "abcdef" gives 10 + (6 - 3) = 13.
            // If the old selection overlaps or precedes the replaced region, the cursor stays just
            // after newText instead.
            oldstart = oldstart + (newText.length() - length);
            // The start is set first, keeping the current selection length; the saved length is
            // then reapplied from that start.
            SafeSetSelectionStart(oldstart);
            SafeSetSelectionLength(oldlength);
        }
        Logger.t("Text", "SafeReplaceText exit", this.getClass().getSimpleName(), "SafeGetSelectionStart", 247);
    }

    // START Parcelable interface
    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * Reads in exactly the order writeToParcel writes: text handler, utterance handler, hash. ic
     * is not restored, so update must be called before events or Safe* calls.
     */
    public InputConnectionAdapter(Parcel source) {
        Logger.t("GUI", "(InputConnectionAdapter) restoring", this.getClass().getSimpleName(), "InputConnectionAdapter", 345);
        textControlHandler = new TextControlHandler(source);
        utteranceHandler = new UtteranceHandler(source);
        inputConnectionHashCode = source.readInt();
        Logger.t("GUI", "(InputConnectionAdapter) restored", this.getClass().getSimpleName(), "InputConnectionAdapter", 360);
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Logger.t("GUI", "(InputConnectionAdapter) saving", this.getClass().getSimpleName(), "writeToParcel", 366);
        textControlHandler.writeToParcel(dest, flags);
        utteranceHandler.writeToParcel(dest, flags);
        // Keeping the hash means that a later update with the same connection keeps the restored
        // handlers instead of recreating them.
        dest.writeInt(inputConnectionHashCode);
        Logger.t("GUI", "(InputConnectionAdapter) saved", this.getClass().getSimpleName(), "writeToParcel", 378);
    }

    public static final Creator<InputConnectionAdapter> CREATOR = new Creator<InputConnectionAdapter>() {
        public InputConnectionAdapter createFromParcel(Parcel in) {
            return new InputConnectionAdapter(in);
        }
        public InputConnectionAdapter[] newArray(int size) {
            return new InputConnectionAdapter[size];
        }
    };
    // END Parcelable interface

    @Override
    public String getVuiFocus() {
        // Focus is always the fixed UUID, matching the key used in the reported text states.
        return UUID;
    }
}

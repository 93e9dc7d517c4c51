/*
 * Binds an Android EditText to the speech service. Server replace and select events are matched to
 * this control by its uuid and then passed to a TextControlHandler. The Safe* methods wrap edit,
 * selection and read calls on the widget; each one logs and swallows any exception, and returns 0
 * or an empty string where a value is due. Utterance-begin and scratch-that events give this
 * control's initial text state to the handler before the base class updates utterance tracking. A
 * flame drawable at the right edge shows whether a result is awaited, but only once the control is
 * synchronized and enabled. Flags and both handlers go to and from a Parcel in one fixed order.
 */
package com.ixnotec.speechanywhere.internal;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import com.ixnotec.speechanywhere.internal.events.local.ScratchThatEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceBeginEvent;
import com.ixnotec.speechanywhere.internal.events.server.ReplaceTextEvent;
import com.ixnotec.speechanywhere.internal.events.server.SelectTextEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

/**
 * An Android edit text subclass of the vui enabled view base class
 */
public class VuiEnabledEditText extends VuiEnabledView implements TextControl {
    /**
     * Keeps the text state used for replace, select and utterance tracking; built with this
     * control as its target, and rebuilt from the parcel on restore.
     */
    TextControlHandler textControlHandler;

    @Override
    public boolean isTextBox() {
        return true;
    }

    /**
     * Create a new VuiEnabledEditText instance
     *
     * @param v  view the instance should hold
     * @param id id of the view
     */
    public VuiEnabledEditText(View v, int id) {
        super(v, id);
        // Overrides the base constructor's enabled=true: a widget whose input type is TYPE_NULL
        // starts disabled, and pendingEnabled is matched so a later synchronize() keeps that
        // choice unless setEnabled changes it.
        this.enabled = (((EditText) view).getInputType() != InputType.TYPE_NULL); // initial guess
        this.pendingEnabled = this.enabled; // initial guess
        this.textControlHandler = new TextControlHandler(this);
    }

    /**
     * ensure both textbox location and its recognition indicator drawable are visible
     */
    @Override
    public void scrollHere() {
        Rect rect = new Rect();
        EditText et = (EditText) view;

        et.getDrawingRect(rect);
        // Estimates the text height as the line count plus three spare lines. For example, 4 lines
        // at height 20 give 140, so a drawing rect 120 high counts as possibly cut.
        int textHeight = (1 + et.getLineCount() + 2) * et.getLineHeight();

        if (textHeight >= rect.height()) { // text is possibly cut
            // Treats a selection end at, or one before, the text end as appended text.
            if (et.getSelectionEnd() >= et.getText().length() - 1) {
                // we appended text at the end --> try to show the last 5 lines
                rect.top = Math.max(rect.top, rect.bottom - (5 * et.getLineHeight()));
            }
        }

        et.requestRectangleOnScreen(rect);
    }

    @Override
    public void handleSpeechReplaceTextEvent(ReplaceTextEvent ev) {
        Logger.t("GUI", "handleSpeechReplaceTextEvent enter", this.getClass().getSimpleName(), "handleSpeechReplaceTextEvent", 27);
        // Pruning runs on every replace event, even one meant for another control, so each
        // control's handler sees every request id.
        textControlHandler.prune(ev.RequestId);

        String uuid = ev.DataKey;
        if (uuid.equals(this.getUuid())) {
            Logger.i("GUI", "handleSpeechReplaceTextEvent this.getUuid()=" + this.getUuid() + " == uuid=" + uuid, this.getClass().getSimpleName(), "handleSpeechReplaceTextEvent", 34);
            // A request outside the processing utterance is only logged as a warning; the
            // replacement is still applied.
            if (!utteranceHandler.belongsToProcessingUtterance(ev.RequestId)) {
                Logger.w("GUI", "SpeechReplaceTextEvent(" + ev.RequestId + ") does not belong to processing utterance.", this.getClass().getSimpleName(), "SpeechReplaceTextEvent", 36);
            }
            // Scrolls before replacing, so the edited area and the indicator are in view.
            scrollHere();
            textControlHandler.doReplaceText(ev);
        } else {
            Logger.i("GUI", "handleSpeechReplaceTextEvent this.getId()=" + this.getId() + " != uuid=" + uuid, this.getClass().getSimpleName(), "handleSpeechReplaceTextEvent", 34);
        }
        Logger.t("GUI", "handleSpeechReplaceTextEvent exit", this.getClass().getSimpleName(), "SpeechReplaceTextEvent", 40);
    }

    @Override
    public void handleSelectTextEvent(SelectTextEvent ev) {
        Logger.t("GUI", "handleSelectTextEvent enter", this.getClass().getSimpleName(), "handleSelectTextEvent", 45);
        // As with replace events, pruning happens before the uuid check, so every control sees
        // each select request.
        textControlHandler.prune(ev.RequestId);

        String uuid = ev.DataKey;
        if (uuid.equals(this.getUuid())) {
            Logger.i("GUI", "handleSelectTextEvent this.getUuid()=" + this.getUuid() + " == uuid=" + uuid, this.getClass().getSimpleName(), "handleSelectTextEvent", 49);
            if (!utteranceHandler.belongsToProcessingUtterance(ev.RequestId)) {
                Logger.w("GUI", "SelectTextEvent(" + ev.RequestId + ") does not belong to processing utterance.", this.getClass().getSimpleName(), "SelectTextEvent", 51);
            }
            textControlHandler.doSelectText(ev);
        }
        Logger.t("GUI", "handleSelectTextEvent exit", this.getClass().getSimpleName(), "SelectTextEvent", 58);
    }

    @Override
    public void handleSpeechUtteranceBeginEvent(UtteranceBeginEvent ev, boolean inFocus) {
        // Every initial-state entry keyed by this control's uuid starts an utterance in the text
        // handler with the event's first request id. This happens before super updates utterance
        // tracking and the indicator.
        Iterator<Pair<String, TextBoxState>> findStateIter = ev.initialStates.iterator();
        while (findStateIter.hasNext()) {
            Pair<String, TextBoxState> stateEntry = findStateIter.next();
            String fieldid = stateEntry.first;
            if (fieldid.equals(getUuid())) {
                // Found match for this text control
                textControlHandler.beginUtterance(ev.FirstRequestId, stateEntry.second);
            }
        }
        super.handleSpeechUtteranceBeginEvent(ev, inFocus);
    }

    @Override
    public void handleScratchThatEvent(ScratchThatEvent ev) {
        // Same matching as for utterance begin; the base class's handler for this event has an
        // empty body.
        Iterator<Pair<String, TextBoxState>> findStateIter = ev.initialStates.iterator();
        while (findStateIter.hasNext()) {
            Pair<String, TextBoxState> stateEntry = findStateIter.next();
            String fieldid = stateEntry.first;
            if (fieldid.equals(getUuid())) {
                // Found match for this text control
                textControlHandler.beginUtterance(ev.FirstRequestId, stateEntry.second);
            }
        }
        super.handleScratchThatEvent(ev);
    }

    /**
     * Returns the widget text, or an empty string if reading it throws.
     */
    public String SafeGetText() {
        try {
            return ((EditText) view).getText().toString();
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Logger.w("TODO", "Text control inconsistency");
            Logger.w("TODO", sw.toString());
        }

        return "";
    }

    public void SafeSetSelectionLength(int newSelectionLength) {
        try {
            int start = ((EditText) view).getSelectionStart();
            // The selection end is derived from the current start. For example, start 3 and length
            // 4 select 3..7; an end past the text makes setSelection throw, which is logged here.
            int end = start + newSelectionLength;

            // The start is read before setText, so the earlier caret position is the one reapplied
            // afterwards.
            String text = ((EditText) view).getText().toString();
            ((EditText) view).setText(text);
            ((EditText) view).setSelection(start, end);
            Logger.t("Text", "SafeSetSelectionLength length=" + newSelectionLength + ", start=" + start + ", end=" + end, this.getClass().getSimpleName(), "SafeSetSelectionLength", 0);
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Logger.w("TODO", "Text control inconsistency");
            Logger.w("TODO", sw.toString());
        }
    }

    public void SafeSetSelectionStart(int newSelectionStart) {
        try {
            ((EditText) view).setSelection(newSelectionStart);
            Logger.t("Text", "SafeSetSelectionStart start=" + newSelectionStart, this.getClass().getSimpleName(), "SafeSetSelectionStart", 0);
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Logger.w("TODO", "Text control inconsistency");
            Logger.w("TODO", sw.toString());
        }
    }

    public int SafeGetSelectionLength() {
        try {
            // Gives the length as end minus start, or 0 if reading throws.
            return ((EditText) view).getSelectionEnd() - ((EditText) view).getSelectionStart();
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Logger.w("TODO", "Text control inconsistency");
            Logger.w("TODO", sw.toString());
        }

        return 0;
    }

    public int SafeGetSelectionStart() {
        try {
            return ((EditText) view).getSelectionStart();
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Logger.w("TODO", "Text control inconsistency");
            Logger.w("TODO", sw.toString());
        }

        return 0;
    }

    public void SafeReplaceText(int start, int length, String newText) {
        try {
            Logger.t("Text", "SafeReplaceText enter: start=" + start + ", length=" + length + ", newText=[" + newText + "]", this.getClass().getSimpleName(), "SafeReplaceText", 244);

            Editable ed = ((EditText) view).getText();

            // Captures the selection before the edit, so it can be shifted afterwards.
            int oldstart = SafeGetSelectionStart();
            int oldlength = SafeGetSelectionLength();

            try {
                // A failed replace, for example a range past the text end, is only logged, and the
                // method continues to the selection check.
                ed.replace(start, start + length, newText, 0, newText.length());
            } catch (Exception e) {
                // possibly out of bounds
                Logger.w("GUI", "TODO EditText.replace() failed!");
            }

            // Corrects only when the replaced range ends before the old selection start. For
            // example, with the selection at 8 of length 2, replacing 0..5 with "hi" moves the
            // start to 8+2-5 = 5 and keeps length 2. Ranges that reach the selection are left
            // uncorrected.
            if (start + length < oldstart) {
                Logger.t("Text", "SafeReplaceText correction: start=" + start + ", length=" + length + ", oldstart=" + oldstart + ", newText=[" + newText + "]", this.getClass().getSimpleName(), "SafeReplaceText", 244);
                oldstart = oldstart + newText.length() - length;

                SafeSetSelectionStart(oldstart);
                // Start must be set first, because SafeSetSelectionLength measures from the
                // current selection start.
                SafeSetSelectionLength(oldlength);
            }

            Logger.t("Text", "SafeReplaceText exit", this.getClass().getSimpleName(), "SafeGetSelectionStart", 247);
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Logger.w("TODO", "Text control inconsistency");
            Logger.w("TODO", sw.toString());
        }
    }

    @Override
    protected void removeIndicator() {
        // Clears all four compound drawables, not only the flame on the right.
        try {
            ((EditText) view).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Logger.w("TODO", "Text control inconsistency");
            Logger.w("TODO", sw.toString());
        }
    }

    /**
     * True while the animated flame is shown. It lets setIndicator skip reloading a drawable
     * already on screen, and it is saved to the parcel.
     */
    boolean animationOn;

    @Override
    protected void setIndicator(boolean on) {
        // No flame is drawn before the first synchronize() or while the control is disabled.
        if (this.alreadySynchronized == false) {
            return;
        }
        if (!this.enabled) {
            return;
        }

        try {
            boolean force = false;
            // A different view than last time forces a redraw, even if animationOn already matches
            // the requested state.
            if (lastViewForWhichIndicatorWasSet != view) {
                force = true;
            }
            lastViewForWhichIndicatorWasSet = view;

            Context context = view.getContext();
            // Loads and starts the animated flame only on a change to on (or when forced). For
            // example, calling with on=true twice loads it once.
            if (!indicatorSuppressed && on && ((!animationOn) || force)) {
                AnimationDrawable flameanimation_active = (AnimationDrawable) context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_flameanimationdrawable_text);
                ((EditText) view).setCompoundDrawablesWithIntrinsicBounds(null, null, flameanimation_active, null);
                ((EditText) view).setCompoundDrawablePadding(-1 * flameanimation_active.getIntrinsicWidth());
                flameanimation_active.start();
                animationOn = true;
            } else if ((indicatorSuppressed || !on) && (animationOn || force)) {
                BitmapDrawable flameanimation_passive = (BitmapDrawable) context.getResources().getDrawable(SDKResources.getInstance(context).drawable.com_ixnotec_speechanywhere_flame);
                ((EditText) view).setCompoundDrawablesWithIntrinsicBounds(null, null, flameanimation_passive, null);
                ((EditText) view).setCompoundDrawablePadding(-1 * flameanimation_passive.getIntrinsicWidth());
                animationOn = false;
            }
        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Logger.w("TODO", "Text control inconsistency");
            Logger.w("TODO", sw.toString());
        }
    }

    @Override
    public Object focusChange_getPersistentData() {
        // Stores the selection as (start, length) so focusChange_restorePersistentData can reapply
        // it.
        return new Pair<Integer, Integer>(SafeGetSelectionStart(), SafeGetSelectionLength());
    }

    @Override
    public void focusChange_restorePersistentData(Object d) {
        if (d != null) {
            // Restores the start before the length, because the length setter builds the end from
            // the current start.
            SafeSetSelectionStart(((Pair<Integer, Integer>) d).first);
            SafeSetSelectionLength(((Pair<Integer, Integer>) d).second);
        }
    }

    /* Parcelable stuff */
    public VuiEnabledEditText() {
        // Required by Parcelable
    }

    /**
     * Read order must match writeToParcel after the type tag, which create(Parcel) has already
     * consumed. The view is not stored and is not restored here; the text handler is given this
     * control as its target again.
     */
    public VuiEnabledEditText(Parcel source) {
        Logger.t("GUI", "(VuiEnabledEditText) restoring", this.getClass().getSimpleName(), "VuiEnabledEditText", 162);

        // These reads must stay in the same order, and use the same int/string types, as the
        // writes in writeToParcel.
        this.id = source.readInt();
        this.uuid = source.readString();
        this.viewId = source.readInt();

        this.indicatorSuppressed = source.readInt() != 0;
        this.animationOn = source.readInt() != 0;
        this.conceptName = source.readString();
        this.enabled = source.readInt() != 0;
        this.pendingConceptName = source.readString();
        this.pendingEnabled = source.readInt() != 0;
        this.alreadySynchronized = source.readInt() != 0;

        // The utterance handler reads its data from the parcel before the text handler, matching
        // the write order.
        this.utteranceHandler = new UtteranceHandler(source);
        this.textControlHandler = new TextControlHandler(source);
        // The restored handler is pointed back at this control, since the target is not read from
        // the parcel.
        this.textControlHandler.target = this;

        // Refreshes the flame from the restored waiting state; setIndicator returns early unless
        // the control is synchronized and enabled.
        setIndicator(utteranceHandler.isWaitingForResult());

        Logger.t("GUI", "(VuiEnabledEditText) restored", this.getClass().getSimpleName(), "VuiEnabledEditText", 164);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Logger.t("GUI", "(VuiEnabledEditText) saving", this.getClass().getSimpleName(), "writeToParcel", 171);

        // Type tag read by VuiEnabledView.create(Parcel)
        dest.writeInt(1);

        // From here on, the order and types must match the reads in VuiEnabledEditText(Parcel).
        dest.writeInt(this.id);

        dest.writeString(this.uuid);
        dest.writeInt(this.viewId);
        dest.writeInt(indicatorSuppressed ? 1 : 0);
        dest.writeInt(animationOn ? 1 : 0);
        dest.writeString(this.conceptName);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeString(this.pendingConceptName);
        dest.writeInt(pendingEnabled ? 1 : 0);
        dest.writeInt(alreadySynchronized ? 1 : 0);

        // Each handler appends its own state after the flags, utterance handler first.
        this.utteranceHandler.writeToParcel(dest, flags);
        this.textControlHandler.writeToParcel(dest, flags);

        Logger.t("GUI", "(VuiEnabledEditText) saved", this.getClass().getSimpleName(), "writeToParcel", 173);
    }

    /**
     * Parcelable factory for single instances and for typed arrays.
     */
    public static final Parcelable.Creator<VuiEnabledEditText> CREATOR = new Parcelable.Creator<VuiEnabledEditText>() {
        public VuiEnabledEditText createFromParcel(Parcel in) {
            return new VuiEnabledEditText(in);
        }

        public VuiEnabledEditText[] newArray(int size) {
            return new VuiEnabledEditText[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0: this object writes no file descriptors into the parcel.
        return 0;
    }

    public TextBoxState getCurrentStateIfDifferent() {
        // Returns null, meaning no state to report, before the first synchronize() or while the
        // control is disabled; otherwise the handler decides.
        if (this.alreadySynchronized == false) {
            return null;
        }
        if (!this.enabled) {
            return null;
        }

        return textControlHandler.getCurrentStateIfDifferent();
    }

    public void clearHistory() {
        textControlHandler.clearHistory();
    }

    public void forceSendTextSurroundings() {
        textControlHandler.forceSendTextSurroundings();
    }

    @Override
    public void synchronize() {
        // Runs while enabled is still false, before super.synchronize() copies pendingEnabled into
        // it, so a control being enabled sends its surroundings once.
        if ((enabled == false) && (pendingEnabled == true)) {
            forceSendTextSurroundings();
        }
        super.synchronize();
    }
}

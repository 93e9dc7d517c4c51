package com.ixnotec.speechanywhere.internal;

import android.os.Parcelable;
import android.util.Pair;

import com.ixnotec.speechanywhere.internal.events.SpeechEvent;

import java.util.ArrayList;

/**
 * Interface implemented by vui activities and dialogs
 */
public interface VuiEnabledObject extends Parcelable {
    /**
     * Handle the specified message from the server
     *
     * @param message The message to handle
     */
    public void handleEvent(SpeechEvent message);

    /**
     * Abort processing utterances in the activity or dialog
     */
    public void abortAll();

    /**
     * Indicate if the activity or dialog is processing utterances.
     *
     * @return true if processing utterances otherwise false
     */
    public boolean isProcessing();

    /**
     * Clears the History of all Textboxes in the Activity or Dialog.
     */
    public void clearTextBoxHistory();

    /**
     * Retrieve the state all textboxes that are different from their last sent state
     *
     * @return the states
     */
    public ArrayList<Pair<String, TextBoxState>> getCurrentTextBoxStatesIfDifferent();

    /**
     * Force sending of surroundings for all the activity or dialog's text boxes
     */
    public void forceSendTextSurroundings();

    /**
     * Get the textbox that currently has focus
     *
     * @return the data key of the TextBox with focus
     */
    public String getVuiFocus();
}

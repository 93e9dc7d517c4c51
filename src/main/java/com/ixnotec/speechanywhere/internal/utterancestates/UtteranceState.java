package com.ixnotec.speechanywhere.internal.utterancestates;

import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Utterance;

/**
 * The base state of the utterance's state machine.
 */
abstract public class UtteranceState implements Parcelable
{
    /**
     * When true, every event handler in the states logs its name and the current state's
     * toString() before acting. The parcel save and restore logs are not gated by this flag and
     * always run.
     */
    public static final boolean LOG_EVENTS = true;

    /**
     * Handle the start method.
     * @param theUtterance this is the utterance
     * @param firstPacketRequestId this is the id of the associated first packet
     */
    abstract public void start(Utterance theUtterance, int firstPacketRequestId);
    
    /**
     * Handle the flush method.
     * @param theUtterance this is the utterance
     * @param firstPacketRequestId this is the id of the associated first packet
     * @param flushAudioRequestId this is the id of the associated flush packet
     */
    abstract public void flush(Utterance theUtterance, int firstPacketRequestId, int flushAudioRequestId);

    /**
     * Handle the abort method.
     * @param theUtterance this is the utterance
     * @param firstPacketRequestId this is the id of the associated first packet
     * @param abortRequestId this is the id of the abort packet
     */
    abstract public void abort(Utterance theUtterance, int firstPacketRequestId, int abortRequestId);
    
	/**
	 * Notify the state machine that an utterance has been processed.
     * @param theUtterance this is the utterance
	 * @param flushAudioRequestId this is the id of the associated flush packet
	 */
    abstract public void handleUtteranceProcessed(Utterance theUtterance, int flushAudioRequestId);

    /**
     * Check if the specified id belongs to that utterance.
     * @param theUtterance this is the utterance
     * @param requestId this is the id of the packet
     * @return  true if the specified id belongs to that utterance
     */
    abstract public boolean belongsTo(Utterance theUtterance, int requestId);
 
    /**
     * States must implement this method.
     * @return true if the speaking is active.
     */
    abstract public boolean isSpeaking();

    /**
     * States must implement this method.
     * @return true if the processing is active.
     */
    abstract public boolean isProcessing();

    /**
     * States must implement this method.
     * @return true if the utterance finished processing.
     */
    abstract public boolean isFinished();
}

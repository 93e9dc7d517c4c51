/*
 * Tracks one utterance as a state machine in which the current UtteranceState object receives
 * every call along with this utterance, so a state can replace itself through ChangeState. A new
 * utterance starts in UtteranceState_Speaking for the request id of its first packet. Saving to a
 * Parcel writes the id followed by the state's own data, and restoring reads them back in that
 * order.
 */
package com.ixnotec.speechanywhere.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.utterancestates.UtteranceState;
import com.ixnotec.speechanywhere.internal.utterancestates.UtteranceState_Finished;
import com.ixnotec.speechanywhere.internal.utterancestates.UtteranceState_Processing;
import com.ixnotec.speechanywhere.internal.utterancestates.UtteranceState_Speaking;

public class Utterance implements Parcelable
{
	/**
	 * Shared by all instances in the process and advanced once for each utterance built from a
	 * request id; restored utterances take their id from the parcel and leave this counter
	 * unchanged.
	 */
	private static int nextId = 0;

	private UtteranceState currentState;
	/**
	 * Shown in transition log lines so that several utterances can be told apart, and carried
	 * through parcels.
	 */
	private int id;

	public Utterance(int firstPacketRequestId)
	{
		this.currentState = new UtteranceState_Speaking(firstPacketRequestId);
		this.id = nextId++;
	}

	/**
	 * Logs the old and new states and then swaps the state object, so every later call goes to the
	 * new state.
	 */
	public void ChangeState(UtteranceState newState)
	{
		Logger.i("UtteranceState", "[" + this.id + "] " + this.currentState.toString() + " -> " + newState.toString(), this.getClass().getSimpleName(), "Utterance", 23);
		this.currentState = newState;
	}

	public void start(int firstPacketRequestId)
	{
		this.currentState.start(this, firstPacketRequestId);
	}

	public void flush(int firstPacketRequestId, int flushAudioRequestId)
	{
		this.currentState.flush(this, firstPacketRequestId, flushAudioRequestId);
	}

	public void abort(int firstPacketRequestId, int abortRequestId)
	{
		this.currentState.abort(this, firstPacketRequestId, abortRequestId);
	}

	public void handleUtteranceProcessed(int firstPacketRequestId)
	{
		this.currentState.handleUtteranceProcessed(this, firstPacketRequestId);
	}

	public boolean belongsTo(int requestId)
	{
		return this.currentState.belongsTo(this, requestId);
	}

	public boolean isSpeaking()
	{
		return this.currentState.isSpeaking();
	}

	public boolean isProcessing()
	{
		return this.currentState.isProcessing();
	}

	public boolean isFinished()
	{
		return this.currentState.isFinished();
	}
	
	//-----------------------------------------------------------------------
	// Parcel methods
	//-----------------------------------------------------------------------
	
	public int describeContents()
	{
		return 0;
	}

	public Utterance(Parcel source)
	{
    	Logger.t("GUI", "(Utterance) restoring", this.getClass().getSimpleName(), "Utterance", 162);
    	this.id = source.readInt();
		// This value picks which state class reads the rest of this utterance's data, so the data
		// written by the state's writeToParcel has to begin with 1, 2 or 3 to match the speaking,
		// processing and finished classes.
		int state = source.readInt();
    	if (state == 1)
    		this.currentState = new UtteranceState_Speaking(source);
    	if (state == 2)
    		this.currentState = new UtteranceState_Processing(source);
    	if (state == 3)
    		this.currentState = new UtteranceState_Finished(source);
    	Logger.t("GUI", "(Utterance) restored", this.getClass().getSimpleName(), "Utterance", 164);
	}
	    
	public void writeToParcel(Parcel dest, int flags)
	{
    	Logger.t("GUI", "(Utterance) saving", this.getClass().getSimpleName(), "writeToParcel", 171);
		// The id goes first because the restoring constructor reads it before the state marker.
		dest.writeInt(this.id);		
		this.currentState.writeToParcel(dest, flags);
    	Logger.t("GUI", "(Utterance) saved", this.getClass().getSimpleName(), "writeToParcel", 173);
	}

	// This is required to support Parcelable
	public static final Parcelable.Creator<Utterance> CREATOR = new Parcelable.Creator<Utterance>()
	{
	    public Utterance createFromParcel(Parcel in)
	    { return new Utterance(in); }
	    public Utterance[] newArray(int size)
	    { return new Utterance[size]; }
	};
}

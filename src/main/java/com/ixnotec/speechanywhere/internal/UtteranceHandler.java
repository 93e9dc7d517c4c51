/*
 * Keeps the list of live utterances and passes speech events on to them. A begin event removes
 * utterances that are speaking or finished and appends a new one. End, processed and abort events
 * go to every utterance in the list, and the current state of each one receives the request ids.
 * The query methods scan the list to report whether any utterance is speaking or waiting for a
 * result, and the whole list can be saved in and rebuilt from a Parcel.
 */
package com.ixnotec.speechanywhere.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.events.local.ScratchThatEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceAbortEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceBeginEvent;
import com.ixnotec.speechanywhere.internal.events.local.UtteranceEndEvent;
import com.ixnotec.speechanywhere.internal.events.server.UtteranceProcessedEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class UtteranceHandler implements Parcelable
{
	/**
	 * Kept in creation order; utterances in the processing state survive a new begin event, so
	 * several can be present at once.
	 */
	protected ArrayList<Utterance> utterances;

	public UtteranceHandler()
	{
		this.utterances = new ArrayList<Utterance>();
	}

	public void handleSpeechUtteranceBeginEvent(UtteranceBeginEvent ev)
	{
		// An explicit iterator lets entries be removed while the list is walked, without a
		// ConcurrentModificationException.
		Iterator<Utterance> iter = this.utterances.iterator();
		while (iter.hasNext())
		{
			Utterance ut = iter.next();
			// A leftover speaking utterance is dropped with a warning, so after this method the
			// new utterance is the only one speaking.
			if (ut.isSpeaking())
			{
				Logger.w("UtteranceState", "WARNING: speaking utterance still present when starting a new one", this.getClass().getSimpleName(), "handleSpeechUtteranceBeginEvent", 95);
				iter.remove();
			}
			else if (ut.isFinished())
			{
				iter.remove();
				Logger.i("UtteranceState", "Removing finished utterance.", this.getClass().getSimpleName(), "handleSpeechUtteranceBeginEvent", 99);
			}
		}
		Logger.i("UtteranceState", "Adding new utterance (" + ev.FirstRequestId + ").", this.getClass().getSimpleName(), "handleSpeechUtteranceBeginEvent", 102);
		this.utterances.add(new Utterance(ev.FirstRequestId));
		Logger.i("UtteranceState", this.utterances.size() + " utterances present.", this.getClass().getSimpleName(), "handleSpeechUtteranceBeginEvent", 104);
	}

	public void handleScratchThatEvent(ScratchThatEvent ev)
	{
		//Nothing
	}

	public void handleSpeechUtteranceEndEvent(UtteranceEndEvent ev)
	{
		// No utterance is selected here; each one gets the ids and its state decides whether the
		// event concerns it.
		for (Utterance ut : this.utterances)
			ut.flush(ev.FirstRequestId, ev.FlushAudioRequestId);
	}

	public void handleSpeechUtteranceProcessedEvent(UtteranceProcessedEvent ev)
	{
		for (Utterance ut : this.utterances)
			ut.handleUtteranceProcessed(ev.RequestId);
	}

	public void handleSpeechUtteranceAbortEvent(UtteranceAbortEvent ev)
	{
		for (Utterance ut : this.utterances)
			ut.abort(ev.FirstRequestId, ev.AbortRequestId);
	}

	public boolean isWaitingForResult()
	{
		// Becomes true at the first utterance in the processing state; an empty list gives false.
		boolean isWaitingForResult = false;
		for (Utterance ut : this.utterances)
		{
			if (ut.isProcessing())
			{
				isWaitingForResult = true;
				break;
			}
		}
		return isWaitingForResult;
	}

	public boolean isProcessing()
	{
		boolean isProcessing = false;
		for (Utterance ut : this.utterances)
		{
			// Unlike isWaitingForResult, a speaking utterance also counts here.
			if (ut.isSpeaking() || ut.isProcessing())
			{
				isProcessing = true;
				break;
			}
		}
		return isProcessing;
	}

	public boolean belongsToProcessingUtterance(int requestId)
	{
		// isProcessing is checked first, so belongsTo is only asked of processing utterances.
		for (Utterance ut : this.utterances)
			if (ut.isProcessing() && ut.belongsTo(requestId))
				return true;

		return false;
	}

	public void clear()
	{
		this.utterances.clear();
	}

	//-----------------------------------------------------------------------
	// Parcel methods
	//-----------------------------------------------------------------------
	
	public int describeContents()
	{
		return 0;
	}

	public UtteranceHandler(Parcel source)
	{
    	Logger.t("GUI", "(UtteranceHandler) restoring", this.getClass().getSimpleName(), "UtteranceHandler", 162);
    	this.utterances = new ArrayList<Utterance>();
    	// Reads the count first, then that many utterances in the order writeToParcel wrote them;
    	// each one is read straight from the same parcel rather than through its CREATOR.
    	int utteranceNum = source.readInt();
    	for (int i = 0; i < utteranceNum; i++)
    		this.utterances.add(new Utterance(source));
    	Logger.t("GUI", "(UtteranceHandler) restored", this.getClass().getSimpleName(), "UtteranceHandler", 164);
	}
	    
	public void writeToParcel(Parcel dest, int flags)
	{
    	Logger.t("GUI", "(UtteranceHandler) saving", this.getClass().getSimpleName(), "writeToParcel", 171);
		dest.writeInt(this.utterances.size());
		// Written inline so the restoring constructor can read each utterance directly
		for (Utterance ut : this.utterances)
			ut.writeToParcel(dest, flags);
    	Logger.t("GUI", "(UtteranceHandler) saved", this.getClass().getSimpleName(), "writeToParcel", 173);
	}

	// This is required to support Parcelable
	public static final Parcelable.Creator<UtteranceHandler> CREATOR = new Parcelable.Creator<UtteranceHandler>()
	{
	    public UtteranceHandler createFromParcel(Parcel in)
	    { return new UtteranceHandler(in); }
	    public UtteranceHandler[] newArray(int size)
	    { return new UtteranceHandler[size]; }
	};
}

/*
 * Terminal state of an utterance's state machine. Each event handler here only logs, so start,
 * flush, abort and processed events leave an utterance in this state unchanged. belongsTo answers
 * false for any request id, and isFinished is the only flag set. When parcelled it writes just its
 * type tag, which CREATOR reads before calling the Parcel constructor, so that constructor reads
 * nothing.
 */
package com.ixnotec.speechanywhere.internal.utterancestates;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.Utterance;

/**
 * Final Finished state, the final state for each utterance.
 */
public class UtteranceState_Finished extends UtteranceState implements Parcelable
{
    
    @Override
    public String toString()
    {
        return "FINISHED";
    }

    /**
     * CTOR
     */
    public UtteranceState_Finished()
    {
        super();
    }

    /**
     * Logs only; a start event does not move a finished utterance back into any earlier state.
     */
    @Override
    public void start(Utterance theUtterance, int firstPacketRequestId)
    {
        if (LOG_EVENTS)
        {
            Logger.t("UtteranceState", "start() @ " + toString(), this.getClass().getSimpleName(), "start", 11) ;
        }
    }

    @Override
    public void flush(Utterance theUtterance, int firstPacketRequestId, int flushAudioRequestId)
    {
        if (LOG_EVENTS)
        {
            Logger.t("UtteranceState", "flush() @ " + toString(), this.getClass().getSimpleName(), "flush", 15) ;
        }
    }
    /**
     * Aborting an already finished utterance changes nothing apart from the log line.
     */
    @Override
    public void abort(Utterance theUtterance, int firstPacketRequestId, int abortRequestId)
    {
        if (LOG_EVENTS)
        {
            Logger.t("UtteranceState", "abort() @ " + toString(), this.getClass().getSimpleName(), "abort", 19) ;
        }
    }

	@Override
	public void handleUtteranceProcessed(Utterance theUtterance, int flushAudioRequestId)
	{
        if (LOG_EVENTS)
        {
            Logger.t("UtteranceState", "handleUtteranceProcessed(flush=" + flushAudioRequestId + ") @ " + toString(), this.getClass().getSimpleName(), "handleUtteranceProcessed", 23) ;
        }
	}

    /**
     * False whatever the id, so a finished utterance claims no request id.
     */
    @Override
    public boolean belongsTo(Utterance theUtterance, int requestId)
    {
        if (LOG_EVENTS)
        {
            Logger.t("UtteranceState", "isInside() @ " + toString(), this.getClass().getSimpleName(), "belongsTo", 27) ;
        }

        return false;
    }

    @Override
    public boolean isSpeaking()
    {
        return false;
    }
    @Override
    public boolean isProcessing()
    {
        return false;
    }

    @Override
    public boolean isFinished()
    {
        return true;
    }

    // ------ Parcelable interface

    public int describeContents()
    {
        return 0;
    }

    /**
     * Reads nothing: the only value this state writes is the type tag, and CREATOR has already
     * read it by the time this runs.
     */
    public UtteranceState_Finished(Parcel source)
    {
        Logger.t("GUI", "(UtteranceState_Finished) restoring", this.getClass().getSimpleName(), "UtteranceState_Finished", 162);

        Logger.t("GUI", "(UtteranceState_Finished) restored", this.getClass().getSimpleName(), "UtteranceState_Finished", 164);
    }

    /**
     * Writes tag 3 and no fields; the Speaking and Processing states write tags 1 and 2, followed
     * by their packet ids.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        Logger.t("GUI", "(UtteranceState_Finished) saving", this.getClass().getSimpleName(), "writeToParcel", 171);

        // state type tag
        dest.writeInt(3);

        Logger.t("GUI", "(UtteranceState_Finished) saved", this.getClass().getSimpleName(), "writeToParcel", 173);
    }

    /** Parcel creator. */
    public static final Parcelable.Creator<UtteranceState_Finished> CREATOR
            = new Parcelable.Creator<UtteranceState_Finished>()
            {
                @Override
                public UtteranceState_Finished createFromParcel(Parcel in)
                {
                    // Drops the tag so the Parcel constructor starts on field data, of which this
                    // state has none.
                    in.readInt(); // state type tag
                    return new UtteranceState_Finished(in);
                }

                @Override
                public UtteranceState_Finished[] newArray(int size)
                {
                    return new UtteranceState_Finished[size];
                }
            };
}

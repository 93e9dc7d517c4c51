/*
 * Initial state of an utterance, holding only the id of its first packet. A flush whose first
 * packet id matches moves it to Processing, carrying that id plus the flush id, and a matching
 * abort moves it straight to Finished; both changes go through theUtterance.ChangeState. Start and
 * processed notifications only log, so a processed event arriving while still speaking has no
 * effect. isSpeaking is the only flag set, and belongsTo matches the first packet id.
 */
package com.ixnotec.speechanywhere.internal.utterancestates;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.Utterance;

/**
 * The Speaking state of an utterance
 * this is the first state of the utterance.
 * Following state can be either processing or finished
 */
public class UtteranceState_Speaking extends UtteranceState  implements Parcelable
{
    /**
     * Id of this utterance's first packet; flush, abort and belongsTo all compare against it.
     */
    private int firstPacketId;

    /**
     * CTOR
     */
    public UtteranceState_Speaking(int firstPacketId)
    {
    	super();
    	
        this.firstPacketId = firstPacketId;
    }

    @Override
    public String toString()
    {
        return "SPEAKING (firstPacketId=" + firstPacketId + ")";
    }

    @Override
    public void start(Utterance theUtterance, int firstPacketRequestId)
    {
        if (LOG_EVENTS)
        {
            Logger.t("UtteranceState", "start() @ " + toString(), this.getClass().getSimpleName(), "start", 17) ;
        }
    }

    @Override
    public void flush(Utterance theUtterance, int firstPacketRequestId, int flushAudioRequestId)
    {
        if (LOG_EVENTS)
        {
            Logger.t("UtteranceState", "flush() @ " + toString(), this.getClass().getSimpleName(), "flush", 21) ;
        }

        // Example with firstPacketId 4: flush(u, 4, 10) moves to Processing(4, 10), while flush(u,
        // 5, 10) concerns another first packet and leaves this one speaking.
        if (firstPacketRequestId == this.firstPacketId)
        {
        	theUtterance.ChangeState(new UtteranceState_Processing(this.firstPacketId, flushAudioRequestId));
        }
    }


    @Override
    public void abort(Utterance theUtterance, int firstPacketRequestId, int abortRequestId)
    {
        if (LOG_EVENTS)
        {
            Logger.t("UtteranceState", "abort() @ " + toString(), this.getClass().getSimpleName(), "abort", 28) ;
        }
        
        // A matching abort skips Processing entirely; abortRequestId is not kept.
        if (firstPacketRequestId == this.firstPacketId)
        {
        	theUtterance.ChangeState(new UtteranceState_Finished());
        }
    }

	/**
	 * No transition: processed notifications are acted on only in the Processing state, which
	 * holds the flush id to compare.
	 */
	@Override
	public void handleUtteranceProcessed(Utterance theUtterance, int flushAudioRequestId)
	{
        if (LOG_EVENTS)
        {
            Logger.t("UtteranceState", "handleUtteranceProcessed(flush=" + flushAudioRequestId + ") @ " + toString(), this.getClass().getSimpleName(), "handleUtteranceProcessed", 35) ;
        }
	}
	
    @Override
    public boolean belongsTo(Utterance theUtterance, int requestId)
    {
        if (LOG_EVENTS)
        {
            Logger.t("UtteranceState", "isInside() @ " + toString(), this.getClass().getSimpleName(), "belongsTo", 39) ;
        }

        return requestId == this.firstPacketId;
    }

    @Override
    public boolean isSpeaking()
    {
        return true;
    }

    @Override
    public boolean isProcessing()
    {
        return false;
    }

    @Override
    public boolean isFinished()
    {
        return false;
    }

    // ------ Parcelable interface

    public int describeContents()
    {
        return 0;
    }

    public UtteranceState_Speaking(Parcel source) 
    {
        Logger.t("GUI", "(UtteranceState_Speaking) restoring", this.getClass().getSimpleName(), "UtteranceState_Speaking", 162);

        this.firstPacketId = source.readInt();

        Logger.t("GUI", "(UtteranceState_Speaking) restored", this.getClass().getSimpleName(), "UtteranceState_Speaking", 164);
    }

    /**
     * Writes tag 1 then firstPacketId; the Parcel constructor reads the id back after CREATOR has
     * removed the tag.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        Logger.t("GUI", "(UtteranceState_Speaking) saving", this.getClass().getSimpleName(), "writeToParcel", 171);

        // state type tag
        dest.writeInt(1);

        dest.writeInt(this.firstPacketId);

        Logger.t("GUI", "(UtteranceState_Speaking) saved", this.getClass().getSimpleName(), "writeToParcel", 173);
    }

    /** Parcel creator. */
    public static final Parcelable.Creator<UtteranceState_Speaking> CREATOR
            = new Parcelable.Creator<UtteranceState_Speaking>()
            {
                @Override
                public UtteranceState_Speaking createFromParcel(Parcel in)
                {
                    // The tag must be read here, else the constructor would take it as
                    // firstPacketId.
                    in.readInt(); // state type tag
                    return new UtteranceState_Speaking(in);
                }

                @Override
                public UtteranceState_Speaking[] newArray(int size)
                {
                    return new UtteranceState_Speaking[size];
                }
            };
}

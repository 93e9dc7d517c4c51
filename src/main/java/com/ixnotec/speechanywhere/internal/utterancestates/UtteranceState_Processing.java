/*
 * Middle state of an utterance, created by the Speaking state's flush handling with the ids of the
 * first packet and of the flush packet. It moves to Finished through theUtterance.ChangeState on
 * two events: an abort whose first packet id matches, or a processed notification whose flush id
 * is equal to or above its own. Start and flush events only log, belongsTo matches the first
 * packet id alone, and isProcessing is the only flag set. Both ids are parcelled after the type
 * tag, in the order the Parcel constructor reads them back.
 */
package com.ixnotec.speechanywhere.internal.utterancestates;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.Utterance;

/**
 * Processing state, the utterance processing communication with the server.
 * this is the second state of the utterance.
 * The utterance stays in this state until its flush packet has been processed.
 * Following state is finished
 */
public class UtteranceState_Processing extends UtteranceState implements Parcelable
{
    /**
     * Id of the utterance's first packet, carried over from the Speaking state; abort and
     * belongsTo compare against it.
     */
    private int firstPacketId;
    /**
     * Id of the flush packet whose processed notification ends this state; lower ids leave it
     * waiting.
     */
    private int flushAudioPacketId;

    @Override
    public String toString()
    {
        return "PROCESSING (firstPacketId=" + firstPacketId + ", flushAudioPacketId=" + flushAudioPacketId + ")";
    }

    /**
     * CTOR
     */
    public UtteranceState_Processing(int firstPacketId, int flushAudioPacketId)
    {
        super();

        this.firstPacketId = firstPacketId;
        this.flushAudioPacketId = flushAudioPacketId;
    }

    /**
     * Start and flush are ignored here; only abort and processed notifications move this state on.
     */
    @Override
    public void start(Utterance theUtterance, int firstPacketRequestId)
    {
        if (LOG_EVENTS)
        {
            Logger.t("UtteranceState", "start() @ " + toString(), this.getClass().getSimpleName(), "start", 19) ;
        }
    }

    @Override
    public void flush(Utterance theUtterance, int firstPacketRequestId, int flushAudioRequestId)
    {
        if (LOG_EVENTS)
        {
            Logger.t("UtteranceState", "flush() @ " + toString(), this.getClass().getSimpleName(), "flush", 23) ;
        }
    }

    @Override
    public void abort(Utterance theUtterance, int firstPacketRequestId, int abortRequestId)
    {
        if (LOG_EVENTS)
        {
            Logger.t("UtteranceState", "abort() @ " + toString(), this.getClass().getSimpleName(), "abort", 27) ;
        }
        
        // Only the first packet id is compared; abortRequestId plays no part, and an abort for
        // another first packet leaves this state alone.
        if (firstPacketRequestId == this.firstPacketId)
        {
        	theUtterance.ChangeState(new UtteranceState_Finished());
        }
    }
    
	@Override
	public void handleUtteranceProcessed(Utterance theUtterance, int flushAudioRequestId)
	{
        if (LOG_EVENTS)
        {
            Logger.t("UtteranceState", "handleUtteranceProcessed(flush=" + flushAudioRequestId + ") @ " + toString(), this.getClass().getSimpleName(), "handleUtteranceProcessed", 34) ;
        }

        // Example with flushAudioPacketId 7: a notification for 5 is ignored, 7 finishes normally,
        // and 9 is above the expected id, so a warning is logged and the state is forced to
        // Finished anyway.
        if (flushAudioRequestId == this.flushAudioPacketId)
		{
			theUtterance.ChangeState(new UtteranceState_Finished());
		}
        else if (flushAudioRequestId > this.flushAudioPacketId)
        {
            Logger.w("UtteranceState", "UtteranceProcessed event(" + flushAudioRequestId + ") > this.flushAudioPacketId(" + this.flushAudioPacketId + "), forcing finished state.", this.getClass().getSimpleName(), "handleUtteranceProcessed", 38) ;

            theUtterance.ChangeState(new UtteranceState_Finished());
        }
    }

    @Override
    public boolean belongsTo(Utterance theUtterance, int requestId)
    {
        if (LOG_EVENTS)
        {
            Logger.t("UtteranceState", "isInside() @ " + toString(), this.getClass().getSimpleName(), "belongsTo", 43) ;
        }

        // The flush id is not checked, so only the first packet id links a request to this
        // utterance.
        return requestId == this.firstPacketId;
    }

    @Override
    public boolean isSpeaking()
    {
        return false;
    }

    @Override
    public boolean isProcessing()
    {
        return true;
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

    /**
     * Must read the ids in the order writeToParcel writes them: first packet id, then flush id.
     */
    public UtteranceState_Processing(Parcel source)
    {
        Logger.t("GUI", "(UtteranceState_Processing) restoring", this.getClass().getSimpleName(), "UtteranceState_Processing", 162);

        this.firstPacketId = source.readInt();
        this.flushAudioPacketId = source.readInt();

        Logger.t("GUI", "(UtteranceState_Processing) restored", this.getClass().getSimpleName(), "UtteranceState_Processing", 164);
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        Logger.t("GUI", "(UtteranceState_Processing) saving", this.getClass().getSimpleName(), "writeToParcel", 171);

        // state type tag
        dest.writeInt(2);
        
        dest.writeInt(this.firstPacketId);
        dest.writeInt(this.flushAudioPacketId);

        Logger.t("GUI", "(UtteranceState_Processing) saved", this.getClass().getSimpleName(), "writeToParcel", 173);
    }

    /** Parcel creator. */
    public static final Parcelable.Creator<UtteranceState_Processing> CREATOR
            = new Parcelable.Creator<UtteranceState_Processing>()
            {
                @Override
                public UtteranceState_Processing createFromParcel(Parcel in)
                {
                    // Consumes the type tag written ahead of the fields so the constructor starts
                    // at firstPacketId.
                    in.readInt(); // state type tag
                    return new UtteranceState_Processing(in);
                }

                @Override
                public UtteranceState_Processing[] newArray(int size)
                {
                    return new UtteranceState_Processing[size];
                }
            };
}

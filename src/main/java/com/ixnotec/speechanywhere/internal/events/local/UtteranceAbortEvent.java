/*
 * An event for an aborted utterance that holds two request ids: the first one and the abort one.
 * It is parcelled as the type name followed by both ints, and the private constructor reads them
 * back in that order.
 */
package com.ixnotec.speechanywhere.internal.events.local;

import android.os.Parcel;

import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class UtteranceAbortEvent extends SpeechEvent {
    public int FirstRequestId;
    public int AbortRequestId;

    @Override
    public String toString() {
        return "UtteranceEnd [first=" + FirstRequestId + ", abort="
                + AbortRequestId + "]";
    }

    /**
     * Both ids are stored as given; no range is checked.
     */
    public UtteranceAbortEvent(int firstRequestId, int abortRequestId) {
        FirstRequestId = firstRequestId;
        AbortRequestId = abortRequestId;
        EventType = SpeechEventType.UtteranceAbort;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is type name, FirstRequestId, then AbortRequestId; the reader relies on this
        // order.
        dest.writeString(EventType.name());
        dest.writeInt(FirstRequestId);
        dest.writeInt(AbortRequestId);
    }

    public static final Creator<UtteranceAbortEvent> CREATOR = new Creator<UtteranceAbortEvent>()
    {
        @Override
        public UtteranceAbortEvent createFromParcel(Parcel in)
        {
            return new UtteranceAbortEvent(in);
        }

        @Override
        public UtteranceAbortEvent[] newArray(int size)
        {
            return new UtteranceAbortEvent[size];
        }
    };

    /**
     * Reads the two ints in the order they were written; swapping the two reads would swap the
     * ids.
     */
    private UtteranceAbortEvent(Parcel in) {
        EventType = SpeechEventType.valueOf(in.readString());
        FirstRequestId = in.readInt();
        AbortRequestId = in.readInt();
    }
}

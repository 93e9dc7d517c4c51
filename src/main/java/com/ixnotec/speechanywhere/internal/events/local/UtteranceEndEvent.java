/*
 * An utterance-end event that holds two request ids: the first one and the flush-audio one. It is
 * parcelled as the type name followed by both ints, and the private constructor reads them back in
 * that order.
 */
package com.ixnotec.speechanywhere.internal.events.local;

import android.os.Parcel;

import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class UtteranceEndEvent extends SpeechEvent {
    public int FirstRequestId;
    public int FlushAudioRequestId;

    @Override
    public String toString() {
        return "UtteranceEnd [first=" + FirstRequestId + ", flush="
                + FlushAudioRequestId + "]";
    }

    public UtteranceEndEvent(int firstRequestId, int flushAudioRequestId) {
        FirstRequestId = firstRequestId;
        FlushAudioRequestId = flushAudioRequestId;
        EventType = SpeechEventType.UtteranceEnd;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is type name, FirstRequestId, then FlushAudioRequestId; the reader relies on this
        // order.
        dest.writeString(EventType.name());
        dest.writeInt(FirstRequestId);
        dest.writeInt(FlushAudioRequestId);
    }

    public static final Creator<UtteranceEndEvent> CREATOR = new Creator<UtteranceEndEvent>()
    {
        @Override
        public UtteranceEndEvent createFromParcel(Parcel in)
        {
            return new UtteranceEndEvent(in);
        }

        @Override
        public UtteranceEndEvent[] newArray(int size)
        {
            return new UtteranceEndEvent[size];
        }
    };

    /**
     * Reads the two ints in the order they were written; swapping the two reads would swap the
     * ids.
     */
    private UtteranceEndEvent(Parcel in) {
        EventType = SpeechEventType.valueOf(in.readString());
        FirstRequestId = in.readInt();
        FlushAudioRequestId = in.readInt();
    }
}

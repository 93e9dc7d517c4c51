/*
 * An event marking that recording has stopped, with no data beyond its type. Its parcel holds only
 * the type name, which the private constructor reads back.
 */
package com.ixnotec.speechanywhere.internal.events.local;

import android.os.Parcel;

import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class RecordingStoppedEvent extends SpeechEvent {

    public RecordingStoppedEvent() {
        EventType = SpeechEventType.RecordingStopped;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type name is the only entry in the parcel.
        dest.writeString(EventType.name());
    }

    public static final Creator<RecordingStoppedEvent> CREATOR = new Creator<RecordingStoppedEvent>()
    {
        @Override
        public RecordingStoppedEvent createFromParcel(Parcel in)
        {
            return new RecordingStoppedEvent(in);
        }

        @Override
        public RecordingStoppedEvent[] newArray(int size)
        {
            return new RecordingStoppedEvent[size];
        }
    };

    /**
     * The type is taken from the parcel, so it must have been written by writeToParcel above;
     * valueOf throws on an unknown name.
     */
    private RecordingStoppedEvent(Parcel in) {
        EventType = SpeechEventType.valueOf(in.readString());
    }

}

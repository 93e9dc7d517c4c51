/*
 * An event with no data beyond its Idle type. Its parcel holds only the type name, which the
 * private constructor reads back.
 */
package com.ixnotec.speechanywhere.internal.events.local;

import android.os.Parcel;

import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class IdleEvent extends SpeechEvent {
    public IdleEvent() {
        EventType = SpeechEventType.Idle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type name is the only entry, written first, as every event in this package does.
        dest.writeString(EventType.name());
    }

    public static final Creator<IdleEvent> CREATOR = new Creator<IdleEvent>()
    {
        @Override
        public IdleEvent createFromParcel(Parcel in)
        {
            return new IdleEvent(in);
        }

        @Override
        public IdleEvent[] newArray(int size)
        {
            return new IdleEvent[size];
        }
    };

    /**
     * The type is taken from the parcel, so it must have been written by writeToParcel above.
     */
    private IdleEvent(Parcel in) {
        EventType = SpeechEventType.valueOf(in.readString());
    }
}

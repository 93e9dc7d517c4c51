/*
 * A client-side error event that carries a ClientErrorEventValue. It is parcelled as the type name
 * and then the value name, and both are read back through Enum.valueOf.
 */
package com.ixnotec.speechanywhere.internal.events.local;

import android.os.Parcel;

import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class ClientErrorEvent extends SpeechEvent {

    public ClientErrorEventValue Value;

    public ClientErrorEvent(ClientErrorEventValue v) {
        Value = v;
        EventType = SpeechEventType.ClientError;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(EventType.name());
        // Value must be non-null here, because name() is called on it.
        dest.writeString(Value.name());
    }

    public static final Creator<ClientErrorEvent> CREATOR = new Creator<ClientErrorEvent>()
    {
        @Override
        public ClientErrorEvent createFromParcel(Parcel in)
        {
            return new ClientErrorEvent(in);
        }

        @Override
        public ClientErrorEvent[] newArray(int size)
        {
            return new ClientErrorEvent[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel wrote them; valueOf throws
     * IllegalArgumentException for a name that matches no constant.
     */
    private ClientErrorEvent(Parcel in) {
        EventType = SpeechEventType.valueOf(in.readString());
        Value = ClientErrorEventValue.valueOf(in.readString());
    }
}

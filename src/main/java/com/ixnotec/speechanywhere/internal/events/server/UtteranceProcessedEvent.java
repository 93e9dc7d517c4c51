/*
 * Represents the server's notice that an utterance, identified by its integer request id, has been
 * processed. storeXMLValue is fed one tag name and value at a time and keeps only RequestId. The
 * Parcelable code writes the event type's enum name and then the request id, and the private
 * constructor reads them back in that same order.
 */
package com.ixnotec.speechanywhere.internal.events.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class UtteranceProcessedEvent extends SpeechServerEvent {
    public UtteranceProcessedEvent()
    {
        EventType = SpeechEventType.UtteranceProcessed;
    }

    @Override
    public boolean storeXMLValue(String name, String currentValue) {
        // Tag names match case-insensitively. A null value is logged and rejected with false. A
        // non-numeric value such as "12a" makes parseInt throw, which is also logged and returns
        // false.
        if (name.equalsIgnoreCase("RequestId")) {
            try {
                if (currentValue != null) {
                    RequestId = Integer.parseInt(currentValue);
                }
                else {
                    Logger.w("Serializer", "Empty " + name + " in " + getClass().getSimpleName() + ": [" + currentValue + "]", this.getClass().getSimpleName(), "store", 29);
                    return false;
                }
            } catch (java.lang.NumberFormatException e) {
                Logger.w("Serializer", "Error parsing RequestID [" + currentValue + "] as an integer.", this.getClass().getSimpleName(), "store", 42);
                return false;
            }
        }
        else if (name.equalsIgnoreCase("EventType")) {
        }
        else {
            // Unknown tags are only logged; the method still returns true, so they do not fail the
            // parse.
            Logger.w("Serializer", "Unknown tag: [" + name + "], val=[" + currentValue + "]", this.getClass().getSimpleName(), "store", 19);
        }

        return true;
    }

    // START Parcelable interface
    public int describeContents() {
        return 0;
    }
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (type name, then id) must match the reads in the private Parcel
        // constructor.
        dest.writeString(EventType.name());
        dest.writeInt(RequestId);
    }
    public static final Parcelable.Creator<UtteranceProcessedEvent> CREATOR = new Parcelable.Creator<UtteranceProcessedEvent>() {
        public UtteranceProcessedEvent createFromParcel(Parcel in) {
            return new UtteranceProcessedEvent(in);
        }
        public UtteranceProcessedEvent[] newArray(int size) {
            return new UtteranceProcessedEvent[size];
        }
    };
    private UtteranceProcessedEvent(Parcel in) {
        // valueOf throws IllegalArgumentException if the string read is not a SpeechEventType
        // constant name.
        EventType = SpeechEventType.valueOf(in.readString());
        RequestId = in.readInt();
    }
    // END Parcelable interface

    @Override
    public String toString() {
        return "UtteranceProcessed [" + RequestId + "]";
    }

}

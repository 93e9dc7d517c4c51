/*
 * Carries a server notice that a field's value changed. It holds the field's identifiers together
 * with the new Value and the Type and ValueType strings that describe it. Every field but
 * RequestId is a string stored verbatim. storeXMLValue fills them one tag at a time, and
 * writeToParcel and the private Parcel constructor pass them between processes in one fixed order.
 * SpeechServerEvent.create maps the ValueChanged type to this class.
 */
package com.ixnotec.speechanywhere.internal.events.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class SpeechValueChangedEvent extends SpeechServerEvent {
    public String DataKey;
    public String Name;
    public String NodeAddressString;
    /**
     * Type, Value and ValueType are kept as raw text; nothing here converts Value according to
     * ValueType.
     */
    public String Type;
    public String Value;
    public String ValueType;

    /**
     * Sets ValueChanged here, since storeXMLValue ignores the EventType tag.
     */
    public SpeechValueChangedEvent() {
        super();
        this.EventType = SpeechEventType.ValueChanged;
    }

    /**
     * Each known tag is matched case-insensitively and stored as given. A null value for any of
     * them logs and returns false, and so does a RequestId that Integer.parseInt rejects, such as
     * "abc". Unlike the texts in ReplaceTextEvent, a null Value is rejected rather than stored as
     * an empty string. Unknown tags are logged and return true.
     */
    @Override
    public boolean storeXMLValue(String tag, String val) {
        if (tag.equalsIgnoreCase("RequestId")) {
            try {
                if (val != null) {
                    this.RequestId = Integer.parseInt(val);
                } else {
                    Logger.w("Serializer", "Empty " + tag + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
                    return false;
                }
            } catch (NumberFormatException nfe) {
                Logger.w("Serializer", "Error parsing RequestID [" + val + "] as an integer.", this.getClass().getSimpleName(), "store", 42);
                return false;
            }
        } else if (tag.equalsIgnoreCase("DataKey")) {
            if (val != null) {
                this.DataKey = val;
            } else {
                Logger.w("Serializer", "Empty " + tag + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
                return false;
            }
        } else if (tag.equalsIgnoreCase("Name")) {
            if (val != null) {
                this.Name = val;
            } else {
                Logger.w("Serializer", "Empty " + tag + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
                return false;
            }
        } else if (tag.equalsIgnoreCase("NodeAddressString")) {
            if (val != null) {
                this.NodeAddressString = val;
            } else {
                Logger.w("Serializer", "Empty " + tag + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
                return false;
            }
        } else if (tag.equalsIgnoreCase("Type")) {
            if (val != null) {
                this.Type = val;
            } else {
                Logger.w("Serializer", "Empty " + tag + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
                return false;
            }
        } else if (tag.equalsIgnoreCase("Value")) {
            if (val != null) {
                this.Value = val;
            } else {
                Logger.w("Serializer", "Empty " + tag + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
                return false;
            }
        } else if (tag.equalsIgnoreCase("ValueType")) {
            if (val != null) {
                this.ValueType = val;
            } else {
                Logger.w("Serializer", "Empty " + tag + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
                return false;
            }
        } else if (tag.equalsIgnoreCase("EventType")) {
            // Ignore for now
        } else {
            // Unknown tags are logged and skipped, and the call still succeeds.
            Logger.w("Serializer", "Unknown tag: [" + tag + "], val=[" + val + "]", this.getClass().getSimpleName(), "store", 48);
        }
        return true;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parcel reads go by position, so these writes must stay in the same order as the reads in
        // the private Parcel constructor.
        out.writeString(this.EventType.name());
        out.writeInt(this.RequestId);
        out.writeString(this.DataKey);
        out.writeString(this.Name);
        out.writeString(this.NodeAddressString);
        out.writeString(this.Type);
        out.writeString(this.Value);
        out.writeString(this.ValueType);
    }

    /**
     * Android finds this public static CREATOR by name to rebuild instances; newArray returns an
     * array of nulls.
     */
    public static final Parcelable.Creator<SpeechValueChangedEvent> CREATOR = new Parcelable.Creator<SpeechValueChangedEvent>() {
        public SpeechValueChangedEvent createFromParcel(Parcel in) {
            return new SpeechValueChangedEvent(in);
        }

        public SpeechValueChangedEvent[] newArray(int size) {
            return new SpeechValueChangedEvent[size];
        }
    };

    private SpeechValueChangedEvent(Parcel in) {
        // Reads the fields in the order writeToParcel wrote them, starting with the enum name that
        // valueOf turns back into the type.
        this.EventType = SpeechEventType.valueOf(in.readString());
        this.RequestId = in.readInt();
        this.DataKey = in.readString();
        this.Name = in.readString();
        this.NodeAddressString = in.readString();
        this.Type = in.readString();
        this.Value = in.readString();
        this.ValueType = in.readString();
    }
}

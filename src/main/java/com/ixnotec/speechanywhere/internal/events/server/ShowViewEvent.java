/*
 * Carries a server request to show a view, holding a view name and a URL alongside the request id.
 * storeXMLValue parses it tag by tag, and it passes between processes as an Android Parcelable.
 * The parcel writer and the private Parcel constructor share one field order: type name, request
 * id, view name, URL.
 */
package com.ixnotec.speechanywhere.internal.events.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class ShowViewEvent extends SpeechServerEvent {
    public String ViewName;
    public String Url;

    public ShowViewEvent() {
        super();
        this.EventType = SpeechEventType.ShowView;
    }

    /**
     * Tags are matched case-insensitively. A null value for RequestId, ViewName or Url, or a
     * RequestId that is not an integer, logs and returns false. Unknown tags are logged and return
     * true.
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
        } else if (tag.equalsIgnoreCase("ViewName")) {
            if (val != null) {
                this.ViewName = val;
            } else {
				Logger.w("Serializer", "Empty " + tag + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
                return false;
            }
        } else if (tag.equalsIgnoreCase("Url")) {
			if (val != null) {
				this.Url = val;
			} else {
				Logger.w("Serializer", "Empty " + tag + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
				return false;
			}
        } else if (tag.equalsIgnoreCase("EventType")) {
            // Ignore for now
        } else {
            Logger.w("Serializer", "Unknown tag: [" + tag + "], val=[" + val + "]", this.getClass().getSimpleName(), "store", 23);
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Keep this sequence in step with the private Parcel constructor below, since reads go by
        // position.
        out.writeString(this.EventType.name());
        out.writeInt(this.RequestId);
        out.writeString(this.ViewName);
        out.writeString(this.Url);
    }

    /**
     * Android resolves this public static CREATOR by name to rebuild instances; newArray only
     * allocates.
     */
    public static final Parcelable.Creator<ShowViewEvent> CREATOR = new Parcelable.Creator<ShowViewEvent>() {
        public ShowViewEvent createFromParcel(Parcel in) {
            return new ShowViewEvent(in);
        }

        public ShowViewEvent[] newArray(int size) {
            return new ShowViewEvent[size];
        }
    };

    private ShowViewEvent(Parcel in) {
        // The enum name written first is turned back into the type with valueOf before the rest is
        // read.
        this.EventType = SpeechEventType.valueOf(in.readString());
        this.RequestId = in.readInt();
        this.ViewName = in.readString();
        this.Url = in.readString();
    }

    @Override
    public String toString() {
        // Appends to the base text with no separator, so RequestId 5 and Url "u" give "ShowView
        // [5]url=u". ViewName is not shown.
        return super.toString() + "url=" + Url;
    }
}

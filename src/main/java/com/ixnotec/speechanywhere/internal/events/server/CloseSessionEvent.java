/*
 * Signals that the server closed the session; its only data is the inherited request id.
 * storeXMLValue parses that id from XML, and the Parcel form is the event type name followed by
 * the id.
 */
package com.ixnotec.speechanywhere.internal.events.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class CloseSessionEvent extends SpeechServerEvent {
	public CloseSessionEvent() {
		super.EventType = SpeechEventType.CloseSession;
	}
	
	@Override
	public boolean storeXMLValue(String localName, String val) {
		if (localName.equalsIgnoreCase("RequestId")) {
			try {
				if (val != null) {
					RequestId = Integer.parseInt(val);
				} else {
					Logger.w("Serializer", "Empty " + localName + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
					return false;
				}
			} catch (NumberFormatException e) {
				Logger.w("Serializer", "Error parsing RequestID [" + val +"] as an integer.", this.getClass().getSimpleName(), "store", 42);
				return false;
			}
			return true;
		} else if (localName.equalsIgnoreCase("EventType")) {
			// ignore
		} else {
			Logger.w("Serializer", "Unknown tag: [" + localName + "], val=[" + val + "]", this.getClass().getSimpleName(), "store", 23);
			return true;
		}
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(EventType.name());
		// Must stay in step with the reads in the private constructor.
		dest.writeInt(RequestId);
	}

	public static final Parcelable.Creator<CloseSessionEvent> CREATOR =
			new Parcelable.Creator<CloseSessionEvent>() {

		public CloseSessionEvent createFromParcel(Parcel in) {
			return new CloseSessionEvent(in);
		}

		public CloseSessionEvent[] newArray(int size) {
			return new CloseSessionEvent[size];
		}
	};
	
	private CloseSessionEvent(Parcel in) {
		// Rebuilds EventType from the parcel rather than from the constructor default, so it holds
		// whatever name was written.
		EventType = SpeechEventType.valueOf(in.readString());
		RequestId = in.readInt();
	}
}

/*
 * Carries a new recording level from the server, set by storeXMLValue during XML parsing or
 * restored from a Parcel. Only RequestId and RecordingLevel are read from tags. EventType is fixed
 * by the constructor, so its tag is ignored. The Parcel order is type name, request id, then
 * level.
 */
package com.ixnotec.speechanywhere.internal.events.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class ChangeRecordingValueEvent extends SpeechServerEvent {
	public int RecordingLevel;
	
	public ChangeRecordingValueEvent() {
		super.EventType = SpeechEventType.ChangeRecordingValue;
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
			
		} else if (localName.equalsIgnoreCase("RecordingLevel")) {
			// Both null and unparseable text end in false: "12a", for example, logs a parse
			// warning and leaves RecordingLevel unchanged.
			try {
				if (val != null) {
					RecordingLevel = Integer.parseInt(val);
				} else {
					Logger.w("Serializer", "Empty " + localName + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
					return false;
				}
			} catch (NumberFormatException e) {
				Logger.w("Serializer", "Error parsing RecordingLevel [" + val +"] as an integer.", this.getClass().getSimpleName(), "store", 42);
				return false;
			}
			return true;
		} else if (localName.equalsIgnoreCase("EventType")) {
			// ignore
		} else {
			// Unknown tags only log a warning and do not fail the parse.
			Logger.w("Serializer", "Unknown tag: [" + localName + "], val=[" + val + "]", this.getClass().getSimpleName(), "store", 22);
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
		// The reads in the private constructor must follow this same sequence.
		dest.writeString(EventType.name());
		dest.writeInt(RequestId);
		dest.writeInt(RecordingLevel);
	}

	public static final Parcelable.Creator<ChangeRecordingValueEvent> CREATOR =
			new Parcelable.Creator<ChangeRecordingValueEvent>() {

		public ChangeRecordingValueEvent createFromParcel(Parcel in) {
			return new ChangeRecordingValueEvent(in);
		}

		public ChangeRecordingValueEvent[] newArray(int size) {
			return new ChangeRecordingValueEvent[size];
		}
	};
	
	private ChangeRecordingValueEvent(Parcel in) {
		EventType = SpeechEventType.valueOf(in.readString());
		RequestId = in.readInt();
		// The level is read back directly as an int, with no range check, just as parsing applies
		// none.
		RecordingLevel = in.readInt();
	}
}

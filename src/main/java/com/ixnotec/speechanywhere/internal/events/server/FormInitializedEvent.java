/*
 * Signals that a form finished initializing, carrying only the event type and a request id;
 * storeXMLValue fills the id from XML, and both values round-trip through a Parcel.
 */
package com.ixnotec.speechanywhere.internal.events.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class FormInitializedEvent extends SpeechServerEvent {
	/**
	 * The constructor fixes the event type, which is why storeXMLValue ignores an EventType tag.
	 */
	public FormInitializedEvent() {
		super();
		this.EventType = SpeechEventType.FormInitialized;
	}

	@Override
	public boolean storeXMLValue(String localName, String currentValue) {
		// Only a null or non-integer RequestId returns false; any other tag is at most logged and
		// still accepted.
		if (localName.equalsIgnoreCase("RequestId")) {
			try {
				if (currentValue != null) {
					this.RequestId = Integer.parseInt(currentValue);
				}
				else {
					Logger.w("Serializer", "Empty " + localName + " in " + this.getClass().getSimpleName() + ": [" + currentValue + "]", this.getClass().getSimpleName(), "store", 29);
					return false;
				}
			} catch( NumberFormatException e) {
				Logger.w("Serializer", "Error parsing RequestID [" + currentValue + "] as an integer.", this.getClass().getSimpleName(), "store", 42);
				return false;
			}
		}
		else if (localName.equalsIgnoreCase("EventType")) {
			// Skip
		}
		else {
			Logger.w("Serializer", "Unknown tag: [" + localName + "], val=[" + currentValue + "]", this.getClass().getSimpleName(), "store", 19);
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
		// The Parcel constructor reads the type name and then the int, so this order must stay in
		// step with it.
		dest.writeString(EventType.name());
		dest.writeInt(RequestId);
	}

	public static final Parcelable.Creator<FormInitializedEvent> CREATOR = new Parcelable.Creator<FormInitializedEvent>() {
		@Override
		public FormInitializedEvent createFromParcel(Parcel in) {
			return new FormInitializedEvent(in);
		}

		@Override
		public FormInitializedEvent[] newArray(int size) {
			return new FormInitializedEvent[size];
		}
	};

	private FormInitializedEvent(Parcel in) {
		// valueOf rebuilds the type from the name() written above.
		EventType = SpeechEventType.valueOf(in.readString());
		RequestId = in.readInt();
	}
}

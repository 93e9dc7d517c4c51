/*
 * Holds a server error report. storeXMLValue fills RequestId and an ErrorEventValue from XML tag
 * values, and writeToParcel and the private Parcel constructor round-trip the event type, request
 * id and the value's name in that order.
 */
package com.ixnotec.speechanywhere.internal.events.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class ErrorEvent extends SpeechServerEvent {

	public ErrorEvent() {
		super();
		this.EventType = SpeechEventType.Error;
	}

	@Override
	public boolean storeXMLValue(String localName, String currentValue) {
		// Returns false for a missing or non-integer RequestId or an unrecognized Value; other
		// unknown tags are only logged.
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
		else if (localName.equalsIgnoreCase("Value")) {
			// Names match ignoring case, so "out_of_resources" sets OUT_OF_RESOURCES; a null value
			// matches nothing and reaches the warning below.
			for (ErrorEventValue ee : ErrorEventValue.values()) {
				if (ee.name().equalsIgnoreCase(currentValue)) {
					Value = ee;
					return true;
				}
			}
			Logger.w("Serializer", "Unknown Value in ErrorEvent: [" + currentValue + "]", this.getClass().getSimpleName(), "store", 29);
			return false;
		}
		else if (localName.equalsIgnoreCase("EventType")) {
			// Skip
		}
		else {
			Logger.w("Serializer", "Unknown tag: [" + localName + "], val=[" + currentValue + "]", this.getClass().getSimpleName(), "store", 29);
			return true;
		}
		return true;
	}

	/**
	 * Null until a Value tag matches; writeToParcel calls name() on it, so it must be set before
	 * parcelling.
	 */
	public ErrorEventValue Value;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(EventType.name());
		dest.writeInt(RequestId);
		dest.writeString(Value.name());
	}

	public static final Parcelable.Creator<ErrorEvent> CREATOR = new Parcelable.Creator<ErrorEvent>() {
		@Override
		public ErrorEvent createFromParcel(Parcel in) {
			return new ErrorEvent(in);
		}

		@Override
		public ErrorEvent[] newArray(int size) {
			return new ErrorEvent[size];
		}
	};

	private ErrorEvent(Parcel in) {
		EventType = SpeechEventType.valueOf(in.readString());
		RequestId = in.readInt();
		// valueOf needs the exact constant name, which writeToParcel supplies through name().
		Value = ErrorEventValue.valueOf(in.readString());
	}

	@Override
	public String toString() {
		return super.toString() + " Error value = " + Value;
	}
}

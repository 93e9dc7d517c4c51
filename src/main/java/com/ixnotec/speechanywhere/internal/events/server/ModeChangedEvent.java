/*
 * Carries a new mode string and request id for a mode-change event. storeXMLValue fills them from
 * XML tag values, and writeToParcel and the private Parcel constructor round-trip type, id and
 * Mode in that order.
 */
package com.ixnotec.speechanywhere.internal.events.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class ModeChangedEvent extends SpeechServerEvent {
	public ModeChangedEvent() {
		super();
		this.EventType = SpeechEventType.ModeChanged;
	}

	@Override
	public boolean storeXMLValue(String localName, String currentValue) {
		// A null or non-integer RequestId, or a null Mode, returns false; other unknown tags are
		// only logged and still return true.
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
		else if (localName.equalsIgnoreCase("Mode")) {
			if (currentValue != null) {
				// Stored as given with no check against known modes, so any non-null text, even an
				// empty one, is accepted.
				this.Mode = currentValue;
			}
			else {
				Logger.w("Serializer", "Empty " + localName + " in " + this.getClass().getSimpleName() + ": [" + currentValue + "]", this.getClass().getSimpleName(), "store", 29);
				return false;
			}
		}
		else if (localName.equalsIgnoreCase("EventType")) {
			// Skip
		}
		else {
			Logger.w("Serializer", "Unknown tag: [" + localName + "], val=[" + currentValue + "]", this.getClass().getSimpleName(), "store", 23);
			return true;
		}
		return true;
	}

	/**
	 * Null until a Mode tag is stored; writeString handles null, so the event can still be
	 * parcelled.
	 */
	public String Mode;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(EventType.name());
		dest.writeInt(RequestId);
		dest.writeString(Mode);
	}

	public static final Parcelable.Creator<ModeChangedEvent> CREATOR = new Parcelable.Creator<ModeChangedEvent>() {
		@Override
		public ModeChangedEvent createFromParcel(Parcel in) {
			return new ModeChangedEvent(in);
		}

		@Override
		public ModeChangedEvent[] newArray(int size) {
			return new ModeChangedEvent[size];
		}
	};

	private ModeChangedEvent(Parcel in) {
		EventType = SpeechEventType.valueOf(in.readString());
		// Reads in the order writeToParcel writes: the type name, the int id, then Mode.
		RequestId = in.readInt();
		Mode = in.readString();
	}
}

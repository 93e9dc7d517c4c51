/*
 * Describes a focus change reported by the server, holding four text fields (DataKey, Name,
 * NodeAddressString and Mode) plus the request id. storeXMLValue fills them one tag at a time.
 * writeToParcel and the private Parcel constructor round-trip them in one fixed order.
 */
package com.ixnotec.speechanywhere.internal.events.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class FocusChangedEvent extends SpeechServerEvent {
	public FocusChangedEvent() {
		super();
		this.EventType = SpeechEventType.FocusChanged;
	}

	@Override
	public String toString() {
		// Fields whose tag never arrived print as null, since none of them has a default.
		return "FocusChanged [" + RequestId + "] DataKey=" + DataKey + ", Name=" + Name + ", NodeAddressString=" + NodeAddressString + ", Mode=" + Mode;
	}

	@Override
	public boolean storeXMLValue(String localName, String currentValue) {
		// Each recognized tag with a null value logs a warning and returns false so the caller can
		// see the field failed; unknown tags are logged but return true, and EventType is skipped
		// because the constructor set it.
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
		else if (localName.equalsIgnoreCase("DataKey")) {
			// An empty string is kept as given; only null counts as missing.
			if (currentValue != null) {
				this.DataKey = currentValue;
			}
			else {
				Logger.w("Serializer", "Empty " + localName + " in " + this.getClass().getSimpleName() + ": [" + currentValue + "]", this.getClass().getSimpleName(), "store", 29);
				return false;
			}
		}
		else if (localName.equalsIgnoreCase("Name")) {
			if (currentValue != null) {
				this.Name = currentValue;
			}
			else {
				Logger.w("Serializer", "Empty " + localName + " in " + this.getClass().getSimpleName() + ": [" + currentValue + "]", this.getClass().getSimpleName(), "store", 29);
				return false;
			}
		}
		else if (localName.equalsIgnoreCase("NodeAddressString")) {
			if (currentValue != null) {
				this.NodeAddressString = currentValue;
			}
			else {
				Logger.w("Serializer", "Empty " + localName + " in " + this.getClass().getSimpleName() + ": [" + currentValue + "]", this.getClass().getSimpleName(), "store", 29);
				return false;
			}
		}
		else if (localName.equalsIgnoreCase("Mode")) {
			if (currentValue != null) {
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
			Logger.w("Serializer", "Unknown tag: [" + localName + "], val=[" + currentValue + "]", this.getClass().getSimpleName(), "store", 43);
			return true;
		}
		return true;
	}

	/**
	 * These stay null until their tag arrives; Parcel.writeString accepts null, so a partly filled
	 * event can still be parcelled.
	 */
	public String DataKey;
	public String Name;
	public String NodeAddressString;
	public String Mode;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must match the order the Parcel constructor reads: type, id, DataKey, Name,
		// NodeAddressString, Mode.
		dest.writeString(EventType.name());
		dest.writeInt(RequestId);
		dest.writeString(DataKey);
		dest.writeString(Name);
		dest.writeString(NodeAddressString);
		dest.writeString(Mode);
	}

	public static final Parcelable.Creator<FocusChangedEvent> CREATOR = new Parcelable.Creator<FocusChangedEvent>() {
		@Override
		public FocusChangedEvent createFromParcel(Parcel in) {
			return new FocusChangedEvent(in);
		}

		@Override
		public FocusChangedEvent[] newArray(int size) {
			return new FocusChangedEvent[size];
		}
	};

	private FocusChangedEvent(Parcel in) {
		// EventType is rebuilt with valueOf, so it relies on the exact name() written first.
		EventType = SpeechEventType.valueOf(in.readString());
		RequestId = in.readInt();
		DataKey = in.readString();
		Name = in.readString();
		NodeAddressString = in.readString();
		Mode = in.readString();
	}
}

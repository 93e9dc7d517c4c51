/*
 * Carries a view name and request id for a hide-view event. storeXMLValue fills them from XML tag
 * values, and they round-trip through a Parcel in the order type, id, ViewName.
 */
package com.ixnotec.speechanywhere.internal.events.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class HideViewEvent extends SpeechServerEvent {
	public HideViewEvent() {
		super();
		this.EventType = SpeechEventType.HideView;
	}

	@Override
	public boolean storeXMLValue(String localName, String currentValue) {
		// Returns false when RequestId is null or not an integer, or when ViewName is null;
		// unknown tags are logged and accepted, and EventType is skipped since the constructor set
		// it.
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
		else if (localName.equalsIgnoreCase("ViewName")) {
			if (currentValue != null) {
				this.ViewName = currentValue;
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
	 * Null until a ViewName tag arrives; writeString and readString carry null through the Parcel
	 * unchanged.
	 */
	public String ViewName;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep this in step with the Parcel constructor, which reads type, id and view name in
		// this order.
		dest.writeString(EventType.name());
		dest.writeInt(RequestId);
		dest.writeString(ViewName);
	}

	public static final Parcelable.Creator<HideViewEvent> CREATOR = new Parcelable.Creator<HideViewEvent>() {
		@Override
		public HideViewEvent createFromParcel(Parcel in) {
			return new HideViewEvent(in);
		}

		@Override
		public HideViewEvent[] newArray(int size) {
			return new HideViewEvent[size];
		}
	};

	private HideViewEvent(Parcel in) {
		// Relies on the exact constant name written by writeToParcel.
		EventType = SpeechEventType.valueOf(in.readString());
		RequestId = in.readInt();
		ViewName = in.readString();
	}
}

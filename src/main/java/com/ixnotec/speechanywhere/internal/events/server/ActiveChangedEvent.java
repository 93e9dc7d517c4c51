/*
 * Holds an active-state change reported by the server: a flag plus three strings. The fields are
 * filled one XML element at a time through storeXMLValue, or rebuilt from a Parcel. The parser
 * calls storeXMLValue once per element with its local name and text. writeToParcel and the private
 * Parcel constructor must keep the same field order: type name, request id, active flag, data key,
 * name, node address.
 */
package com.ixnotec.speechanywhere.internal.events.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class ActiveChangedEvent extends SpeechServerEvent {
	public boolean Active;
	public String DataKey;
	public String Name;
	public String NodeAddressString;
	
	public ActiveChangedEvent() {
		super.EventType = SpeechEventType.ActiveChanged;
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
			
		} else if (localName.equalsIgnoreCase("Active")) {
			if (val != null) {
				// Only "true" or "false", in any case, is accepted: "TRUE" sets Active, while
				// "yes" returns false without logging and leaves Active unchanged.
				if (val.equalsIgnoreCase("true"))
					Active = true;
				else if (val.equalsIgnoreCase("false"))
					Active = false;
				else
					return false;
			} else {
				Logger.w("Serializer", "Empty " + localName + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
				return false;
			}
		} else if (localName.equalsIgnoreCase("DataKey")) {
			if (val != null)
				DataKey = val;
			else {
				Logger.w("Serializer", "Empty " + localName + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
				return false;
			}
		} else if (localName.equalsIgnoreCase("Name")) {
			if (val != null)
				Name = val;
			else {
				Logger.w("Serializer", "Empty " + localName + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
				return false;
			}
		} else if (localName.equalsIgnoreCase("NodeAddressString")) {
			if (val != null)
				NodeAddressString = val;
			else {
				Logger.w("Serializer", "Empty " + localName + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
				return false;
			}
		} else if (localName.equalsIgnoreCase("EventType")) {
			// ignore
		} else {
			Logger.w("Serializer", "Unknown tag: [" + localName + "], val=[" + val + "]", this.getClass().getSimpleName(), "store", 42);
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
		dest.writeInt(RequestId);
		// The boolean is written as an int, 1 for true and 0 for false, because the Parcel
		// constructor reads it back that way.
		if (Active)
			dest.writeInt(1);
		else
			dest.writeInt(0);
		// Parcel.writeString accepts null, so unset string fields travel as null and come back as
		// null.
		dest.writeString(DataKey);
		dest.writeString(Name);
		dest.writeString(NodeAddressString);
	}

	public static final Parcelable.Creator<ActiveChangedEvent> CREATOR =
			new Parcelable.Creator<ActiveChangedEvent>() {

		public ActiveChangedEvent createFromParcel(Parcel in) {
			return new ActiveChangedEvent(in);
		}

		public ActiveChangedEvent[] newArray(int size) {
			return new ActiveChangedEvent[size];
		}
	};
	
	private ActiveChangedEvent(Parcel in) {
		EventType = SpeechEventType.valueOf(in.readString());
		RequestId = in.readInt();
		// Any non-zero int reads as true, so only 0 restores false.
		if (in.readInt() == 0)
			Active = false;
		else
			Active = true;
		DataKey = in.readString();
		Name = in.readString();
		NodeAddressString = in.readString();
	}
}

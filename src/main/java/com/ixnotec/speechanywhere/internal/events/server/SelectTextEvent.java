/*
 * Carries a server request to select a span of text, given by Start and Length, in a field
 * identified by DataKey, Name and NodeAddressString. storeXMLValue fills the fields one XML tag at
 * a time. The object moves between processes as an Android Parcelable, and writeToParcel and the
 * private Parcel constructor must keep the same field order.
 */
package com.ixnotec.speechanywhere.internal.events.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class SelectTextEvent extends SpeechServerEvent {
	public String DataKey;
	public String Name;
	public String NodeAddressString;
	/**
	 * Start and Length stay 0 until their tags are stored.
	 */
	public int Start;
	public int Length;

	/**
	 * storeXMLValue skips the EventType tag, so a parsed instance gets its type only from this
	 * constructor.
	 */
	public SelectTextEvent() {
		super();
		this.EventType = SpeechEventType.SelectText;
	}

	@Override
	public String toString() {
        // For example, RequestId 3, Start 10 and Length 4 give "SelectText [3] DataKey=...,
        // Start=10, Length=4".
        return "SelectText [" + this.RequestId + "] DataKey=" + this.DataKey + ", Name=" + this.Name + ", NodeAddressString=" + this.NodeAddressString + ", Start=" + this.Start + ", Length=" + this.Length;
	}

	/**
	 * Tags are matched case-insensitively. A null value, or an int that Integer.parseInt rejects
	 * such as "ten" or "1.5", logs a warning and returns false with the field untouched. An
	 * unknown tag is only logged and still returns true.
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
		} else if (tag.equalsIgnoreCase("Start")) {
		    try {
		        if (val != null) {
			        this.Start = Integer.parseInt(val);
		        } else {
		        	Logger.w("Serializer", "Empty " + tag + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
		        	return false;
		        }
		    } catch (NumberFormatException nfe) {
	            Logger.w("Serializer", "Error parsing RequestID [" + val + "] as an integer.", this.getClass().getSimpleName(), "store", 42);
		    	return false;
		    }
		} else if (tag.equalsIgnoreCase("Length")) {
		    try {
		        if (val != null) {
			        this.Length = Integer.parseInt(val);
		        } else {
		        	Logger.w("Serializer", "Empty " + tag + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
		        	return false;
		        }
		    } catch (NumberFormatException nfe) {
		    	Logger.w("Serializer", "Error parsing RequestID [" + val + "] as an integer.", this.getClass().getSimpleName(), "store", 42);
		    	return false;
		    }
		} else if (tag.equalsIgnoreCase("EventType")) {
			// Ignore for now
		} else {
            // Unrecognised tags are logged and skipped without failing the call.
            Logger.w("Serializer","Unknown tag: [" + tag + "], val=[" + val + "]", this.getClass().getSimpleName(), "store", 43);
		}
		return true;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so the content flags are 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Values are read back by position, so this field order must match the private Parcel
		// constructor field for field.
		out.writeString(this.EventType.name());
		out.writeInt(this.RequestId);
		out.writeString(this.DataKey);
		out.writeString(this.Name);
		out.writeString(this.NodeAddressString);
		out.writeInt(this.Start);
		out.writeInt(this.Length);
	}
	
	/**
	 * Android looks up this public static CREATOR by name when unparcelling; newArray returns an
	 * array of nulls.
	 */
	public static final Parcelable.Creator<SelectTextEvent> CREATOR = new Parcelable.Creator<SelectTextEvent>() {
		public SelectTextEvent createFromParcel(Parcel in) {
			return new SelectTextEvent(in);
		}

		public SelectTextEvent[] newArray(int size) {
			return new SelectTextEvent[size];
		}
	};
	
	private SelectTextEvent(Parcel in) {
		// valueOf restores the type from the enum name written by writeToParcel. It throws
		// IllegalArgumentException if that name is not a SpeechEventType constant.
		this.EventType = SpeechEventType.valueOf(in.readString());
		this.RequestId = in.readInt();
		this.DataKey = in.readString();
		this.Name = in.readString();
		this.NodeAddressString = in.readString();
		this.Start = in.readInt();
		this.Length = in.readInt();
	}
}

/*
 * An event for a session that failed to open, with no data beyond its type. Its parcel holds only
 * the type name, which the private constructor reads back.
 */
package com.ixnotec.speechanywhere.internal.events.local;

import android.os.Parcel;

import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class OpenSessionFailedEvent extends SpeechEvent {
	public OpenSessionFailedEvent() {
		EventType = SpeechEventType.OpenSessionFailed;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The type name is the only entry in the parcel.
		dest.writeString(EventType.name());
	}

	public static final Creator<OpenSessionFailedEvent> CREATOR = new Creator<OpenSessionFailedEvent>() {
		@Override
		public OpenSessionFailedEvent createFromParcel(Parcel in) {
			return new OpenSessionFailedEvent(in);
		}

		@Override
		public OpenSessionFailedEvent[] newArray(int size) {
			return new OpenSessionFailedEvent[size];
		}
	};

	/**
	 * The type is taken from the parcel, so it must have been written by writeToParcel above.
	 */
	private OpenSessionFailedEvent(Parcel in) {
		EventType = SpeechEventType.valueOf(in.readString());
	}

}

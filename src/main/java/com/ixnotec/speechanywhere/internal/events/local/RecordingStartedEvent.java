/*
 * An event marking that recording has started, with no data beyond its type. Its parcel holds only
 * the type name, which the private constructor reads back.
 */
package com.ixnotec.speechanywhere.internal.events.local;

import android.os.Parcel;

import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class RecordingStartedEvent extends SpeechEvent {

	public RecordingStartedEvent() {
		EventType = SpeechEventType.RecordingStarted;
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

	public static final Creator<RecordingStartedEvent> CREATOR = new Creator<RecordingStartedEvent>() {
		@Override
		public RecordingStartedEvent createFromParcel(Parcel in) {
			return new RecordingStartedEvent(in);
		}

		@Override
		public RecordingStartedEvent[] newArray(int size) {
			return new RecordingStartedEvent[size];
		}
	};

	/**
	 * The type is taken from the parcel, so it must have been written by writeToParcel above.
	 */
	private RecordingStartedEvent(Parcel in) {
		EventType = SpeechEventType.valueOf(in.readString());
	}

}

/*
 * Holds the server's report that audio setup ended: a recording level, a VOR level and an
 * AudioSetupResult. The fields are filled tag by tag through storeXMLValue, or rebuilt from a
 * Parcel. writeToParcel and the private Parcel constructor share one field order. The result
 * travels as its enum constant name, so renaming an AudioSetupResult constant stops such strings
 * from being read back.
 */
package com.ixnotec.speechanywhere.internal.events.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class AudioSetupFinishedEvent extends SpeechServerEvent {
	public int RecordingLevel;
	public int VORLevel;
	public AudioSetupResult Result;
	
	public AudioSetupFinishedEvent() {
		super.EventType = SpeechEventType.AudioSetupFinished;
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
			// Unlike RequestId, a non-numeric level is not caught here: Integer.parseInt throws
			// NumberFormatException to the caller. A null value returns false.
			if (val != null)
				RecordingLevel = Integer.parseInt(val);
			else {
				Logger.w("Serializer", "Empty " + localName + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
				return false;
			}
		} else if (localName.equalsIgnoreCase("VORLevel")) {
			if (val != null)
				VORLevel = Integer.parseInt(val);
			else {
				Logger.w("Serializer", "Empty " + localName + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
				return false;
			}
		} else if (localName.equalsIgnoreCase("Result")) {
			// Matches the value against each constant name ignoring case, so "audio_ok" becomes
			// AUDIO_OK. A null or unknown value matches nothing and falls through to the warning
			// and false.
			for (AudioSetupResult asr : AudioSetupResult.values()) {
				if (asr.name().equalsIgnoreCase(val)) {
					Result = asr;
					return true;
				}
			}
			
			Logger.w("Serializer", "Unknown Result in AudioSetupFinishedEvent: [" + val + "]", this.getClass().getSimpleName(), "store", 29);
			return false;
		} else if (localName.equalsIgnoreCase("EventType")) {
			// ignore
		} else {
			// Unknown tags are logged but still return true.
			Logger.w("Serializer", "Unknown tag: [" + localName + "], val=[" + val + "]", this.getClass().getSimpleName(), "store", 38);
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
		dest.writeInt(RecordingLevel);
		dest.writeInt(VORLevel);
		// Result must be set before parceling, since its name is written here.
		dest.writeString(Result.name());
	}

	public static final Parcelable.Creator<AudioSetupFinishedEvent> CREATOR =
			new Parcelable.Creator<AudioSetupFinishedEvent>() {

		public AudioSetupFinishedEvent createFromParcel(Parcel in) {
			return new AudioSetupFinishedEvent(in);
		}

		public AudioSetupFinishedEvent[] newArray(int size) {
			return new AudioSetupFinishedEvent[size];
		}
	};
	
	private AudioSetupFinishedEvent(Parcel in) {
		EventType = SpeechEventType.valueOf(in.readString());
		RequestId = in.readInt();
		RecordingLevel = in.readInt();
		VORLevel = in.readInt();
		// valueOf is case-sensitive, which holds here because writeToParcel wrote the exact
		// constant name.
		Result = AudioSetupResult.valueOf(in.readString());
	}
}

/*
 * A volume event carrying an int level and an AudioQuality. It is parcelled as the type name, the
 * level, and then the quality name, and the private constructor reads them back in that order.
 */
package com.ixnotec.speechanywhere.internal.events.local;

import android.os.Parcel;

import com.ixnotec.speechanywhere.internal.AudioQuality;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class VolumeEvent extends SpeechEvent {

	/**
	 * Level is stored as given with no range check; q must be non-null for writeToParcel.
	 */
	public VolumeEvent(int level, AudioQuality q) {
		EventType = SpeechEventType.Volume;
		Level = level;
		Quality = q;
	}

	public int Level;
	public AudioQuality Quality;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(EventType.name());
		dest.writeInt(Level);
		// The quality is stored by enum name, so name() needs a non-null Quality.
		dest.writeString(Quality.name());
	}
	
	public static final Creator<VolumeEvent> CREATOR = new Creator<VolumeEvent>()
	    {
	        @Override
	        public VolumeEvent createFromParcel(Parcel in)
	        {
	            return new VolumeEvent(in);
	        }
	
	        @Override
	        public VolumeEvent[] newArray(int size)
	        {
	            return new VolumeEvent[size];
	        }
	    };

	    /**
	     * Reads the level before the quality name, matching the write order; valueOf throws for an
	     * unknown quality name.
	     */
	    private VolumeEvent(Parcel in) {
	    	EventType = SpeechEventType.valueOf(in.readString());
	        Level = in.readInt();
	        Quality = AudioQuality.valueOf(in.readString());
	    }	
}

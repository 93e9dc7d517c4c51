/*
 * The base type for every speech event: it carries a SpeechEventType, whose name toString returns,
 * and it can travel through an Android Parcel.
 */
package com.ixnotec.speechanywhere.internal.events;

import android.os.Parcelable;

public abstract class SpeechEvent implements Parcelable {
    public SpeechEventType EventType;
    
	@Override
	public String toString() {
		return EventType.name();
	}
	
}

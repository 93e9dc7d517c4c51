/*
 * Carries a WebServiceResponseType error value as a speech event and moves it across Android
 * Parcel boundaries. writeToParcel writes the event type name and then the value name. The private
 * Parcel constructor reads them back in that order and turns each string into its enum with
 * valueOf.
 */
package com.ixnotec.speechanywhere.internal.events.local;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.WebServiceResponseType;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class WebServiceErrorResponseEvent extends SpeechEvent {
	public WebServiceResponseType Value;
	
	public WebServiceErrorResponseEvent() {
		super.EventType = SpeechEventType.WebServiceErrorResponse;
	}
	
	public WebServiceErrorResponseEvent(WebServiceResponseType val) {
		super.EventType = SpeechEventType.WebServiceErrorResponse;
		Value = val;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(EventType.name());
		// Value must be set before parceling, because its name is written here; the no-argument
		// constructor leaves it null.
		dest.writeString(Value.name());
	}

	public static final Parcelable.Creator<WebServiceErrorResponseEvent> CREATOR =
			new Parcelable.Creator<WebServiceErrorResponseEvent>() {

		public WebServiceErrorResponseEvent createFromParcel(Parcel in) {
			return new WebServiceErrorResponseEvent(in);
		}

		public WebServiceErrorResponseEvent[] newArray(int size) {
			return new WebServiceErrorResponseEvent[size];
		}
	};
	
	private WebServiceErrorResponseEvent(Parcel in) {
		// This read order must match the write order in writeToParcel exactly.
		EventType = SpeechEventType.valueOf(in.readString());
		Value = WebServiceResponseType.valueOf(in.readString());
	}
	
	@Override
	public String toString() {
		return super.toString() + (" Error value = " + Value);
	}
}

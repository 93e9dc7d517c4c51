/*
 * Holds a recognized command from the server: semantics, content, spoken text, a public flag and a
 * map of placeholder ids to values. During XML parsing, storeXMLValue is called once per element.
 * String entries gather in tempKeys until PlaceholderIds arrives, then in tempValues, and
 * PlaceholderValues pairs the two lists into placeholders and drops them. The Parcel form writes
 * the scalar fields, then a count, then key/value pairs.
 */
package com.ixnotec.speechanywhere.internal.events.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

import java.util.ArrayList;
import java.util.HashMap;

public class CommandRecognizedEvent extends SpeechServerEvent {
	public String Content;
	public String Semantics;
	public String SpokenPhrase;
	public boolean PublicEvent;
	/**
	 * Filled only when PlaceholderValues is stored, or when the event is rebuilt from a Parcel.
	 */
	public HashMap<String, String> placeholders;
	
	// For XML parsing only
	private ArrayList<String> tempKeys;
	private ArrayList<String> tempValues;
	/**
	 * Points at whichever list receives the next string value; it starts at tempKeys.
	 */
	private ArrayList<String> tempCurrent;
	
	public CommandRecognizedEvent() {
		super.EventType = SpeechEventType.CommandRecognized;
		// Text fields start empty rather than null, so an event missing those tags still parcels
		// as empty strings.
		Content = "";
		Semantics = "";
		SpokenPhrase = "";
		PublicEvent = false;
		placeholders = new HashMap<String, String>();
		
		// For parsing
		tempKeys = new ArrayList<String>();
		tempValues = new ArrayList<String>();
		tempCurrent = tempKeys;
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
		} else if (localName.equalsIgnoreCase("Semantics")) {
			if (val != null)
				Semantics = val;
			else {
				Logger.w("Serializer", "Empty " + localName + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
				return false;
			}
		} else if (localName.equalsIgnoreCase("Content")) {
			// Content and SpokenText take the value as given, null included.
			Content = val;
		} else if (localName.equalsIgnoreCase("PublicEvent")) {
			// Boolean.valueOf gives true only for "true" in any case; null or any other text gives
			// false.
			PublicEvent = Boolean.valueOf(val);
		} else if (localName.equalsIgnoreCase("SpokenText")) {
			SpokenPhrase = val;
		} else if (localName.equalsIgnoreCase("PlaceholderIds")) {
			// Any string entry seen before this tag was collected as a placeholder id; later ones
			// go to tempValues.
			tempCurrent = tempValues;
		} else if (localName.equalsIgnoreCase("PlaceholderValues")) {
			if (tempKeys.size() != tempValues.size()) {
				Logger.w("Serializer", "tempKeys.size (" + tempKeys.size() + ") != tempValues.size (" + tempValues.size() + ")", this.getClass().getSimpleName(), "store", 23);
			}
			
			// Pairs entries by position up to the shorter list: 3 ids and 2 values give 2 entries,
			// and the third id is dropped after the warning.
			int num = Math.min(tempKeys.size(), tempValues.size());
			for (int i = 0; i < num; i++) {
				placeholders.put(tempKeys.get(i), tempValues.get(i));
			}
			// The temporary lists are released once placeholders is built.
			tempValues = null;
			tempKeys = null;
			tempCurrent = null;
		} else if (localName.equalsIgnoreCase("string")) {
			// Collects <string> entries into the current placeholder list (ids first, then values).
			tempCurrent.add(val);
		} else if (localName.equalsIgnoreCase("EventType")) {
			// ignore
		} else {
			Logger.w("Serializer", "Unknown tag: [" + localName + "], val=[" + val + "]", this.getClass().getSimpleName(), "store", 23);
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
		dest.writeInt(PublicEvent ? 1 : 0);
		dest.writeString(Semantics);
		dest.writeString(Content);
		dest.writeString(SpokenPhrase);
		
		// The count goes first so the reader knows how many key/value pairs follow.
		dest.writeInt(placeholders.size());
		for (String key : placeholders.keySet()) {
			dest.writeString(key);
			dest.writeString(placeholders.get(key));
		}
	}

	public static final Parcelable.Creator<CommandRecognizedEvent> CREATOR =
			new Parcelable.Creator<CommandRecognizedEvent>() {

		public CommandRecognizedEvent createFromParcel(Parcel in) {
			return new CommandRecognizedEvent(in);
		}

		public CommandRecognizedEvent[] newArray(int size) {
			return new CommandRecognizedEvent[size];
		}
	};
	
	private CommandRecognizedEvent(Parcel in) {
		EventType = SpeechEventType.valueOf(in.readString());
		RequestId = in.readInt();
		PublicEvent = in.readInt() == 1;
		Semantics = in.readString();
		Content = in.readString();
		SpokenPhrase = in.readString();
		
		int placeholderNum = in.readInt();
		// Only placeholders is rebuilt here; the temporary parse lists stay null for an event
		// built from a parcel.
		placeholders = new HashMap<String, String>();
		for (int i = 0; i < placeholderNum; i++) {
			String key = in.readString();
			String val = in.readString();
			placeholders.put(key, val);
		}
	}
}

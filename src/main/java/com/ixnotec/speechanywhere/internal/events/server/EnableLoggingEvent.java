/*
 * Carries a logging request made of a general log level and per-module levels. It is filled from
 * strings in the two-argument constructor, from XML tag values through storeXMLValue, or from a
 * Parcel through CREATOR. Both text paths share parseLogLevel, which maps a name to a LogLevel
 * ignoring case, and parseModuleLogLevels, which turns a ';'-separated list into ModuleLogLevel
 * entries. writeToParcel and the private Parcel constructor must keep one field order: event type,
 * request id, general level, entry count, then a name and level for each entry.
 */
package com.ixnotec.speechanywhere.internal.events.server;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import com.ixnotec.speechanywhere.internal.LogLevel;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.ModuleLogLevel;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class EnableLoggingEvent extends SpeechServerEvent {
	/**
	 * Leaves both levels at their field defaults, NONE and an empty array, for storeXMLValue to
	 * fill in.
	 */
	public EnableLoggingEvent() {
		super();
		this.EventType = SpeechEventType.EnableLogging;
	}

	/**
	 * moduleLogLevels goes straight to parseModuleLogLevels, which calls equals on it, so it must
	 * not be null; a null or unknown logLevel becomes NONE.
	 */
	public EnableLoggingEvent(String logLevel, String moduleLogLevels) {
		super();
		this.EventType = SpeechEventType.EnableLogging;
		GeneralLogLevel = parseLogLevel(logLevel);
		ModuleLogLevels = parseModuleLogLevels(moduleLogLevels);
	}

	@Override
	public boolean storeXMLValue(String localName, String currentValue) {
		// Returns false only when RequestId is null or not an integer; unknown tags are logged and
		// still return true, and EventType is ignored because the constructor already set it.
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
		else if (localName.equalsIgnoreCase("GeneralLogLevel")) {
			// A null or unrecognized level becomes NONE instead of failing the tag.
			GeneralLogLevel = parseLogLevel(currentValue);
		}
		else if (localName.equalsIgnoreCase("ModuleLogLevels")) {
			if (currentValue != null) {
				ModuleLogLevels = parseModuleLogLevels(currentValue);
			}
			else {
				// An empty list, like an absent one, is an empty array, so writeToParcel can always
				// take its length.
				ModuleLogLevels = new ModuleLogLevel[0];
			}
		}
		else if (localName.equalsIgnoreCase("EventType")) {
			// Skip
		}
		else {
			Logger.w("Serializer", "Unknown tag: [" + localName + "], val=[" + currentValue + "]", this.getClass().getSimpleName(), "store", 38);
		}
		return true;
	}

	public LogLevel GeneralLogLevel = LogLevel.NONE;
	public ModuleLogLevel[] ModuleLogLevels = new ModuleLogLevel[0];

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor reads fields back in exactly this order; changing one side
		// without the other misreads every later field.
		dest.writeString(EventType.name());
		dest.writeInt(RequestId);
		dest.writeString(GeneralLogLevel.name());
		dest.writeInt(ModuleLogLevels.length);
		for (ModuleLogLevel mll : ModuleLogLevels) {
			dest.writeString(mll.name);
			dest.writeString(mll.level.toString());
		}
	}

	public static final Parcelable.Creator<EnableLoggingEvent> CREATOR = new Parcelable.Creator<EnableLoggingEvent>() {
		@Override
		public EnableLoggingEvent createFromParcel(Parcel in) {
			return new EnableLoggingEvent(in);
		}

		@Override
		public EnableLoggingEvent[] newArray(int size) {
			return new EnableLoggingEvent[size];
		}
	};

	private EnableLoggingEvent(Parcel in) {
		EventType = SpeechEventType.valueOf(in.readString());
		RequestId = in.readInt();
		GeneralLogLevel = LogLevel.valueOf(in.readString());
		// The count written first sizes the array, so exactly that many name and level pairs
		// follow it.
		ModuleLogLevels = new ModuleLogLevel[in.readInt()];
		for (int i=0; i<ModuleLogLevels.length; i++) {
			ModuleLogLevels[i] = new ModuleLogLevel(in.readString(), LogLevel.valueOf(in.readString()));
		}
	}

	private LogLevel parseLogLevel(String logLevel) {
		// Starting from NONE means null or unmatched text ends as NONE; matching ignores case, so
		// "none" finds NONE.
		LogLevel retval = LogLevel.NONE;
		if (logLevel != null) {
			for (LogLevel ll : LogLevel.values()) {
				if (logLevel.equalsIgnoreCase(ll.name())) {
					retval = ll;
					break;
				}
			}
		}
		return retval;
	}

	// Entries are separated by ';', each one as "<module> <level>"
	private ModuleLogLevel[] parseModuleLogLevels(String levels) {
		// Callers must pass non-null text; storeXMLValue checks for null before calling.
		if (levels.equals("")) {
			return new ModuleLogLevel[0];
		}
		Logger.i("Serializer", "[" + levels + "]", this.getClass().getSimpleName(), "parseLogLevel", 96);
		String[] logLevels = levels.split(";");
		ModuleLogLevel[] retval = new ModuleLogLevel[logLevels.length];
		int filled = 0;
		for (int i=0; i<retval.length; i++) {
			// Each entry needs exactly one space: "a  x" splits into three parts, is only logged,
			// and is skipped.
			String[] s = logLevels[i].split(" ");
			if (s.length == 2) {
				retval[filled++] = new ModuleLogLevel(s[0], parseLogLevel(s[1]));
			}
			else {
				Logger.w("Serializer", "Error parsing loglevel: [" + logLevels[i] + "]", this.getClass().getSimpleName(), "parseLogLevel", 105);
			}
		}
		// Trims the unused tail left by skipped entries: "net none;bad" yields
		// ModuleLogLevel("net", NONE), skips "bad", leaves filled at 1 and returns one element.
		return Arrays.copyOf(retval, filled);
	}

}

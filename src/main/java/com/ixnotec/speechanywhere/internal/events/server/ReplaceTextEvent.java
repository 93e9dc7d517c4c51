/*
 * Holds a server request to replace a span of text in a field, with the selection before and after
 * the edit and the text involved. Values arrive through storeXMLValue, one tag and value per call,
 * and the object crosses process boundaries as an Android Parcelable. writeToParcel and the
 * private Parcel constructor copy the same fields in one fixed order. RequestId and EventType come
 * from the base classes. Only the parcel path restores EventType from data; the public constructor
 * fixes it to ReplaceText.
 */
package com.ixnotec.speechanywhere.internal.events.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.events.SpeechEventType;

public class ReplaceTextEvent extends SpeechServerEvent {
	/**
	 * The three identifier strings are copied verbatim from their tags. A null value for any of
	 * them is rejected rather than stored.
	 */
	public String DataKey;
	public String Name;
	public String NodeAddressString;
	/**
	 * Selection offsets and lengths stay 0 until their tags are stored, so a missing tag and an
	 * explicit "0" end up the same.
	 */
	public int SelectionStartBefore;
	public int SelectionLengthBefore;
	/**
	 * For these two texts, storeXMLValue turns a null value into an empty string instead of
	 * failing.
	 */
	public String TextBefore;
	public String NewText;
	public int SelectionStartAfter;
	public int SelectionLengthAfter;

	/**
	 * These two lengths are parsed and parcelled like the other ints, but toString leaves them
	 * out.
	 */
	public int FormattedRightContextLength;
	public int ModifiedOriginalRightContextLength;
	
	/**
	 * EventType is set only here for parsed instances, because storeXMLValue ignores the EventType
	 * tag.
	 */
	public ReplaceTextEvent() {
		super();
		this.EventType = SpeechEventType.ReplaceText;
	}

	/**
	 * Matches tag case-insensitively against the known names and stores val in the matching field.
	 * It returns false, leaving that field as it was, when a required value is null or an int tag
	 * fails Integer.parseInt. For example "12" stores 12 and "-3" stores -3, while "12.5", "" or "
	 * 12" returns false. Unknown tags and the EventType tag still return true, so the result
	 * reports only rejected values.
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
		} else if (tag.equalsIgnoreCase("SelectionStartBefore")) {
            try {
                if (val != null) {
                    this.SelectionStartBefore = Integer.parseInt(val);
                } else {
                    Logger.w("Serializer", "Empty " + tag + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
                    return false;
                }
            } catch (NumberFormatException nfe) {
                Logger.w("Serializer", "Error parsing RequestID [" + val + "] as an integer.", this.getClass().getSimpleName(), "store", 42);
                return false;
            }
		} else if (tag.equalsIgnoreCase("SelectionLengthBefore")) {
            try {
                if (val != null) {
                    this.SelectionLengthBefore = Integer.parseInt(val);
                } else {
                    Logger.w("Serializer", "Empty " + tag + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
                    return false;
                }
            } catch (NumberFormatException nfe) {
                Logger.w("Serializer", "Error parsing RequestID [" + val + "] as an integer.", this.getClass().getSimpleName(), "store", 42);
                return false;
            }
        } else if (tag.equalsIgnoreCase("TextBefore")) {
            if (val != null) {
			    this.TextBefore = val;
		    } else {
                // A null here is stored as "" and the call goes on to return true, so these two
                // tags never make the method fail.
                this.TextBefore = "";
		    }
		} else if (tag.equalsIgnoreCase("NewText")) {
            if (val != null) {
			    this.NewText = val;
		    } else {
                this.NewText = "";
		    }
		} else if (tag.equalsIgnoreCase("SelectionStartAfter")) {
            try {
                if (val != null) {
                    this.SelectionStartAfter = Integer.parseInt(val);
                } else {
                    Logger.w("Serializer", "Empty " + tag + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
                    return false;
                }
            } catch (NumberFormatException nfe) {
                Logger.w("Serializer", "Error parsing RequestID [" + val + "] as an integer.", this.getClass().getSimpleName(), "store", 42);
                return false;
            }
		} else if (tag.equalsIgnoreCase("SelectionLengthAfter")) {
            try {
                if (val != null) {
                    this.SelectionLengthAfter = Integer.parseInt(val);
                } else {
                    Logger.w("Serializer", "Empty " + tag + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
                    return false;
                }
            } catch (NumberFormatException nfe) {
                Logger.w("Serializer", "Error parsing RequestID [" + val + "] as an integer.", this.getClass().getSimpleName(), "store", 42);
                return false;
            }
		} else if (tag.equalsIgnoreCase("FormattedRightContextLength")) {
            try {
                if (val != null) {
                    this.FormattedRightContextLength = Integer.parseInt(val);
                } else {
                    Logger.w("Serializer", "Empty " + tag + " in " + this.getClass().getSimpleName() + ": [" + val + "]", this.getClass().getSimpleName(), "store", 29);
                    return false;
                }
            } catch (NumberFormatException nfe) {
                Logger.w("Serializer", "Error parsing RequestID [" + val + "] as an integer.", this.getClass().getSimpleName(), "store", 42);
                return false;
            }
		} else if (tag.equalsIgnoreCase("ModifiedOriginalRightContextLength")) {
            try {
                if (val != null) {
                    this.ModifiedOriginalRightContextLength = Integer.parseInt(val);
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
            // An unrecognised tag is only logged; nothing is stored and the method still returns
            // true.
            Logger.w("Serializer","Unknown tag: [" + tag + "], val=[" + val + "]", this.getClass().getSimpleName(), "store", 63);
		}
		return true;
	}

	@Override
	public int describeContents() {
		// 0 tells Android the parcel holds no file descriptors or other special objects.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Parcel values are read back by position, so this order must match the private Parcel
		// constructor exactly. A new field has to be written and read at the same place in both.
		// The type travels as its enum name.
		out.writeString(this.EventType.name());
		out.writeInt(this.RequestId);
		out.writeString(this.DataKey);
		out.writeString(this.Name);
		out.writeString(this.NodeAddressString);
		out.writeInt(this.SelectionStartBefore);
		out.writeInt(this.SelectionLengthBefore);
		out.writeString(this.TextBefore);
		out.writeString(this.NewText);
		out.writeInt(this.SelectionStartAfter);
		out.writeInt(this.SelectionLengthAfter);
		out.writeInt(this.FormattedRightContextLength);
		out.writeInt(this.ModifiedOriginalRightContextLength);
	}
	
	/**
	 * Android finds this public static CREATOR field by name to rebuild instances. newArray only
	 * allocates an array of nulls of the requested size.
	 */
	public static final Parcelable.Creator<ReplaceTextEvent> CREATOR = new Parcelable.Creator<ReplaceTextEvent>() {
		public ReplaceTextEvent createFromParcel(Parcel in) {
			return new ReplaceTextEvent(in);
		}

		public ReplaceTextEvent[] newArray(int size) {
			return new ReplaceTextEvent[size];
		}
	};
	
	/**
	 * Reads the fields in the same sequence writeToParcel wrote them. valueOf throws
	 * IllegalArgumentException if the stored name matches no SpeechEventType constant.
	 */
	private ReplaceTextEvent(Parcel in) {
		this.EventType = SpeechEventType.valueOf(in.readString());
		this.RequestId = in.readInt();
		this.DataKey = in.readString();
		this.Name = in.readString();
		this.NodeAddressString = in.readString();
		this.SelectionStartBefore = in.readInt();
		this.SelectionLengthBefore = in.readInt();
		this.TextBefore = in.readString();
		this.NewText = in.readString();
		this.SelectionStartAfter = in.readInt();
		this.SelectionLengthAfter = in.readInt();
		this.FormattedRightContextLength = in.readInt();
		this.ModifiedOriginalRightContextLength = in.readInt();
	}

	@Override
	public String toString() {
        // For example, RequestId 7 with DataKey "k" starts "ReplaceText [7] DataKey=k, Name=...".
        // The string ends with SelectionLengthAfter.
        return "ReplaceText [" + this.RequestId + "] DataKey=" + this.DataKey + ", Name=" + this.Name + ", NodeAddressString=" + this.NodeAddressString + ", SelectionStartBefore=" + this.SelectionStartBefore + ", SelectionLengthBefore=" + this.SelectionLengthBefore + ", TextBefore=" + this.TextBefore + ", NewText=" + this.NewText + ", SelectionStartAfter=" + this.SelectionStartAfter + ", SelectionLengthAfter=" + this.SelectionLengthAfter;
	}
}

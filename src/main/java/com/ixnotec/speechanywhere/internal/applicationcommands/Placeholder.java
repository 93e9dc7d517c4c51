/*
 * Wraps a public CommandPlaceholder whose values and spokenForms lists are paired by index. It
 * renders the placeholder as an XML element with one value child per pair, writes it to and reads
 * it from a Parcel, compares it, and copies it. A length mismatch between the two lists is logged
 * but never rejected. The XML and parcel forms keep only as many pairs as the shorter list holds.
 */
package com.ixnotec.speechanywhere.internal.applicationcommands;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.CommandPlaceholder;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.Serializer;

import java.util.ArrayList;

public class Placeholder implements Parcelable{
    CommandPlaceholder data;
    
    /**
     * A size mismatch is only logged; the data is stored exactly as given.
     */
    public Placeholder(CommandPlaceholder data) {
        this.data = data;
        if (data.values.size() != data.spokenForms.size()) {
            Logger.w("Serializer", "ApplicationCommands.Placeholder: value and spokenForm sizes do not match.", getClass().getSimpleName(), "constructor", 0);
        }
    }
    
    public String appendTo(String s) {
        s = s + "<placeholder Id=\"" + Serializer.escape_XML_control(data.id) + "\"" + " Label=\""
            + Serializer.escape_XML_control(data.label) + "\">\n";
        if (data.values.size() != data.spokenForms.size()) {
            Logger.w("Serializer", "ApplicationCommands.Placeholder: value and spokenForm sizes do not match.", getClass().getSimpleName(), "appendTo", 0);
        }
        // Pairs run up to the shorter list: with 3 values and 2 spoken forms, two value elements
        // are written and the third value is left out.
        for (int i = 0; i < Math.min(data.values.size(), data.spokenForms.size()); i++) {
            s += "<value Id=\"" + Serializer.escape_XML_control(data.values.get(i)) + "\""
                + " SpokenForm=\"" + Serializer.escape_XML_control(data.spokenForms.get(i))+"\" />\n"; 
        }
        s= s + "</placeholder>\n";
        return s;
    }
    public int describeContents() {
        return 0; // if this class had any File descriptors, we would return Parcelable.CONTENTS_FILE_DESCRIPTOR here.
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data.id);
        dest.writeString(data.label);
        if (data.values.size() != data.spokenForms.size()) {
            Logger.w("Serializer", "ApplicationCommands.Placeholder: value and spokenForm sizes do not match.", getClass().getSimpleName(), "writeToParcel", 0);
        }
        // The count written is the paired length, and each pair is written as value then spoken
        // form, so the reader rebuilds two lists of equal length.
        int size = Math.min(data.values.size(), data.spokenForms.size());
        dest.writeInt(size);
        for (int i = 0; i < size; i++) {
            dest.writeString(data.values.get(i));
            dest.writeString(data.spokenForms.get(i));
        }
    }
    public static final Parcelable.Creator<Placeholder> CREATOR
             = new Parcelable.Creator<Placeholder>() {
        public Placeholder createFromParcel(Parcel in) {
            return new Placeholder(in);
        }

        public Placeholder[] newArray(int size) {
            return new Placeholder[size];
        }
    };
    
    Placeholder(Parcel in) {
        // Arguments are evaluated left to right, so id is read before label, matching the write
        // order.
        data = new CommandPlaceholder(in.readString(), in.readString());
        int size = in.readInt();
        data.values = new ArrayList<String>();
        data.spokenForms = new ArrayList<String>();
        // Reads alternate between value and spoken form, undoing the interleaving done by
        // writeToParcel.
        for (int i = 0; i < size; i++) {
            data.values.add(in.readString());
            data.spokenForms.add(in.readString());
        }
    }
    
    @Override
    public boolean equals(Object o) {
        if (Placeholder.class.isInstance(o)) {
            Placeholder other = (Placeholder) o;
            // The two lists are compared separately and in order. For example, a placeholder with
            // 3 values and 2 spoken forms does not equal its parcel copy, which has 2 of each.
            if (!(data.id.equals(other.data.id) && data.label.equals(other.data.label))) return false;
            if (data.values.size() != other.data.values.size()) return false;
            for (int i=0; i<data.values.size(); i++) {
                if (!data.values.get(i).equals(other.data.values.get(i)))
                    return false;
            }
            if (data.spokenForms.size() != other.data.spokenForms.size()) return false;
            for (int i=0; i<data.spokenForms.size(); i++) {
                if (!data.spokenForms.get(i).equals(other.data.spokenForms.get(i)))
                    return false;
            }
            return true; //otherwise
        } else {
            return false;
        }
    }
    
    @Override
    protected Object clone() {
        // Both lists are copied into new ArrayLists while the string elements are shared. Because
        // the copy goes through the public constructor, a size mismatch is logged again.
        CommandPlaceholder newData = new CommandPlaceholder(data.id, data.label);
        newData.values = new ArrayList<String>();
        newData.spokenForms = new ArrayList<String>();
        for (String s : data.values) newData.values.add(s);
        for (String s : data.spokenForms) newData.spokenForms.add(s);
        return new Placeholder(newData);
    }
}

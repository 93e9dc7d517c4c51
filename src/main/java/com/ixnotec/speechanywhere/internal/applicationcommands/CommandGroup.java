/*
 * Pairs a public CommandSet with the id under which it appears in the XML and parcel forms. It
 * renders it as a commandGroup element, writes it to and reads it from a Parcel, compares it, and
 * copies it.
 */
package com.ixnotec.speechanywhere.internal.applicationcommands;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.CommandSet;
import com.ixnotec.speechanywhere.internal.Serializer;

import java.util.HashMap;

/**
 * Internal version of the CommandSet.
 */
public class CommandGroup implements Parcelable{
    /**
     * Key that commands match against, through their GroupId attribute and groupId_temp, to find
     * this group.
     */
    String id;
    CommandSet data;
    
    public CommandGroup(String id, CommandSet data) {
        this.data = data;
        this.id = id;
    }
    
    public String appendTo(String s) {
        return s + "<commandGroup Id=\"" + Serializer.escape_XML_control(id) + "\"" + " Enabled=\""
            + (data.enabled ? "true" : "false") + "\"" + " Description=\""
            + Serializer.escape_XML_control(data.description) + "\"" + " Name=\""
            + Serializer.escape_XML_control(data.name) + "\" />\n";
    }
    
    public int describeContents() {
        return 0; // if this class had any File descriptors, we would return Parcelable.CONTENTS_FILE_DESCRIPTOR here.
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id, name, description and enabled flag are written, so the set's commands map
        // does not travel through the parcel.
        dest.writeString(id);
        dest.writeString(data.name);
        dest.writeString(data.description);
        if (data.enabled) dest.writeInt(1);
        else dest.writeInt(0);
    }
    public static final Parcelable.Creator<CommandGroup> CREATOR
             = new Parcelable.Creator<CommandGroup>() {
        public CommandGroup createFromParcel(Parcel in) {
            return new CommandGroup(in);
        }

        public CommandGroup[] newArray(int size) {
            return new CommandGroup[size];
        }
    };
    
    CommandGroup(Parcel in) {
        id = in.readString();
        // Java evaluates the two readString calls left to right, so name is read before
        // description, matching the write order.
        data = new CommandSet(in.readString(), in.readString());
        data.enabled = (in.readInt()==1);
    }
    
    @Override
    public boolean equals(Object o) {
        if (CommandGroup.class.isInstance(o)) {
            CommandGroup other = (CommandGroup) o;
            // The commands map plays no part in equality.
            return id.equals(other.id) && data.name.equals(other.data.name) && data.description.equals(other.data.description) && data.enabled == other.data.enabled;
        } else {
            return false;
        }
    }
    
    @Override
    protected Object clone() {
        CommandSet newData = new CommandSet(data.name, data.description);
        newData.enabled = data.enabled;
        // The map is new, but its values are the same CommandSet.Command objects as in the source
        // set.
        newData.commands = new HashMap<String, CommandSet.Command>();
        for (String key : data.commands.keySet()) {
            newData.commands.put(key, data.commands.get(key));
        }
        return new CommandGroup(id, newData);
    }
}

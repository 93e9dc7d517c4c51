/*
 * Wraps one public CommandSet.Command together with the CommandGroup it belongs to. It renders the
 * command as an XML command element, writes it to and reads it from a Parcel, compares it, and
 * copies it. When the command is read from a parcel or cloned, the group id is held in
 * groupId_temp until ApplicationCommandsInfo relinks the group object.
 */
package com.ixnotec.speechanywhere.internal.applicationcommands;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnotec.speechanywhere.CommandSet;
import com.ixnotec.speechanywhere.internal.Serializer;

public class Command implements Parcelable {
    /**
     * Set by the two-argument constructor. The Parcel constructor leaves it null until
     * ApplicationCommandsInfo relinks it.
     */
    public CommandGroup group;
    CommandSet.Command data;
    /**
     * Owning group's id, used only to restore group after a parcel read or a clone. It stays null
     * for commands built with the two-argument constructor.
     */
    String groupId_temp;
    
    public Command(){}
    
    public Command(CommandGroup group, CommandSet.Command data) {
        this.group = group;
        this.data = data;
    }
    
    /**
     * Emits one self-closing command element. Text attributes pass through escape_XML_control,
     * Enabled is the literal true or false, and GroupId is read from group, so group must be set.
     */
    public String appendTo(String s) {
      return s + "<command Id=\"" + Serializer.escape_XML_control(data.id) + "\""
          + " Description=\"" + Serializer.escape_XML_control(data.description) + "\""
          + " WrittenForm=\"" + Serializer.escape_XML_control(data.displayString) + "\""
          // PrivateParam is not present in the commands
          + " Enabled=\"" + (data.enabled ? "true" : "false") + "\""
          + " GroupId=\"" + Serializer.escape_XML_control(group.id) + "\"" + " SpokenForm=\""
          + Serializer.escape_XML_control(data.phrase) + "\"" + " />\n";
    }
    public int describeContents() {
        return 0; // if this class had any File descriptors, we would return Parcelable.CONTENTS_FILE_DESCRIPTOR here.
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Five strings are written in this order with the group id last, then enabled as 1 or 0.
        // The Parcel constructor reads them back in the same order, the group id into groupId_temp.
        dest.writeString(data.id);
        dest.writeString(data.phrase);
        dest.writeString(data.description);
        dest.writeString(data.displayString);
        dest.writeString(group.id);
        dest.writeInt(data.enabled ? 1 : 0);
    }
    public static final Parcelable.Creator<Command> CREATOR
             = new Parcelable.Creator<Command>() {
        public Command createFromParcel(Parcel in) {
            return new Command(in);
        }

        public Command[] newArray(int size) {
            return new Command[size];
        }
    };
    
    Command(Parcel in) {
        // A placeholder data object is created first, then each field is filled in the same order
        // that writeToParcel wrote them.
        data = new CommandSet.Command(null, null, null, null, true);
        data.id = in.readString();
        data.phrase = in.readString();
        data.description =  in.readString();
        data.displayString = in.readString();
        groupId_temp = in.readString();
        data.enabled = (in.readInt()==1);
    }
    
    @Override
    public boolean equals(Object o) {
        if (Command.class.isInstance(o)) {
            Command other = (Command) o;
            // Compares the command fields and only the id of the group, so commands that belong to
            // distinct group objects with the same id compare equal.
            return data.id.equals(other.data.id) && data.phrase.equals(other.data.phrase) && data.description.equals(other.data.description) && data.displayString.equals(other.data.displayString) && data.enabled == other.data.enabled && group.id.equals(other.group.id);
        } else {
            return false;
        }
    }
    @Override
    protected Object clone() {
        // The copy gets a new data object but keeps the same group object; groupId_temp lets
        // ApplicationCommandsInfo.clone swap in the cloned group.
        CommandSet.Command newData = new CommandSet.Command(data.id, data.description, data.phrase, data.displayString, data.enabled);
        Command retval = new Command(group, newData);
        retval.groupId_temp = group.id;
        return retval;
    }
    
}

/*
 * Holds the application's command groups, commands and placeholders as three lists and handles
 * them as one unit: it renders them as XML text, flattens them into and rebuilds them from an
 * Android Parcel, compares them, and deep-copies them. Each command refers to its group by object.
 * Across a parcel or a clone, that link is carried as the group's id in the command's
 * groupId_temp. It is restored by matching ids once all groups exist.
 */
package com.ixnotec.speechanywhere.internal.applicationcommands;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal state of the ApplicationCommands.
 */
public class ApplicationCommandsInfo implements Parcelable {

  public List<Command> commands = new ArrayList<Command>();
  public List<CommandGroup> commandGroups = new ArrayList<CommandGroup>();
  public List<Placeholder> placeholders = new ArrayList<Placeholder>();
  
  public ApplicationCommandsInfo() {
  }
  
  /**
   * XML order is groups, then commands, then placeholders, which differs from the parcel order.
   * Each element appends its own markup to the running string and returns the result.
   */
  public String appendTo(String s) {
      for (CommandGroup commandGroup : commandGroups)
          s = commandGroup.appendTo(s);
      for (Command command : commands)
          s = command.appendTo(s);
      for (Placeholder placeholder : placeholders)
          s = placeholder.appendTo(s);
      return s;
  }
  
  public int describeContents() {
      return 0; // if ApplicationCommandsInfo had any File descriptors, we would return Parcelable.CONTENTS_FILE_DESCRIPTOR here.
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
      // Each list is written as a count followed by its elements, commands first. The counts are
      // the only framing, so the Parcel constructor must read in exactly this order.
      dest.writeInt(commands.size());
      for (Command command : commands)
          command.writeToParcel(dest, flags);
      dest.writeInt(commandGroups.size());
      for (CommandGroup commandGroup : commandGroups)
          commandGroup.writeToParcel(dest, flags);
      dest.writeInt(placeholders.size());
      for (Placeholder placeholder : placeholders)
          placeholder.writeToParcel(dest, flags);
  }
  public static final Parcelable.Creator<ApplicationCommandsInfo> CREATOR
           = new Parcelable.Creator<ApplicationCommandsInfo>() {
      public ApplicationCommandsInfo createFromParcel(Parcel in) {
          return new ApplicationCommandsInfo(in);
      }

      public ApplicationCommandsInfo[] newArray(int size) {
          return new ApplicationCommandsInfo[size];
      }
  };
  
  /**
   * Commands are read before any group exists, so each command keeps only groupId_temp until the
   * relink pass below.
   */
  public ApplicationCommandsInfo(Parcel in) {
      int commandNum = in.readInt();
      for (int i=0; i<commandNum; i++)
          commands.add(new Command(in));
      int commandGroupNum = in.readInt();
      for (int i=0; i<commandGroupNum; i++)
          commandGroups.add(new CommandGroup(in));
      int placeholderNum = in.readInt();
      for (int i=0; i<placeholderNum; i++)
          placeholders.add(new Placeholder(in));
      
      // we need another pass to relink the Command and CommandGroup pairs
      for (Command command : commands) {
          // Every command is checked against every group. It ends up with the last group whose id
          // equals its groupId_temp; a command with no match keeps a null group.
          for (CommandGroup commandGroup : commandGroups) {
              if (command.groupId_temp.equals(commandGroup.id))
                  command.group = commandGroup;
          }
      }
  }
  
  @Override
  public boolean equals(Object o) {
      // Equality is positional: the sizes must match and the elements must be equal in list order,
      // so the same items in a different order compare unequal.
      if (ApplicationCommandsInfo.class.isInstance(o)) {
          ApplicationCommandsInfo other = (ApplicationCommandsInfo) o;
          if (commandGroups.size() != other.commandGroups.size()) return false;
          for (int i=0; i<commandGroups.size(); i++) 
              if (!(commandGroups.get(i).equals(other.commandGroups.get(i))))
                  return false;
          if (commands.size() != other.commands.size()) return false;
          for (int i=0; i<commands.size(); i++) 
              if (!(commands.get(i).equals(other.commands.get(i))))
                  return false;
          if (placeholders.size() != other.placeholders.size()) return false;
          for (int i=0; i<placeholders.size(); i++) 
              if (!(placeholders.get(i).equals(other.placeholders.get(i))))
                  return false;
          return true;
      } else {
          return false;
      }
  }
  
  @Override
  public Object clone() {
      // The copy gets its own lists and its own element copies.
      ApplicationCommandsInfo retval = new ApplicationCommandsInfo();
      retval.commands = new ArrayList<Command>();
      retval.commandGroups = new ArrayList<CommandGroup>();
      retval.placeholders = new ArrayList<Placeholder>();
      for (Command command : commands) retval.commands.add((Command)command.clone());
      for (CommandGroup commandGroup : commandGroups) retval.commandGroups.add((CommandGroup)commandGroup.clone());
      for (Placeholder placeholder : placeholders) retval.placeholders.add((Placeholder)placeholder.clone());
      // we need another pass to relink the Command and CommandGroup pairs
      for (Command command : retval.commands) {
          // Cloned commands still point at the original groups, so they are relinked to the cloned
          // group with the same id. A command with no matching clone keeps pointing at the
          // original group.
          for (CommandGroup commandGroup : retval.commandGroups) {
              if (command.groupId_temp.equals(commandGroup.id))
                  command.group = commandGroup;
          }
      }
      
      return retval;
  }
}

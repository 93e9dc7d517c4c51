package com.ixnotec.speechanywhere;

import java.security.InvalidParameterException;
import java.util.HashMap;

/**
 * This class is used to pass command information to the speech recognition engine.
 * Create an instance of this class and then use the API {@link com.ixnotec.speechanywhere.VuiController#assignCommandSets(CommandSet[])} to assign command set(s) to {@link com.ixnotec.speechanywhere.VuiController}. 
 * High Level Steps  
 * <ul>
 * <li>1. Create this object </li>
 * <li>2. Calling {@link #enableCommand} to enable(=true)/disable(=false) command</li>
 * <li>3. Use {@link com.ixnotec.speechanywhere.VuiController#assignCommandSets(CommandSet[])} to assign command set(s) to {@link com.ixnotec.speechanywhere.VuiController}.</li>
 * <li>4. Receive the {@link com.ixnotec.speechanywhere.VuiControllerEventListener#onCommandRecognized(String, String, String, HashMap)} 
 * callback.</li>
 *</ul>
 *
 */
public class CommandSet
{
	/**
	 * Calling createCommand again with the same id merges into one Command. Its phrases and
	 * display strings are then joined with "|".
	 */
	public static class Command
	{
		public String id, description;
		public String phrase;
		public String displayString;
		public boolean enabled;
		
		public Command(String id, String description, String phrase, String displayString, boolean enabled)
		{
			this.id = id;
			// A null description is stored as empty, so set() can treat empty as "no description
			// yet".
			this.description = (description == null ? "" : description);
			this.phrase = phrase;
			this.enabled = enabled;
			this.displayString = (displayString == null || displayString.equals("") ? "" : displayString);
		}
		
		public void set(String description, String phrase, String displayString)
		{
			if (description == null) {
				description = "";
			}
			if (phrase == null) {
				phrase = "";
			}
			if (displayString == null) {
				displayString = "";
			}
			
			// The first non-empty phrase replaces the empty one, and later phrases are appended
			// after "|". For example, "open" then "start" gives "open|start".
			if (this.phrase == null || this.phrase.equals("")) {
				this.phrase = phrase;
			}
			else {
				this.phrase += "|" + phrase;
			}
			// The display string is always appended, even when it is empty. For example, "Open"
			// followed by a null display string gives "Open|".
			this.displayString += "|" + displayString;
			// Only the first non-empty description is kept, and later ones are ignored.
			if (this.description == null || this.description.equals("")) {
				this.description = description;
			}
		}
	}
	
	public String name;
	public String description;
	public HashMap<String, Command> commands;
	public boolean enabled;
	
	/**
	 * Constructor
	 * @param name The name of Command Set.
	 * @param description The description of Command Set. 
	 */
	public CommandSet(String name, String description)
	{
		// The name is required because it is reported as commandSetName in onCommandRecognized.
		if (name == null || name.equals("")) {
			throw new InvalidParameterException("CommandSet constructor: name cannot be null or empty");
		}
		
		this.name = name;
		this.description = (description == null ? "" : description);
		this.enabled = true;
		
		this.commands = new HashMap<String, CommandSet.Command>();
	}
	/**
	 * The createCommand API is used to create a command object.
	 * If a command is already created with the same ID, it will not be replaced; the new phrase and display string are appended to it. 
	 * @param id The command ID is an identifier that is read in the onCommandRecognized callback.
	 * @param phrase This phrase that will trigger this command.
	 * @param displayString This is a display string to echo back on successful recognition, or to display to the user if multiple phrases are used. 
	 * @param description The description of the command.
	 */
	public void createCommand(String id, String phrase, String displayString, String description)
	{
		if (id == null || id.equals("")) {
			throw new InvalidParameterException("createCommand: id cannot be null or empty");
		}
		if (phrase == null || phrase.equals("")) {
			throw new InvalidParameterException("createCommand: phrase cannot be null or empty");
		}
		
		// A duplicate id is merged into the existing command rather than replacing it. That
		// command keeps its current enabled flag.
		if (this.commands.containsKey(id)) {
			this.commands.get(id).set(description, phrase, displayString);
		}
		else {
			this.commands.put(id, new Command(id, description, phrase, displayString, true));
		}
	}
	
	/**
	 * The enableCommand API enables or disables the specified command.
	 * @param id The command ID is an identifier that is read in the the onCommandRecognized callback.
	 * @param enable The boolean value indicating if the command should be enabled or disabled.
	 */	
	public void enableCommand(String id, boolean enable) throws IllegalStateException
	{
		// Only an id that has already been created can be toggled. An unknown id throws instead of
		// creating the command.
		if (this.commands.containsKey(id)) {
			this.commands.get(id).enabled = enable;
		}
		else {
			throw new IllegalStateException("Command set does not contain command with id \"" + id + "\".");
		}
	}
	
	
	public void setEnabled(boolean enable)
	{
		this.enabled = enable;
	}
	
	public boolean getEnabled()
	{
		return this.enabled;
	}
}

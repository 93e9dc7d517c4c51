/*
 * Holds a placeholder's id and label plus two lists of strings, values and spoken forms, which
 * setValues fills and clearValues empties.
 */
package com.ixnotec.speechanywhere;

import java.util.ArrayList;

public class CommandPlaceholder
{
	public String id;
	public String label;
	public ArrayList<String> values;
	public ArrayList<String> spokenForms;
	
	public CommandPlaceholder(String id, String label)
	{
		this.id = id;
		this.label = label;
		this.values = new ArrayList<String>();
		this.spokenForms = new ArrayList<String>();
	}
	
	/**
	 * Appends to the existing lists rather than replacing them, so call clearValues first to
	 * reset; a null array throws NullPointerException.
	 */
	public void setValues(String[] values, String[] spokenForms)
	{
		for (String s : values)
		{
			this.values.add(s);
		}
		
		for (String s : spokenForms)
		{
			this.spokenForms.add(s);
		}
	}
	
	public void clearValues()
	{
		this.values.clear();		
		this.spokenForms.clear();
	}
}

/*
 * Holds a group of settings as one parcelable value: a language and a topic, a pending language
 * and topic kept alongside them, a focus flag, and a map from string keys to lists of strings. All
 * fields are public and start at fixed defaults. The parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package com.ixnotec.speechanywhere.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VuiControllerAttributes implements Parcelable
{
	/**
	 * Starts equal to language; the two are saved and restored as separate values.
	 */
	public String languagePending = "en-US";
	public String language = "en-US"; // default
	public String topicPending = "General Medicine";
	public String topic = "General Medicine"; // default
	public boolean ignore_nextfocus = false;
	/**
	 * Each key must map to a non-null list, because writeToParcel writes that list's size.
	 */
	public HashMap<String,List<String>> autotextFilters = new HashMap<String,List<String>>();

	public VuiControllerAttributes()
	{
	}
	
	//-----------------------------------------------------------------------
	// Parcel methods
	//-----------------------------------------------------------------------
	
	public int describeContents()
	{
		return 0;
	}

	public VuiControllerAttributes(Parcel source)
	{
    	Logger.t("GUI", "(VuiControllerAttributes) restoring", this.getClass().getSimpleName(), "VuiControllerAttributes", 20);
    	// Read order matches writeToParcel: language, topic, the two pending values, the flag,
    	// then the map.
    	this.language = source.readString();
    	this.topic = source.readString();
    	this.languagePending = source.readString();
    	this.topicPending = source.readString();
    	// Any nonzero value reads as true, which matches the 1 or 0 written for the flag.
    	int num = source.readInt();
    	if (num == 0)
        	this.ignore_nextfocus = false;
    	else
        	this.ignore_nextfocus = true;
    	
    	this.autotextFilters = new HashMap<String,List<String>>();
    	int autotextFiltersSize = source.readInt();
    	for (int i = 0; i < autotextFiltersSize; i++)
    	{
    		String key = source.readString();
    		int num2 = source.readInt();
    		// Restored lists are always ArrayLists, whatever List type was stored before. Values
    		// keep their written order, but the keys may come back in a different order because a
    		// HashMap has none.
    		ArrayList<String> vals = new ArrayList<String>();
    		for (int j = 0; j < num2; j++)
    		{
    			vals.add(source.readString());
    		}
    		this.autotextFilters.put(key, vals);
    	}
    	
    	Logger.t("GUI", "(VuiControllerAttributes) restored", this.getClass().getSimpleName(), "VuiControllerAttributes", 25);
	}
	    
	public void writeToParcel(Parcel dest, int flags)
	{
    	Logger.t("GUI", "(VuiControllerAttributes) saving", this.getClass().getSimpleName(), "writeToParcel", 31);
    	dest.writeString(this.language);
    	dest.writeString(this.topic);
    	dest.writeString(this.languagePending);
    	dest.writeString(this.topicPending);
    	if (this.ignore_nextfocus)
    		dest.writeInt(1);
    	else
    		dest.writeInt(0);
		
    	// Each entry is written as its key, its list size and then that many values, so the reader
    	// knows how many strings follow each key.
    	dest.writeInt(this.autotextFilters.size());
    	for (String key : this.autotextFilters.keySet())
    	{
    		dest.writeString(key);
    		dest.writeInt(this.autotextFilters.get(key).size());
    		for (String val : this.autotextFilters.get(key))
    		{
    			dest.writeString(val);
    		}
    	}
    	
    	Logger.t("GUI", "(VuiControllerAttributes) saved", this.getClass().getSimpleName(), "writeToParcel", 36);
	}

	// This is required to support Parcelable
	public static final Parcelable.Creator<VuiControllerAttributes> CREATOR = new Parcelable.Creator<VuiControllerAttributes>()
	{
	    public VuiControllerAttributes createFromParcel(Parcel in)
	    { return new VuiControllerAttributes(in); }
	    public VuiControllerAttributes[] newArray(int size)
	    { return new VuiControllerAttributes[size]; }
	};
}

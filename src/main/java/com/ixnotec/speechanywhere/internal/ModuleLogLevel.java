package com.ixnotec.speechanywhere.internal;

/** Represents a module and its log level */
public class ModuleLogLevel
{
	/**
	 * Fields are public and mutable. Logger.setModuleLogLevel changes level in place.
	 */
	public ModuleLogLevel(String name, LogLevel level)
	{
		this.name = name;
		this.level = level;
	}
	
	/** The module */
	public String name;

	/** The log level */
	public LogLevel level;
}

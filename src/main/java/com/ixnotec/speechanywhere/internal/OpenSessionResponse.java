package com.ixnotec.speechanywhere.internal;

/** Values returned by the service when a session is opened. */
public class OpenSessionResponse
{
	/** Whether logging is enabled for the session */
	public String loggingEnabled;

	/** The general log level */
	public String generalLogLevel;

	/** The log levels of the individual modules */
	public String moduleLogLevels;

	/** The service version */
	public String serviceVersion;
	
	/** The SessionId */
	public String sessionId;
	
	/** Whether the session should be opened again */
	public boolean retryConnection;
	
	/** Service URL to use when retrying */
	public String retryServiceUrl;
	
	/** Information on why a retry is requested */
	public String retryInfo;
}

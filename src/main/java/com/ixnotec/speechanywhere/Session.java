/*
 * Defines the session API as a ResultReceiver subclass: open and close, starting and stopping
 * recording, server and online help URLs, and adding or removing SessionEventListener objects.
 * Callers obtain the instance through getSharedSession, which SessionImplementation supplies.
 */
package com.ixnotec.speechanywhere;

import android.os.Handler;
import android.os.ResultReceiver;

import com.ixnotec.speechanywhere.internal.SessionImplementation;

public abstract class Session extends ResultReceiver {
    
    /**
     * Delegates to SessionImplementation.getSessionImplementationInstance(), so whether one object
     * is shared across calls is decided there.
     */
    public static Session getSharedSession(){
        return SessionImplementation.getSessionImplementationInstance();
    }
	
	public abstract void open(String appID, String appKey, String serverURL, String helpURL);

	public abstract void close();
	
    public abstract void startRecording();
    public abstract void stopRecording();
    
    public abstract void setServerURL(String server_URL);
    public abstract String getServerURL();
    
    public abstract void setOnlineHelpURL(String help_URL);
    public abstract String getOnlineHelpURL();

    public abstract void addSessionEventListener(SessionEventListener listener);
	public abstract void removeSessionEventListener(SessionEventListener listener);
	
	/**
	 * The Handler given to ResultReceiver picks the thread that receives results; with no public
	 * constructor, subclasses must pass one here.
	 */
	protected Session(Handler handler){ 
		super(handler);
	}


}

package com.ixnotec.speechanywhere;

import android.view.View;

import java.util.HashMap;

/**
 * Interface definition for callbacks to be invoked when GUI events happen.
 *
 */
public interface VuiControllerEventListener {  
	/**
	 * These overloads have no target and sit alongside the per-View versions below. Implementers
	 * must provide all four processing callbacks.
	 */
	public void onProcessingStarted(); 
	public void onProcessingFinished();    
	
    /**
     * Notifies that processing has started for a view.
     * @param target the independent View affected
     */
    void onProcessingStarted(View target);
    /**
     * Notifies that processing has finished for a view.
     * @param target the independent View affected
     */
    void onProcessingFinished(View target);
    
    /**
     * Notifies that the result for a dynamic command is returned.
     * @param commandSetName The identifier of the Command Set provided to {@link VuiController#assignCommandSets(CommandSet[])}.
     * @param commandID The identifier of the specific command provided to {@link CommandSet#createCommand(String, String, String, String)}. 
     * This function provides the ID of the command responsible for the recognition.
	 * @param description The description of the recognized command.
	 * @param parameters The parameters for the Dynamic Command.
     */
    void onCommandRecognized(String commandSetName, String commandID, String description, HashMap<String, String> parameters);
}

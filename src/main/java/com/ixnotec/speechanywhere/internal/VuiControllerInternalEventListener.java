package com.ixnotec.speechanywhere.internal;

import com.ixnotec.speechanywhere.VuiControllerEventListener;

/**
 * An interface implemented by the user to receive notification when events occur in the VUI controller.
 * 
 */
public interface VuiControllerInternalEventListener extends VuiControllerEventListener {

	/**
	 * Indicates the volume and quality of the current utterance.
	 * @param volume an integer indicating volume
	 * @param type the quality of the audio
	 */
	void volume(int volume, AudioQuality type);
	
	/**
	 * Indicates the microphone button should be rendered in the active state.
	 */
	void onRecordingStarted();

	/**
	 * Indicates the microphone button should be rendered in the inactive state.
	 */
	void onRecordingStopped();
	

	/**
	 * Indicates an error has occured during audio recording or during interaction with the server
	 * @param title The title of the error message
	 * @param message The text of the error message
	 */
	void error(String title, String message);



	/**
	 * Informs the app that the VUI controller displays a view (presumably a web view).
	 */
	void onWcisShown();
	
	/**
	 * Informs the app that the VUI controller dismissed a view it was displaying.
	 */
	void onWcisDismissed();
}

/*
 * Possible audio setup outcomes, looked up by constant name when parsing and parceling.
 */
package com.ixnotec.speechanywhere.internal.events.server;

public enum AudioSetupResult {
	  AUDIO_OK,
	  AUDIO_ERROR,
	  AUDIO_ACCEPTABLE,
	  AUDIO_ACCEPTABLE_DISTORTION,
	  AUDIO_NOTUSABLE,
	  AUDIO_INPUTSIGNALTOOLOW,
	  AUDIO_INPUTSIGNALTOOHIGH,
	  AUDIO_DISTORTION
}

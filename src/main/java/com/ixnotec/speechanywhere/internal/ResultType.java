package com.ixnotec.speechanywhere.internal;

public enum ResultType {
	/**
	 * These are speech start and end markers; audio is split into utterances on them.
	 */
	Event,
    // A chunk of audio from the microphone.
    AudioFrame,
    // Information about the current state of the audio signal.
    VolumeMeter
}

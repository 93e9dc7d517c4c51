/*
 * An enum of two constants, SpeechStart and SpeechEnd, with no fields or methods.
 */
package com.ixnotec.speechanywhere.internal;

public enum EventTag {
	SpeechStart,
	SpeechEnd
}

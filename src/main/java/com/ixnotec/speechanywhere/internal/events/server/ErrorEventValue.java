/*
 * Lists the error kinds an ErrorEvent can report, matched by name ignoring case.
 */
package com.ixnotec.speechanywhere.internal.events.server;

public enum ErrorEventValue {
	LANGUAGE_NOT_SUPPORTED,
	ERROR_ABORTING_PROCESSING,
	ERROR_CONNECTING_TO_SERVER,
	ERROR_SETTING_FOCUS,
	ERROR_SETTING_TEXT_SURROUNDING,
	INTERNAL_SERVICE_ERROR,
	OUT_OF_RESOURCES
}

/*
 * The kinds of failure a ClientErrorEvent can report.
 */
package com.ixnotec.speechanywhere.internal.events.local;

public enum ClientErrorEventValue {
    AudioRecording,
    SessionClosed
}

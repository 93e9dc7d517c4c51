/*
 * Implementations are registered with Session.addSessionEventListener, as the example and tests
 * do.
 */
package com.ixnotec.speechanywhere;

/**
 * Interface definition for callbacks to be invoked when the shared session starts or stops recording.
 */
public interface SessionEventListener {
	void onRecordingStarted();
	void onRecordingStopped();
}

/*
 * Tests the shared session as an app drives it. It covers opening against a SpeechServiceStub,
 * starting and stopping recording from the shadow microphone, errors shown as alert dialogs, and
 * the speech keyboard popup with its record button and volume meter. listener appends "started"
 * and "stopped" to heard, so tests check the first and last recording events. Each test starts
 * from a new session and ends the form afterwards. Most tests set the microphone input first and
 * use acceptedOpen to put the session into an opened state.
 */
package com.ixnotec.speechanywhere;

import static com.ixnotec.speechanywhere.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.ixnotec.speechanywhere.internal.AudioQuality;
import com.ixnotec.speechanywhere.internal.OpenSessionDeserializer;
import com.ixnotec.speechanywhere.internal.RawAudioRecorder;
import com.ixnotec.speechanywhere.internal.Serializer;
import com.ixnotec.speechanywhere.internal.SessionImplementation;
import com.ixnotec.speechanywhere.stubs.SpeechServiceStub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/** J6 session, J7 recording and J11 speech keyboard, as an app uses them. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	private final List<String> heard = new ArrayList<String>();
	private final SessionEventListener listener = new SessionEventListener() {
		public void onRecordingStarted() {
			heard.add("started");
		}

		public void onRecordingStopped() {
			heard.add("stopped");
		}
	};

	@Before
	public void setUp() {
		newSession();
	}

	@After
	public void tearDown() {
		endForm();
	}

	@Test
	public void refusedOpenShowsLicenceDialogAndReturnsToReady() throws Exception {
		microphone(new short[0]);
		try (SpeechServiceStub service = new SpeechServiceStub()) {
			Session session = Session.getSharedSession();
			// An empty query value, as a settings screen may leave it, is no greedy mode.
			session.setServerURL(service.getURL() + "/?mode=");
			session.addSessionEventListener(listener);
			// Recording starts straight after open. The refusal must show the licence dialog, end
			// with stopped and leave the session READY, with exactly one open request sent.
			session.open("user", "licence-guid", "partner-guid", "Test app");
			startForm();

			session.startRecording();
			assertTrue(runMainLooper(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));

			assertDialog("Invalid license", "The license GUID was not accepted by the speech service.");
			assertEquals("started", heard.get(0));
			assertEquals("stopped", heard.get(heard.size() - 1));
			assertEquals("READY", sessionState());
			assertEquals(1, service.getOpenSessionRequests());
		}
	}

	@Test
	public void openSessionAnswerKeepsTextThatTheParserDeliversInPieces() {
		OpenSessionDeserializer answer = new OpenSessionDeserializer();
		// The &amp; entity makes the URL text arrive in several pieces; the deserializer must join
		// them, giving a=1&b=2 unescaped.
		assertTrue(Serializer.parseXML("<SpeechAnywhereOpenSessionValues><SessionId>a1</SessionId>"
				+ "<RetryServiceUrl>http://127.0.0.1/retry?a=1&amp;b=2</RetryServiceUrl></SpeechAnywhereOpenSessionValues>", answer));
		assertEquals("a1", answer.getResponse().sessionId);
		assertEquals("http://127.0.0.1/retry?a=1&b=2", answer.getResponse().retryServiceUrl);
	}

	@Test
	public void emptyLicenceTokenDisablesTheSession() {
		microphone(new short[0]);
		Session session = Session.getSharedSession();
		session.addSessionEventListener(listener);
		// With an empty licence string the session ends up DISABLED, and no recording events reach
		// the listener.
		session.open("user", "", "partner-guid", "Test app");
		startForm();

		session.startRecording();
		runMainLooper(500, () -> false);
		assertEquals("DISABLED", sessionState());
		assertTrue(heard.isEmpty());
	}

	@Test
	public void toneGivesUtteranceAndVolumeUntilStopped() {
		microphone(tone(400, 1000, 1000, 3000));
		FormActivity activity = startForm().get();
		activity.findViewById(2).requestFocus();
		SessionImplementation session = acceptedOpen(activity);
		session.addSessionEventListener(listener);

		session.startRecording();
		// loudest keeps the highest segment count seen at any poll, across all three colours, so a
		// meter that has already dropped again still counts.
		int[] loudest = {0};
		assertTrue(runMainLooper(10000, () -> {
			loudest[0] = Math.max(loudest[0], meterSegments("green") + meterSegments("yellow") + meterSegments("red"));
			return activity.callbacks.contains("processingStarted:2") && loudest[0] > 0;
		}));
		session.stopRecording();
		runMainLooper(500, () -> false);
		assertEquals("started", heard.get(0));
		assertEquals("stopped", heard.get(heard.size() - 1));
	}

	@Test
	public void stoppedRecorderQueuesTheSpeechOfItsLastRead() {
		// heardSamples counts what the microphone handed out, and every one of those samples must
		// show up in a feedAudioDataEx request.
		AtomicInteger heardSamples = microphone(tone(0, 5000, 0, 3000));
		SessionImplementation session = acceptedOpen(startForm().get());
		LinkedBlockingQueue<Bundle> requests = new LinkedBlockingQueue<Bundle>();
		// Swapping in a local queue keeps the session's requests where the test can count them.
		ReflectionHelpers.setField(session, "theQueue", requests);
		session.startRecording();
		runMainLooper(1000, () -> false);
		// The session's stop does this first; the session still hands out audio request ids here.
		RawAudioRecorder recorder = ReflectionHelpers.getField(session, "theRecorder");
		recorder.stopRecording();
		// Waits up to 3 s for the recorder's AsyncTask to finish, so that its last read has been
		// queued.
		assertTrue(runMainLooper(3000, () -> recorder.getStatus() == AsyncTask.Status.FINISHED));
		int queuedSamples = 0;
		for (Bundle request : requests) {
			// Only feedAudioDataEx requests carry samples; every other request adds 0.
			queuedSamples += "feedAudioDataEx".equals(request.getString("request")) ? request.getShortArray("data").length : 0;
		}
		assertEquals(heardSamples.get(), queuedSamples);
	}

	@Test
	public void microphoneFailingWhileRecordingIsReleasedAndShowsTheAudioError() {
		AudioRecord[] microphone = new AudioRecord[1];
		// Every read fails with ERROR_INVALID_OPERATION. The provider also keeps the AudioRecord,
		// so the test can check that it ended up released (STATE_UNINITIALIZED).
		ShadowAudioRecord.setSourceProvider(record -> {
			microphone[0] = record;
			return new ShadowAudioRecord.AudioRecordSource() {
				public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
					return AudioRecord.ERROR_INVALID_OPERATION;
				}
			};
		});
		acceptedOpen(startForm().get()).startRecording();
		assertTrue(runMainLooper(3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertDialog("Audio error", "The microphone could not be used for recording.");
		assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone[0].getState());
	}

	@Test
	public void speechKeyboardTogglesRecordingAndShowsTheLevel() {
		microphone(new short[0]);
		FormActivity activity = startForm().get();
		activity.findViewById(2).requestFocus();
		acceptedOpen(activity).addSessionEventListener(listener);

		PopupWindow keyboard = speechKeyboard();
		assertTrue(keyboard.isShowing());
		int[] controllerOnScreen = new int[2];
		activity.vuiController.getLocationOnScreen(controllerOnScreen);
		WindowManager.LayoutParams popupParams = (WindowManager.LayoutParams) keyboard.getContentView().getRootView().getLayoutParams();
		// The popup's bottom edge must match the controller's bottom: popup y plus popup height
		// equals controller top plus controller height, for example 540 + 180 = 100 + 620.
		assertEquals(controllerOnScreen[1] + activity.vuiController.getHeight(), popupParams.y + keyboard.getHeight());

		tapRecordButton(keyboard);
		runMainLooper(500, () -> false);
		assertEquals(List.of("started"), heard);
		// A volume of 7 with tooLoud must light seven red segments and no green ones.
		SessionImplementation.getSessionImplementationInstance().notifyVolume(7, AudioQuality.tooLoud, true);
		assertEquals(7, meterSegments("red"));
		assertEquals(0, meterSegments("green"));

		tapRecordButton(keyboard);
		runMainLooper(500, () -> false);
		assertEquals("stopped", heard.get(heard.size() - 1));
	}

	@Test
	public void speechKeyboardComesBackWhenTheFormIsAttachedAgain() {
		microphone(new short[0]);
		FormActivity activity = startForm().get();
		ViewGroup content = (ViewGroup) activity.vuiController.getParent();
		// Taking the controller out of its parent hides the keyboard, and adding it back shows the
		// keyboard again.
		content.removeView(activity.vuiController);
		runMainLooper(300, () -> false);
		assertFalse(speechKeyboard().isShowing());
		content.addView(activity.vuiController);
		runMainLooper(300, () -> false);
		assertTrue(speechKeyboard().isShowing());
	}

	@Test
	public void afterTheAppCameBackDetachingTheFormStopsRecording() {
		microphone(new short[0]);
		ActivityController<FormActivity> app = startForm();
		acceptedOpen(app.get()).addSessionEventListener(listener);
		// The user leaves the app and comes back to it.
		app.pause().saveInstanceState(new Bundle()).stop().restart().resume().windowFocusChanged(true);
		runMainLooper(300, () -> false);

		Session.getSharedSession().startRecording();
		runMainLooper(500, () -> false);
		((ViewGroup) app.get().vuiController.getParent()).removeView(app.get().vuiController);
		runMainLooper(300, () -> false);
		assertEquals("stopped", heard.get(heard.size() - 1));
	}

	/**
	 * Taps by sending only an ACTION_DOWN at the centre of the record button background's visible
	 * rect; each call toggles recording, as the two taps above show.
	 */
	private static void tapRecordButton(PopupWindow keyboard) {
		View bar = keyboard.getContentView();
		Rect button = new Rect();
		bar.findViewById(bar.getResources().getIdentifier("com_ixnotec_speechanywhere_recordbutton_background", "id", bar.getContext().getPackageName())).getGlobalVisibleRect(button);
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, button.centerX(), button.centerY(), 0));
	}
}

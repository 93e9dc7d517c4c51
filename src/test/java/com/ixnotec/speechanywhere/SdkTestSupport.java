/*
 * Gives every test the same setup and probes: a fresh shared session, the form Activity driven
 * through Robolectric's ActivityController, a scripted microphone and a main looper run by hand.
 * The usual order is newSession, then startForm, then acceptedOpen, then deliver or microphone to
 * drive the session, and endForm last. startForm keeps its controller in a static field that
 * endForm consumes. Several helpers reach the session and controller through reflection, so they
 * depend on the private field names sessionImplementationInstance, state and currentState.
 */
package com.ixnotec.speechanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixnotec.speechanywhere.internal.RequestIdWindow;
import com.ixnotec.speechanywhere.internal.Serializer;
import com.ixnotec.speechanywhere.internal.SessionImplementation;
import com.ixnotec.speechanywhere.internal.VuiControllerImplementation;
import com.ixnotec.speechanywhere.internal.VuiControllerState;
import com.ixnotec.speechanywhere.internal.events.EventsDeserializer;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.sessionstates.SessionAppInfo;
import com.ixnotec.speechanywhere.internal.sessionstates.SessionState_NotRecording;
import com.ixnotec.speechanywhere.internal.sessionstates.SessionVuiFormInfo;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/** What the tests share: the host Activity, the microphone, the main thread and the session. */
public class SdkTestSupport {

	/** A new shared session for each test, as a new app process has. */
	public static void newSession() {
		// Clears the private static field by name through reflection, so renaming that field in
		// SessionImplementation makes this throw at every test's setup.
		ReflectionHelpers.setStaticField(SessionImplementation.class, "sessionImplementationInstance", null);
	}

	/**
	 * The Activity started last, kept for endForm; only one is tracked, so a second startForm
	 * before endForm leaves the first Activity running.
	 */
	private static ActivityController<FormActivity> form;

	/** Starts the form Activity, shown and focused, and lets its first layout build the form. */
	public static ActivityController<FormActivity> startForm() {
		// setup() takes the Activity through create, start, postCreate, resume and visible before
		// focus is given.
		return startForm(Robolectric.buildActivity(FormActivity.class).setup());
	}

	/** As startForm(), for the Activity that Android brings back in a new process from the state it saved. */
	public static ActivityController<FormActivity> startForm(Bundle saved) {
		// The saved Bundle is passed on to onCreate and onRestoreInstanceState by setup(saved).
		return startForm(Robolectric.buildActivity(FormActivity.class).setup(saved));
	}

	private static ActivityController<FormActivity> startForm(ActivityController<FormActivity> started) {
		// Delivers onWindowFocusChanged(true) so code that waits for window focus runs before the
		// test acts.
		form = started.windowFocusChanged(true);
		// A done test that never answers yes turns this into draining the main looper for 300 ms,
		// giving posted layout work time to run; the false result is ignored.
		runMainLooper(300, () -> false);
		return form;
	}

	/** Ends the form Activity at the end of a test, as the system would, so it leaves no windows behind. */
	public static void endForm() {
		if (form != null) {
			// Follows the lifecycle order; nulling the field makes a second endForm do nothing.
			form.pause().stop().destroy();
			form = null;
		}
	}

	/** The microphone hears these samples, then silence, at the pace of a real 16 kHz microphone; returns how many it gave. */
	public static AtomicInteger microphone(short[] samples) {
		// Shared by the reading thread and the test, which may read it while reads go on, hence
		// atomic.
		AtomicInteger position = new AtomicInteger();
		// The provider is static, so it feeds every AudioRecord created after this call.
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					int at = position.getAndIncrement();
					// Past the end it gives zeros but still counts: with 100 samples and a
					// 160-sample read, 60 zeros follow and the counter ends at 160.
					buffer[offset + i] = at < samples.length ? samples[at] : 0;
				}
				try {
					// At 16 samples per millisecond a 1600-sample read takes 100 ms; integer
					// division means reads under 16 samples don't wait at all.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					// Keeps the interrupt flag set so the reading thread can still notice it was
					// asked to stop.
					Thread.currentThread().interrupt();
				}
				// Always reports a full read, never a short read or an error code.
				return size;
			}
		});
		return position;
	}

	/** Silence, then a 440 Hz tone of the given amplitude, then silence; lengths in milliseconds. */
	public static short[] tone(int silenceMs, int toneMs, int tailMs, int amplitude) {
		// 16 samples per millisecond: tone(100, 200, 100, a) gives 6400 samples, the tone filling
		// indices 1600 to 4799.
		short[] samples = new short[(silenceMs + toneMs + tailMs) * 16];
		for (int i = 0; i < toneMs * 16; i++) {
			// i / 16000.0 is the time in seconds; keep amplitude within 32767, as the cast to
			// short wraps larger values.
			samples[silenceMs * 16 + i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0));
		}
		return samples;
	}

	/** Runs the main thread task by task until done says so or the time is up; returns done's answer. */
	public static boolean runMainLooper(long millis, BooleanSupplier done) {
		// Deadline in wall-clock time, since the awaited work may come from background threads
		// that only real time advances.
		long end = System.currentTimeMillis() + millis;
		// done is checked before each task, so an already true done returns at once without
		// running anything.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// When the queue is empty, a short sleep lets background threads post more work
			// instead of spinning.
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			} else {
				// One task at a time, so done is checked between every two tasks.
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		return true;
	}

	/**
	 * Puts the shared session where an accepted open leaves it (the speech service's stand-in
	 * refuses every open): not recording, the Activity's form initialised with request id 2.
	 */
	public static SessionImplementation acceptedOpen(FormActivity activity) {
		VuiControllerImplementation implementation = activity.vuiController.implementation;
		// The controller's private state, whose domainModel describes the form's fields.
		VuiControllerState state = ReflectionHelpers.getField(implementation, "state");
		// The form XML is built as the controller would send it; the next request id, 3, is one
		// above the form's 2.
		return acceptedOpen(implementation, Serializer.generateVuiFormXML(state.domainModel), new AtomicInteger(3));
	}

	/** The same for any controller and its form, the session taking its next request ids from nextRequestId. */
	public static SessionImplementation acceptedOpen(VuiControllerImplementation controller, String form, AtomicInteger nextRequestId) {
		RequestIdWindow window = new RequestIdWindow();
		// Events carrying a request id below this, such as 1, are dropped, as ServiceEventsTest
		// shows.
		window.initVuiForm(2);
		SessionImplementation session = SessionImplementation.getSessionImplementationInstance();
		// ChangeState installs the state directly on the shared instance, so no open request goes
		// out.
		session.ChangeState(new SessionState_NotRecording(false, true, new SessionAppInfo("user", "licence", "partner", "app"),
				new SessionVuiFormInfo(controller, form, -1), nextRequestId, window, new ArrayList<SessionEventListener>(), false));
		return session;
	}

	/** The Bundle read back from a Parcel it was written to, as Android hands it to a new process. */
	public static Bundle parcelled(Bundle saved) {
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		// Rewinds to the start; without it createFromParcel reads from the end of the written
		// data.
		parcel.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
		// Bundle unparcels its contents lazily with this class loader, which must know the SDK's
		// Parcelable event classes.
		restored.setClassLoader(SdkTestSupport.class.getClassLoader());
		return restored;
	}

	/** The error dialog shown last has this title and message. */
	public static void assertDialog(String title, String message) {
		// The latest dialog in the whole test; if none was shown the cast gives null and shadowOf
		// fails.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		// The message is read from the standard android.R.id.message view of the dialog.
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	/** The speech keyboard, the popup bar that the VuiController shows at its bottom. */
	public static PopupWindow speechKeyboard() {
		// The latest popup of the whole application, not tied to one Activity.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** How many segments of the speech keyboard's volume meter are lit in the given colour. */
	public static int meterSegments(String colour) {
		View bar = speechKeyboard().getContentView();
		int lit = 0;
		// Ten segments per colour, each looked up by an id built from its index and the colour
		// name.
		for (int i = 0; i < 10; i++) {
			// An unknown colour gives id 0, no view, and a NullPointerException on the next line.
			View segment = bar.findViewById(bar.getResources().getIdentifier("com_ixnotec_speechanywhere_volumemeter_" + i + "_" + colour, "id", bar.getContext().getPackageName()));
			lit += segment.getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return lit;
	}

	/** The name of the state the shared session is in. */
	public static String sessionState() {
		// The state object's toString, which tests compare against names such as READY and
		// DISABLED.
		return ReflectionHelpers.getField(SessionImplementation.getSessionImplementationInstance(), "currentState").toString();
	}

	/** The speech service's events, parsed from its XML as WebEventFetcher does. */
	public static ArrayList<SpeechEvent> serviceEvents(String speechEventBases) {
		EventsDeserializer deserializer = new EventsDeserializer();
		// Wraps the fragments in the root element the parser expects; a failed parse fails the
		// test here.
		assertTrue(Serializer.parseXML("<ArrayOfSpeechEventBase>" + speechEventBases + "</ArrayOfSpeechEventBase>", deserializer));
		return deserializer.getEvents();
	}

	/** The session handles these service events on the main thread, as its Handler does. */
	public static void deliver(String speechEventBases) {
		SessionImplementation.getSessionImplementationInstance().handleEvents(serviceEvents(speechEventBases));
		// Lets work that handleEvents posted to the main thread run before the test checks the
		// result.
		runMainLooper(100, () -> false);
	}
}

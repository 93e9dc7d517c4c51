/*
 * Checks how the SDK reacts to what the speech service sends, each event written as an XML
 * fragment, parsed by SdkTestSupport.serviceEvents and handed to the shared session by deliver; it
 * also drives touch gestures, error dialogs, logging levels and the parcelling of events. setUp
 * builds a fresh session, restarts the field uuid counter so Assessment becomes
 * android_vuiform_field_0 and Plan android_vuiform_field_1, focuses Assessment and puts the
 * session into the accepted-open state with form request id 2. The fragments name their field
 * through field(n), so they match only while setUp resets that counter before the Activity starts;
 * tearDown ends the Activity.
 */
package com.ixnotec.speechanywhere;

import static com.ixnotec.speechanywhere.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixnotec.speechanywhere.internal.ErrorMessageProvider;
import com.ixnotec.speechanywhere.internal.ErrorSituation;
import com.ixnotec.speechanywhere.internal.LogLevel;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.ModuleLogLevel;
import com.ixnotec.speechanywhere.internal.SessionImplementation;
import com.ixnotec.speechanywhere.internal.TextBoxHistory;
import com.ixnotec.speechanywhere.internal.VuiControllerState;
import com.ixnotec.speechanywhere.internal.VuiEnabledView;
import com.ixnotec.speechanywhere.internal.VuiEnabledViewCollection;
import com.ixnotec.speechanywhere.internal.WebServiceResponseType;
import com.ixnotec.speechanywhere.internal.events.SpeechEvent;
import com.ixnotec.speechanywhere.internal.events.local.MyCookie;
import com.ixnotec.speechanywhere.internal.events.local.OpenSessionSucceededEvent;
import com.ixnotec.speechanywhere.internal.events.local.WebServiceErrorResponseEvent;
import com.ixnotec.speechanywhere.internal.events.server.EnableLoggingEvent;
import com.ixnotec.speechanywhere.internal.events.server.ReplaceTextEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** J8 dictation, J9 focus, J5 commands, J10 scratch that, J12 commands view, J13 errors, J14 logging, J15 KPIs: what the speech service sends back. */
@RunWith(RobolectricTestRunner.class)
public class ServiceEventsTest {

	private FormActivity activity;
	private EditText assessment;
	private EditText plan;

	@Before
	public void setUp() {
		// Runs first so the Activity and acceptedOpen both work with this test's new session, not
		// an earlier one.
		newSession();
		// Field uuids count from android_vuiform_field_0 in a new app process.
		ReflectionHelpers.setStaticField(VuiEnabledView.class, "current_uuid", 0);
		activity = startForm().get();
		// The form's views with ids 2 and 4; their order makes them field 0 and field 1.
		assessment = activity.findViewById(2);
		plan = activity.findViewById(4);
		// Robolectric's Activity.getCurrentFocus gives only what a test sets: let it follow the window's focus.
		activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((from, to) -> shadowOf(activity).setCurrentFocus(to));
		// Gives focus to Assessment, so gestures act on it and getVuiFocusedView starts from field
		// 0.
		assessment.requestFocus();
		// Comes after layout and focus, so the form XML it builds reflects the finished form.
		acceptedOpen(activity);
	}

	@After
	public void tearDown() {
		endForm();
	}

	@Test
	public void dictationWritesAndSelectsTextAndDropsStaleEvents() {
		// Event types that are new to the SDK, or that only the SDK itself raises, are skipped.
		deliver(replaceText(3, 0, 0, "", "Patient is stable.", 18) + "<SpeechEventBase><EventType>Dictate</EventType><RequestId>4</RequestId></SpeechEventBase>"
				+ "<SpeechEventBase><EventType>Volume</EventType><RequestId>4</RequestId></SpeechEventBase>");
		assertEquals("Patient is stable.", assessment.getText().toString());
		assertEquals(18, assessment.getSelectionStart());
		assertEquals(18, assessment.getSelectionEnd());

		// "Patient is " is 11 characters, so start 11 with length 6 selects exactly "stable".
		deliver("<SpeechEventBase><EventType>SelectText</EventType><RequestId>4</RequestId>" + field(0) + "<Start>11</Start><Length>6</Length></SpeechEventBase>");
		assertEquals("stable", assessment.getText().subSequence(assessment.getSelectionStart(), assessment.getSelectionEnd()).toString());

		// Request id 1 lies below the form's request id 2, so this stale event is dropped and the
		// text is unchanged.
		deliver(replaceText(1, 0, 0, "", "Old words ", 10));
		assertEquals("Patient is stable.", assessment.getText().toString());
	}

	@Test
	public void focusFollowsTheServiceAndTheUser() {
		// An id far above the window, 1000, is still taken; field(1) names Plan, which gains
		// focus.
		deliver("<SpeechEventBase><EventType>FocusChanged</EventType><RequestId>1000</RequestId>" + field(1) + "<Mode>dictation</Mode></SpeechEventBase>");
		assertTrue(plan.isFocused());

		assessment.requestFocus();
		// Focus the user moves by hand is reported back as the field's uuid.
		assertEquals("android_vuiform_field_0", activity.vuiController.implementation.getVuiFocusedView());
	}

	@Test
	public void commandRecognizedReachesTheActivityOnlyWhenPublic() {
		deliver(command(5, true));
		deliver(command(6, false));
		// Only the public command reaches the Activity, recorded as semantics, spoken text,
		// content and placeholder map joined by bars.
		assertEquals(List.of("command:open_chart|open chart for smith|Open chart|{patient=Smith}"), commands());
	}

	@Test
	public void rightToLeftFlingScratchesThatInTheFocusedField() {
		deliver(replaceText(3, 0, 0, "", "Patient is stable.", 18));

		// Negative dx is a right-to-left fling of 200 pixels across Assessment.
		fling(assessment, -200);
		TextBoxHistory history = history(0);
		// The fling records a scratch-that under a new request id above 3, pairing that id with a
		// snapshot of the text at the time.
		int scratchThat = history.getLast().first;
		assertTrue(scratchThat > 3);
		assertEquals("Patient is stable.", history.getLast().second.Text);

		// The service answers with that id: the 8 characters from index 10, " stable.", become
		// empty and the cursor goes to 10, leaving "Patient is".
		deliver(replaceText(scratchThat, 10, 8, " stable.", "", 10));
		assertEquals("Patient is", assessment.getText().toString());
	}

	@Test
	public void showViewShowsTheCommandsViewAndHideViewOrBackHidesIt() {
		View overlay = activity.findViewById(resourceId("com_ixnotec_speechanywhere_wcis_wrapper"));
		WebView webView = activity.findViewById(resourceId("com_ixnotec_speechanywhere_wcis_web_view"));
		String showView = "<SpeechEventBase><EventType>ShowView</EventType><RequestId>7</RequestId><ViewName>commands</ViewName><Url>/help/commands.html</Url></SpeechEventBase>";

		deliver(showView);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// The loaded page is the session's actual URL followed by the relative Url from the event.
		assertEquals(SessionImplementation.getSessionImplementationInstance().getActualURL() + "/help/commands.html", shadowOf(webView).getLastLoadedUrl());
		deliver("<SpeechEventBase><EventType>HideView</EventType><RequestId>8</RequestId><ViewName>commands</ViewName></SpeechEventBase>");
		assertEquals(View.INVISIBLE, overlay.getVisibility());

		deliver(showView);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// Back is consumed, returning true, while the commands view is shown, and hides it.
		assertTrue(activity.vuiController.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.INVISIBLE, overlay.getVisibility());
	}

	@Test
	@Config(shadows = UnavailableMicrophone.class)
	public void errorsShowTheirDialogs() {
		SessionImplementation.getSessionImplementationInstance().startRecording();
		// The error dialog arrives asynchronously, so the main looper runs for up to 3 seconds
		// until one is shown.
		assertTrue(runMainLooper(3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertDialog("Audio error", "The microphone could not be used for recording.");

		deliver("<SpeechEventBase><EventType>Error</EventType><RequestId>11</RequestId><Value>LANGUAGE_NOT_SUPPORTED</Value></SpeechEventBase>");
		assertDialog("Language not supported", "The selected language is not supported by the speech service.");
		// After a service error the session is back in READY rather than disabled.
		assertEquals("READY", sessionState());
		assertEquals("Connection error", ErrorMessageProvider.getMessage(activity, ErrorSituation.ERROR_NETWORK).first);
	}

	@Test
	public void closeSessionOrAnUnsupportedVersionWhileRecordingReleasesTheWakeLockAndUnmutes() {
		// No samples: the microphone gives only silence, enough for recording to start.
		microphone(new short[0]);
		AudioManager audio = activity.getSystemService(AudioManager.class);
		SessionImplementation session = SessionImplementation.getSessionImplementationInstance();
		session.startRecording();
		// While recording, the session holds a wake lock and mutes the system stream; both must be
		// undone when recording ends.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
		deliver("<SpeechEventBase><EventType>CloseSession</EventType><RequestId>12</RequestId></SpeechEventBase>");
		assertEquals("READY", sessionState());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));

		// Reinstalls the not-recording state on the same shared instance, so session still refers
		// to it.
		acceptedOpen(activity).startRecording();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// A local event, built directly rather than parsed from service XML; VERSION_NOT_SUPPORTED
		// leaves the session DISABLED.
		session.handleEvents(new ArrayList<SpeechEvent>(List.of(new WebServiceErrorResponseEvent(WebServiceResponseType.VERSION_NOT_SUPPORTED))));
		assertEquals("DISABLED", sessionState());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
	}

	@Test
	public void enableLoggingSetsTheLevels() {
		// The entry "broken" has no level; the test checks only that the two well-formed entries
		// are kept.
		deliver("<SpeechEventBase><EventType>EnableLogging</EventType><RequestId>10</RequestId><GeneralLogLevel>WARNING</GeneralLogLevel><ModuleLogLevels>GUI TRACE;broken;KPI ERROR</ModuleLogLevels></SpeechEventBase>");
		assertEquals(LogLevel.WARNING, ReflectionHelpers.getStaticField(Logger.class, "globalLogLevel"));
		List<String> modules = new ArrayList<String>();
		for (ModuleLogLevel level : ReflectionHelpers.<List<ModuleLogLevel>>getStaticField(Logger.class, "moduleLogLevels")) {
			modules.add(level.name + " " + level.level);
		}
		assertTrue(modules.containsAll(List.of("GUI TRACE", "KPI ERROR")));

		// Without ModuleLogLevels, only the general level is checked to change.
		deliver("<SpeechEventBase><EventType>EnableLogging</EventType><RequestId>11</RequestId><GeneralLogLevel>ERROR</GeneralLogLevel></SpeechEventBase>");
		assertEquals(LogLevel.ERROR, ReflectionHelpers.getStaticField(Logger.class, "globalLogLevel"));
	}

	@Test
	public void eventsComeBackFromTheBundleThatCarriesThemToTheMainThread() {
		// Mixes parsed service events with a local event below, so each kind is checked through a
		// Parcel.
		ArrayList<SpeechEvent> events = serviceEvents("<SpeechEventBase><EventType>ReplaceText</EventType><RequestId>3</RequestId>" + field(0)
				+ "<NewText>Stable.</NewText><FormattedRightContextLength>2</FormattedRightContextLength><ModifiedOriginalRightContextLength>1</ModifiedOriginalRightContextLength></SpeechEventBase>"
				+ "<SpeechEventBase><EventType>EnableLogging</EventType><RequestId>10</RequestId><ModuleLogLevels>GUI TRACE</ModuleLogLevels></SpeechEventBase>"
				+ "<SpeechEventBase><EventType>EnableLogging</EventType><RequestId>11</RequestId></SpeechEventBase>");
		events.add(new OpenSessionSucceededEvent(List.<Cookie>of(new BasicClientCookie("session", "abc")), "2.0"));
		Bundle carrier = new Bundle();
		carrier.putParcelableArrayList("events", events);
		// Written to a Parcel and read back, as when the events cross to the main thread in a
		// Bundle.
		List<SpeechEvent> back = parcelled(carrier).getParcelableArrayList("events");

		ReplaceTextEvent replaceText = (ReplaceTextEvent) back.get(0);
		assertEquals(2, replaceText.FormattedRightContextLength);
		assertEquals(1, replaceText.ModifiedOriginalRightContextLength);
		ModuleLogLevel gui = ((EnableLoggingEvent) back.get(1)).ModuleLogLevels[0];
		assertEquals("GUI TRACE", gui.name + " " + gui.level);
		// An absent ModuleLogLevels comes back as an empty array, not null.
		assertEquals(0, ((EnableLoggingEvent) back.get(2)).ModuleLogLevels.length);
		// The cookie comes back as MyCookie; its unset expiry date and ports stay null after the
		// round trip.
		MyCookie cookie = ((OpenSessionSucceededEvent) back.get(3)).cookies.get(0);
		assertEquals("abc", cookie.getValue());
		assertNull(cookie.getExpiryDate());
		assertNull(cookie.getPorts());
	}

	@Test
	public void tapsAndFlingsAreCountedInTheFormKpis() {
		microphone(new short[0]);
		// A tap on Plan counts as one navigation, and a left-to-right fling over it as one gesture
		// that starts recording; no stop gesture is counted.
		tap(plan);
		fling(plan, 200);
		String kpis = activity.vuiController.implementation.getFormKpiDataString();
		assertTrue(kpis, kpis.contains("<clientNavCnt>1</clientNavCnt>"));
		assertTrue(kpis, kpis.contains("<clientStartRecCntGesture>1</clientStartRecCntGesture>"));
		assertTrue(kpis, kpis.contains("<clientStopRecCntGesture>0</clientStopRecCntGesture>"));
	}

	/** A microphone that is there but cannot be opened: AudioRecord's native setup fails. */
	@Implements(AudioRecord.class)
	public static class UnavailableMicrophone {
		@Implementation
		protected int native_setup(Object audioRecord, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask, int audioFormat,
				int buffSizeInBytes, int[] sessionId, Parcel attributionSource, long nativeRecordInJavaObj, int maxSharedAudioHistoryMs, int halInputFlags) {
			return -1;
		}
	}

	/**
	 * Only 0 means Assessment; any other n is named Plan.
	 */
	private static String field(int n) {
		String uuid = "android_vuiform_field_" + n;
		return "<DataKey>" + uuid + "</DataKey><Name>" + (n == 0 ? "Assessment" : "Plan") + "</Name><NodeAddressString>" + uuid + "</NodeAddressString>";
	}

	/**
	 * start and length give the selection before, before its text, after the cursor position once
	 * newText is in.
	 */
	private static String replaceText(int requestId, int start, int length, String before, String newText, int after) {
		return "<SpeechEventBase><EventType>ReplaceText</EventType><RequestId>" + requestId + "</RequestId>" + field(0)
				+ "<SelectionStartBefore>" + start + "</SelectionStartBefore><SelectionLengthBefore>" + length + "</SelectionLengthBefore><TextBefore>" + before + "</TextBefore>"
				+ "<NewText>" + newText + "</NewText><SelectionStartAfter>" + after + "</SelectionStartAfter><SelectionLengthAfter>0</SelectionLengthAfter>"
				+ "<FormattedRightContextLength>0</FormattedRightContextLength><ModifiedOriginalRightContextLength>0</ModifiedOriginalRightContextLength></SpeechEventBase>";
	}

	private static String command(int requestId, boolean publicEvent) {
		return "<SpeechEventBase><EventType>CommandRecognized</EventType><RequestId>" + requestId + "</RequestId><Semantics>open_chart</Semantics>"
				+ "<SpokenText>open chart for smith</SpokenText><Content>Open chart</Content><PublicEvent>" + publicEvent + "</PublicEvent>"
				+ "<PlaceholderIds><string>patient</string></PlaceholderIds><PlaceholderValues><string>Smith</string></PlaceholderValues></SpeechEventBase>";
	}

	/**
	 * Keeps only the Activity's callbacks that carry a recognised command.
	 */
	private List<String> commands() {
		List<String> commands = new ArrayList<String>();
		for (String callback : activity.callbacks) {
			if (callback.startsWith("command:")) {
				commands.add(callback);
			}
		}
		return commands;
	}

	private TextBoxHistory history(int field) {
		VuiControllerState state = ReflectionHelpers.getField(activity.vuiController.implementation, "state");
		// The views are taken in the collection's sorted order, where 0 is Assessment.
		Object editText = ((VuiEnabledViewCollection) state.vuiEnabledObject).getSortedVuiEnabledViews().get(field);
		// The EditText's private textControlHandler holds the history used for scratch that.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(editText, "textControlHandler"), "history");
	}

	private int resourceId(String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	/** A finger across the middle of the field, dx pixels in 50 ms (none: a tap), in screen coordinates. */
	private static List<MotionEvent> finger(View field, int dx) {
		int[] at = new int[2];
		field.getLocationOnScreen(at);
		// Starts half of dx before the centre, so the path is centred: dx of -200 runs from 100
		// right of the middle to 100 left of it.
		float x = at[0] + field.getWidth() / 2f - dx / 2f;
		float y = at[1] + field.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		List<MotionEvent> events = new ArrayList<MotionEvent>();
		events.add(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves 10 ms apart, then the up at 60 ms; with dx 0 there are no moves and it is a
		// tap.
		for (int i = 1; dx != 0 && i <= 5; i++) {
			events.add(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5f, y, 0));
		}
		events.add(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
		return events;
	}

	/** A tap on the field, through the Activity's window. */
	private void tap(View field) {
		for (MotionEvent event : finger(field, 0)) {
			// Through the decor view, so the touch takes Android's normal route to the field.
			activity.getWindow().getDecorView().dispatchTouchEvent(event);
		}
		runMainLooper(100, () -> false);
	}

	/**
	 * A fling over the field, handed to the controller's gesture handling as VuiController.onInterceptTouchEvent
	 * does: a focused EditText takes a sideways drag to move its cursor (Editor's cursor drag) and stops its
	 * parents intercepting after the first move, so the window's own dispatch cannot carry a fling over a field.
	 */
	private void fling(View field, int dx) {
		for (MotionEvent event : finger(field, dx)) {
			// Straight to the controller's touch handling, for the reason in this method's own
			// comment.
			activity.vuiController.implementation.onTouchEvent(event);
		}
		// Lets work posted by the gesture, such as starting recording, run before the test checks.
		runMainLooper(100, () -> false);
	}
}

/*
 * Tests the two input-method controllers, flext9 and swype, which serve a field of another app
 * through its InputConnection. Each test makes a plain activity holding one EditText with
 * servedField() and builds a controller around it with the recording listener inputMethod.
 * behindTheCheck then builds the controller's form and puts the session where an accepted open
 * leaves it. Service events are fed through handleEvents, and the EditText's text shows whether
 * the dictation arrived. requestIds is handed to acceptedOpen and read by the tests, so the ids
 * they use line up with the ones already given out.
 */
package com.ixnotec.speechanywhere;

import static com.ixnotec.speechanywhere.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixnotec.speechanywhere.internal.AudioQuality;
import com.ixnotec.speechanywhere.internal.DomainModel;
import com.ixnotec.speechanywhere.internal.Serializer;
import com.ixnotec.speechanywhere.internal.SessionImplementation;
import com.ixnotec.speechanywhere.internal.VuiControllerImplementation;
import com.ixnotec.speechanywhere.internal.VuiControllerInternalEventListener;
import com.ixnotec.speechanywhere.internal.VuiControllerState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** J17 flext9 and J18 swype: an input method dictates into the field it serves through its InputConnection. */
@RunWith(RobolectricTestRunner.class)
public class InputMethodControllersTest {

	/** The input method: it records what its controller tells it. */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * Only the five events the tests check are recorded: recording started and stopped, processing
	 * started and finished, and error titles. All other callbacks are ignored.
	 */
	private final VuiControllerInternalEventListener inputMethod = new VuiControllerInternalEventListener() {
		public void onRecordingStarted() { heard.add("recordingStarted"); }
		public void onRecordingStopped() { heard.add("recordingStopped"); }
		public void onProcessingStarted() { heard.add("processingStarted"); }
		public void onProcessingFinished() { heard.add("processingFinished"); }
		public void error(String title, String message) { heard.add("error:" + title); }
		public void volume(int volume, AudioQuality type) {}
		public void onWcisShown() {}
		public void onWcisDismissed() {}
		public void onProcessingStarted(View target) {}
		public void onProcessingFinished(View target) {}
		public void onCommandRecognized(String set, String id, String description, HashMap<String, String> parameters) {}
	};
	/**
	 * Starts at 3 and is passed to acceptedOpen; the flext9 test reads it back to find the last id
	 * given out.
	 */
	private final AtomicInteger requestIds = new AtomicInteger(3);
	private ActivityController<Activity> app;

	@Before
	public void setUp() {
		newSession();
	}

	@After
	public void tearDown() {
		// app is set only by servedField(), so every test must call it before tearDown runs.
		app.pause().stop().destroy();
	}

	@Test
	public void flext9DictatesThroughTheConnectionAndTellsTheInputMethod() {
		microphone(tone(300, 5000, 0, 3000));
		EditText field = servedField();
		var controller = new com.ixnotec.speechanywhere.internal.flext9.VuiController(field, inputMethod);
		controller.setInputConnection(field.onCreateInputConnection(new EditorInfo()));
		// With an input view 200 px high, the commands dialog must get the rest of the screen; on
		// a 1920 px screen that is 1720 px.
		controller.setInputViewHeight(200);
		Dialog commandsView = ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "theWCIS"), "dialog");
		assertEquals(field.getResources().getDisplayMetrics().heightPixels - 200, commandsView.getWindow().getAttributes().height);
		String form = behindTheCheck(controller);
		// The form must name the field by the UUID that getVuiFocusedView returns.
		assertTrue(form, form.contains("UUID=\"" + controller.getVuiFocusedView() + "\""));

		SessionImplementation session = SessionImplementation.getSessionImplementationInstance();
		session.startRecording();
		// Waits up to 10 s for the input method to hear processingStarted.
		assertTrue(runMainLooper(10000, () -> heard.contains("processingStarted")));
		session.stopRecording();
		// flush is the last request id given out. The events below answer it with a ReplaceText
		// and then UtteranceProcessed.
		int flush = requestIds.get() - 1;
		session.handleEvents(serviceEvents(replaceText(flush, controller.getVuiFocusedView())
				+ "<SpeechEventBase><EventType>UtteranceProcessed</EventType><RequestId>" + flush + "</RequestId></SpeechEventBase>"));
		runMainLooper(300, () -> false);

		assertEquals("Patient is stable.", field.getText().toString());
		// The order shows that processingFinished comes only after recordingStopped, once
		// UtteranceProcessed has been handled.
		assertEquals(List.of("recordingStarted", "processingStarted", "recordingStopped", "processingFinished"), heard);
	}

	@Test
	public void swypeDictatesIntoThePinnedAdapterAndCancels() {
		EditText field = servedField();
		var controller = new com.ixnotec.speechanywhere.internal.swype.VuiController(field.getContext(), inputMethod, 1);
		behindTheCheck(controller);
		EditorInfo editor = new EditorInfo();
		controller.changeTarget(editor, field.onCreateInputConnection(editor));
		SessionImplementation session = SessionImplementation.getSessionImplementationInstance();
		String text = replaceText(3, controller.getVuiFocusedView());

		// Before pinAdapter the ReplaceText reaches no field and the text stays empty; once the
		// adapter is pinned, the same event writes the text.
		session.handleEvents(serviceEvents(text));
		assertEquals("", field.getText().toString());
		controller.pinAdapter();
		session.handleEvents(serviceEvents(text));
		assertEquals("Patient is stable.", field.getText().toString());

		// notifyUtteranceBegin opens an utterance for cancel() to end; the input method must hear
		// exactly processingStarted and processingFinished, with no recording events.
		session.notifyUtteranceBegin(requestIds.getAndIncrement(), new ArrayList<>(), true);
		controller.cancel();
		assertEquals(List.of("processingStarted", "processingFinished"), heard);
	}

	@Test
	public void bothControllersComeBackFromTheStateTheySaved() {
		EditText field = servedField();
		var flext9 = new com.ixnotec.speechanywhere.internal.flext9.VuiController(field, inputMethod);
		flext9.setLanguage("es-ES");
		flext9.setInputConnection(field.onCreateInputConnection(new EditorInfo()));
		// The check compares inputConnectionHashCode in the state before and after the Bundle
		// round trip.
		VuiControllerState saved = ReflectionHelpers.getField(flext9, "state");
		flext9.onRestoreInstanceState(parcelled((Bundle) flext9.onSaveInstanceState(null)));
		VuiControllerState restored = ReflectionHelpers.getField(flext9, "state");
		assertEquals("es-ES", flext9.getLanguage());
		assertEquals((int) ReflectionHelpers.getField(saved.vuiEnabledObject, "inputConnectionHashCode"),
				(int) ReflectionHelpers.getField(restored.vuiEnabledObject, "inputConnectionHashCode"));

		var swype = new com.ixnotec.speechanywhere.internal.swype.VuiController(field.getContext(), inputMethod, 2);
		swype.setLanguage("es-ES");
		EditorInfo editor = new EditorInfo();
		swype.changeTarget(editor, field.onCreateInputConnection(editor));
		swype.pinAdapter();
		// The pinned focus UUID must survive onSaveInstanceState and onRestoreInstanceState.
		String focus = swype.getVuiFocusedView();
		swype.onRestoreInstanceState(parcelled((Bundle) swype.onSaveInstanceState(null)));
		assertEquals("es-ES", swype.getLanguage());
		assertEquals(focus, swype.getVuiFocusedView());
		// The input method hands over the field again and dictates into it.
		behindTheCheck(swype);
		swype.changeTarget(editor, field.onCreateInputConnection(editor));
		swype.pinAdapter();
		SessionImplementation.getSessionImplementationInstance().handleEvents(serviceEvents(replaceText(3, swype.getVuiFocusedView())));
		assertEquals("Patient is stable.", field.getText().toString());
	}

	/** A field of some app, shown, that the input method serves. */
	private EditText servedField() {
		app = Robolectric.buildActivity(Activity.class).setup();
		EditText field = new EditText(app.get());
		app.get().setContentView(field);
		return field;
	}

	/** Puts the session where an accepted open of the controller's form leaves it; returns the form. */
	private String behindTheCheck(VuiControllerImplementation controller) {
		// Calls the controller's private updateDomainModel(false) by reflection and serializes the
		// model the same way FormTest's form() does.
		DomainModel model = ReflectionHelpers.callInstanceMethod(controller, "updateDomainModel", ClassParameter.from(boolean.class, false));
		String form = Serializer.generateVuiFormXML(model);
		acceptedOpen(controller, form, requestIds);
		return form;
	}

	/**
	 * Builds a ReplaceText event that puts "Patient is stable." into an empty field.
	 * SelectionStartAfter is 18, the length of that text, so the caret ends after it. The field's
	 * UUID fills DataKey, Name and NodeAddressString.
	 */
	private static String replaceText(int requestId, String field) {
		return "<SpeechEventBase><EventType>ReplaceText</EventType><RequestId>" + requestId + "</RequestId><DataKey>" + field
				+ "</DataKey><Name>" + field + "</Name><NodeAddressString>" + field + "</NodeAddressString><SelectionStartBefore>0</SelectionStartBefore>"
				+ "<SelectionLengthBefore>0</SelectionLengthBefore><TextBefore></TextBefore><NewText>Patient is stable.</NewText>"
				+ "<SelectionStartAfter>18</SelectionStartAfter><SelectionLengthAfter>0</SelectionLengthAfter><FormattedRightContextLength>0"
				+ "</FormattedRightContextLength><ModifiedOriginalRightContextLength>0</ModifiedOriginalRightContextLength></SpeechEventBase>";
	}
}

/*
 * Tests how a VuiController turns its fields, language, topic, filters and command sets into the
 * form XML that Serializer writes. It also tests how that form survives state saving and changes
 * of session state. Each test starts with a new session and ends the form afterwards. The helpers
 * read the controller's private state through ReflectionHelpers: form() serializes the domain
 * model, synchronize() also pumps the main looper so the requested layout runs, concepts() lists
 * the field nodes' names in order, and formId() reads the id of the form held by the session.
 */
package com.ixnotec.speechanywhere;

import static com.ixnotec.speechanywhere.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.text.InputType;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;

import com.ixnotec.speechanywhere.internal.RequestIdWindow;
import com.ixnotec.speechanywhere.internal.Serializer;
import com.ixnotec.speechanywhere.internal.SessionImplementation;
import com.ixnotec.speechanywhere.internal.VuiControllerState;
import com.ixnotec.speechanywhere.internal.VuiEnabledViewCollection;
import com.ixnotec.speechanywhere.internal.WCISSavedState;
import com.ixnotec.speechanywhere.internal.WCISState;
import com.ixnotec.speechanywhere.internal.sessionstates.SessionAppInfo;
import com.ixnotec.speechanywhere.internal.sessionstates.SessionState_Init1;
import com.ixnotec.speechanywhere.internal.sessionstates.SessionState_VuiForm_Invalid;
import com.ixnotec.speechanywhere.internal.sessionstates.SessionState_VuiForm_NotOpen;
import com.ixnotec.speechanywhere.internal.sessionstates.SessionVuiFormInfo;
import com.ixnotec.speechanywhere.internal.utterancestates.UtteranceState_Finished;
import com.ixnotec.speechanywhere.internal.utterancestates.UtteranceState_Processing;
import com.ixnotec.speechanywhere.internal.utterancestates.UtteranceState_Speaking;
import com.ixnotec.speechanywhere.stubs.SpeechServiceStub;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** J1-J5 (the form side) and J16: the form a VuiController builds, as Serializer writes it for the service. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {

	@Before
	public void setUp() {
		newSession();
	}

	@After
	public void tearDown() {
		endForm();
	}

	@Test
	public void formHasANodePerSpeechFieldInScreenOrderAndAFieldAddedLaterAfterSynchronize() {
		FormActivity activity = startForm().get();
		assertEquals("Assessment Plan", concepts(activity));

		EditText history = new EditText(activity);
		history.setId(5);
		history.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// Index 0 puts History above Assessment, so once the form is rebuilt it must come first.
		activity.form.addView(history, 0);
		activity.vuiController.setConceptName(history, "History");
		// Layout alone does not rebuild the form: after 300 ms of looper work the form still lists
		// only two fields, and only synchronize() adds the third.
		runMainLooper(300, () -> false);
		assertEquals("Assessment Plan", concepts(activity));
		synchronize(activity);
		assertEquals("History Assessment Plan", concepts(activity));
	}

	@Test
	public void languageAndTopicFromSettersAndFromTheViewTag() {
		VuiController controller = startForm().get().vuiController;
		controller.setLanguage("en-GB");
		controller.setTopic(VuiController.NUSA_TOPIC_CARDIOLOGY);
		// The NUSA_TOPIC_CARDIOLOGY constant is written as topic="Cardiology", and getTopic
		// returns the same text.
		assertTrue(synchronize(controller).startsWith("<domainmodel language=\"en-GB\" topic=\"Cardiology\""));
		assertEquals("en-GB", controller.getLanguage());
		assertEquals("Cardiology", controller.getTopic());

		// A tag of the form "language:xx;topic:yy" on the controller replaces the setter values at
		// the next synchronize, and getLanguage reports the new language too.
		controller.setTag("language:de-DE;topic:Surgery");
		assertTrue(synchronize(controller).startsWith("<domainmodel language=\"de-DE\" topic=\"Surgery\""));
		assertEquals("de-DE", controller.getLanguage());
	}

	@Test
	public void conceptNameRenamesTheNodeAndDisabledFieldsLeaveTheForm() {
		FormActivity activity = startForm().get();
		View assessment = activity.findViewById(2);
		activity.vuiController.setConceptName(assessment, "Findings");
		synchronize(activity);
		assertEquals("Findings Plan", concepts(activity));

		// A disabled view leaves the form and comes back under its renamed concept when enabled
		// again, so the concept name outlives the disable.
		activity.vuiController.enableView(assessment, false);
		synchronize(activity);
		assertEquals("Plan", concepts(activity));
		activity.vuiController.enableView(assessment, true);
		synchronize(activity);
		assertEquals("Findings Plan", concepts(activity));
	}

	@Test
	public void filterGoesIntoTheFilterSets() {
		VuiController controller = startForm().get().vuiController;
		controller.addFilter("department", "Gastroenterology");
		// Each filter is written as name=value followed by a semicolon inside filterSets.
		assertTrue(synchronize(controller).contains("filterSets=\"department=Gastroenterology;\""));
	}

	@Test
	public void commandSetsAndPlaceholdersBecomeCommandsAndANewArrayReplacesThem() {
		VuiController controller = startForm().get().vuiController;
		assignChartCommands(controller);
		String form = synchronize(controller);
		// The first set becomes CommandGroup0. The command's SpokenForm keeps the reference to the
		// patient placeholder, XML-escaped, and the placeholder lists each value with its spoken
		// form.
		assertTrue(form.contains("<commandGroup Id=\"CommandGroup0\" Enabled=\"true\" Description=\"Chart commands\" Name=\"charts\" />\n"
				+ "<command Id=\"open\" Description=\"Opens a chart\" WrittenForm=\"Open chart\" Enabled=\"true\" GroupId=\"CommandGroup0\" SpokenForm=\"open chart for &lt;patient&gt;\" />\n"
				+ "<placeholder Id=\"patient\" Label=\"Patient\">\n<value Id=\"Smith\" SpokenForm=\"smith\" />\n</placeholder>\n"));

		CommandSet orders = new CommandSet("orders", "Order commands");
		orders.createCommand("sign", "sign order", "Sign order", null);
		// A new array replaces the old sets rather than adding to them: one group remains,
		// numbered CommandGroup0 again, and "open" is gone.
		controller.assignCommandSets(new CommandSet[] {orders});
		form = synchronize(controller);
		// Splitting on the tag gives one more piece than there are matches, so two pieces mean
		// exactly one group.
		assertEquals(1, form.split("<commandGroup ").length - 1);
		assertTrue(form.contains("<commandGroup Id=\"CommandGroup0\" Enabled=\"true\" Description=\"Order commands\" Name=\"orders\" />\n<command Id=\"sign\""));
		assertFalse(form.contains("<command Id=\"open\""));
	}

	@Test
	public void recreatedActivityKeepsTheFormAndBindsItToTheNewFields() {
		ActivityController<FormActivity> controller = startForm();
		FormActivity activity = controller.get();
		activity.vuiController.setLanguage("es-ES");
		activity.vuiController.setConceptName(activity.findViewById(2), "Findings");
		// The disabled command is part of the state that must come back after the activity is
		// recreated.
		assignChartCommands(activity.vuiController).enableCommand("open", false);
		String form = synchronize(activity);

		// Android ends the stopped app's process, then brings the Activity back from its parcelled state.
		Bundle saved = new Bundle();
		// The state is saved after pause, and the activity is rebuilt from restored, which is the
		// saved Bundle after passing through a Parcel.
		controller.pause().saveInstanceState(saved);
		Bundle restored = parcelled(saved);
		controller.stop().destroy();
		// The rebuilt activity gets a fresh session, so the form can only come back from the
		// Bundle.
		newSession();
		FormActivity again = startForm(restored).get();
		// The form is checked twice, once straight after the restore and once after synchronize
		// rebuilds it from the new views; both must equal the original XML.
		assertEquals(form, form(again.vuiController));
		assertEquals(form, synchronize(again));
		// The restored entries must point at the new activity's views, sorted Assessment (id 2)
		// then Plan (id 4).
		VuiControllerState state = ReflectionHelpers.getField(again.vuiController.implementation, "state");
		VuiEnabledViewCollection fields = (VuiEnabledViewCollection) state.vuiEnabledObject;
		assertSame(again.findViewById(2), fields.getSortedVuiEnabledViews().get(0).getView());
		assertSame(again.findViewById(4), fields.getSortedVuiEnabledViews().get(1).getView());
		// Dictation reaches a restored field.
		acceptedOpen(again);
		// The entry's uuid is the DataKey that addresses the field in a service event.
		// SelectionStartAfter 7 is the length of "Stable.", so the caret ends after the text.
		String uuid = fields.getSortedVuiEnabledViews().get(0).getUuid();
		deliver("<SpeechEventBase><EventType>ReplaceText</EventType><RequestId>3</RequestId><DataKey>"
				+ uuid + "</DataKey><NewText>Stable.</NewText><SelectionStartAfter>7</SelectionStartAfter></SpeechEventBase>");
		assertEquals("Stable.", ((EditText) again.findViewById(2)).getText().toString());
		// Fields read back from a parcel, before a layout binds them to their views, can start recording.
		microphone(new short[0]);
		Parcel unbound = Parcel.obtain();
		fields.writeToParcel(unbound, 0);
		// Rewinds the parcel so that the constructor reads from the start of what writeToParcel
		// wrote.
		unbound.setDataPosition(0);
		new VuiEnabledViewCollection(unbound).startRecording();
		assertEquals("RECORDING", sessionState());
	}

	@Test
	public void utteranceAndCommandsViewStatesComeBackFromTheirOwnParcels() {
		// Six objects go into one Parcel and are read back in the same order; the trailing 42
		// shows that each CREATOR consumed exactly what its writeToParcel wrote.
		Parcel parcel = Parcel.obtain();
		new UtteranceState_Speaking(7).writeToParcel(parcel, 0);
		new UtteranceState_Processing(8, 9).writeToParcel(parcel, 0);
		new UtteranceState_Finished().writeToParcel(parcel, 0);
		Bundle page = new Bundle();
		page.putString("url", "/help/commands.html");
		new WCISSavedState(page).writeToParcel(parcel, 0);
		WCISState shown = new WCISState();
		SparseArray<Object> gui = new SparseArray<Object>();
		gui.put(7, "page");
		shown.guiState = gui;
		shown.writeToParcel(parcel, 0);
		// An empty WCISState must come back with a null guiState, not an empty one.
		new WCISState().writeToParcel(parcel, 0);
		parcel.writeInt(42);
		parcel.setDataPosition(0);
		// The speaking state built with 7 must belong to 7, and the processing state must be
		// matched by its first number, 8.
		assertTrue(UtteranceState_Speaking.CREATOR.createFromParcel(parcel).belongsTo(null, 7));
		assertTrue(UtteranceState_Processing.CREATOR.createFromParcel(parcel).belongsTo(null, 8));
		UtteranceState_Finished.CREATOR.createFromParcel(parcel);
		assertEquals("/help/commands.html", ((Bundle) WCISSavedState.CREATOR.createFromParcel(parcel).getSuperState()).getString("url"));
		assertEquals("page", WCISState.CREATOR.createFromParcel(parcel).guiState.get(7));
		assertNull(WCISState.CREATOR.createFromParcel(parcel).guiState);
		assertEquals(42, parcel.readInt());
	}

	@Test
	public void switchingToTheFormKeepsItsIdWhereverTheSessionInitialisesIt() throws Exception {
		// Three session states are forced with ChangeState; after each, a window focus change on
		// the controller must leave the session holding form id 1.
		microphone(new short[0]);
		FormActivity activity = startForm().get();
		SessionImplementation session = SessionImplementation.getSessionImplementationInstance();
		SessionAppInfo app = new SessionAppInfo("user", "licence", "partner", "app");
		try (SpeechServiceStub service = new SpeechServiceStub()) {
			// The session points at a live SpeechServiceStub, so the recording asked for earlier
			// can reach RECORDING.
			session.setServerURL(service.getURL());
			// Recording was asked for before the form was initialised.
			session.ChangeState(new SessionState_Init1(false, app, new ArrayList<SessionEventListener>()));
			session.startRecording();
			activity.vuiController.onWindowFocusChanged(true);
			assertEquals("RECORDING", sessionState());
			assertEquals(1, formId());
			session.stopRecording();
		}
		// A greedy session whose form was closed.
		session.ChangeState(new SessionState_VuiForm_Invalid(true, false, app, new AtomicInteger(3), new RequestIdWindow(), new ArrayList<SessionEventListener>()));
		activity.vuiController.onWindowFocusChanged(true);
		assertEquals("NOT_RECORDING", sessionState());
		assertEquals(1, formId());
		// A greedy session waiting for its form, that knows another form.
		session.ChangeState(new SessionState_VuiForm_NotOpen(true, false, app, new SessionVuiFormInfo(activity.vuiController.implementation, form(activity.vuiController), 5),
				new AtomicInteger(3), new RequestIdWindow(), new ArrayList<SessionEventListener>()));
		activity.vuiController.onWindowFocusChanged(true);
		assertEquals("NOT_RECORDING", sessionState());
		assertEquals(1, formId());
	}

	/** The id of the form that the shared session's state holds. */
	private static int formId() {
		// Reads currentState.vuiFormInfo by reflection; if the state holds a null vuiFormInfo,
		// info.id throws NullPointerException.
		SessionVuiFormInfo info = ReflectionHelpers.getField(ReflectionHelpers.getField(SessionImplementation.getSessionImplementationInstance(), "currentState"), "vuiFormInfo");
		return info.id;
	}

	/** The form XML of the controller's current domain model, as the session sends it. */
	private static String form(VuiController controller) {
		// Serializes the current domainModel without rebuilding it, so the result shows the form
		// as of the last synchronize or restore.
		VuiControllerState state = ReflectionHelpers.getField(controller.implementation, "state");
		return Serializer.generateVuiFormXML(state.domainModel);
	}

	/** Assigns a command set "charts" with the command "open", and the placeholder "patient" with one value. */
	private static CommandSet assignChartCommands(VuiController controller) {
		CommandSet charts = new CommandSet("charts", "Chart commands");
		charts.createCommand("open", "open chart for <patient>", "Open chart", "Opens a chart");
		CommandPlaceholder patient = new CommandPlaceholder("patient", "Patient");
		patient.setValues(new String[] {"Smith"}, new String[] {"smith"});
		controller.assignCommandSets(new CommandSet[] {charts});
		controller.assignCommandPlaceholders(new CommandPlaceholder[] {patient});
		return charts;
	}

	/** synchronize(), then the layout it requests; returns the form it built. */
	private static String synchronize(VuiController controller) {
		controller.synchronize();
		// The condition is always false, so the wait ends only when its time runs out.
		runMainLooper(300, () -> false);
		return form(controller);
	}

	private static String synchronize(FormActivity activity) {
		return synchronize(activity.vuiController);
	}

	/** The concept names of the form's field nodes, in form order. */
	private static String concepts(FormActivity activity) {
		// Only a Concept attribute followed by Type="Feature" is counted. A form with History,
		// Assessment and Plan gives "History Assessment Plan".
		return Pattern.compile("Concept=\"([^\"]*)\" Type=\"Feature\"").matcher(form(activity.vuiController)).results()
				.map(m -> m.group(1)).collect(Collectors.joining(" "));
	}
}

/*
 * Builds a two-field dictation form in code and opens the shared speech session for it. The
 * VuiController is the content view and wraps a vertical LinearLayout of two EditTexts, each given
 * a concept name. The activity is the controller's event listener and only prints each callback.
 * After the view tree is set, the shared session gets its server URL from the launching intent and
 * a listener that prints recording start and stop, and then open() is called with fixed
 * credentials.
 */
package com.ixnotec.speechanywhere.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixnotec.speechanywhere.Session;
import com.ixnotec.speechanywhere.SessionEventListener;
import com.ixnotec.speechanywhere.VuiController;
import com.ixnotec.speechanywhere.VuiControllerEventListener;

import java.util.HashMap;

/**
 * A host app's part: a form of two speech-enabled fields inside a VuiController, and the shared
 * session opened against the server URL given in the "serverURL" extra.
 */
public class ExampleActivity extends Activity implements VuiControllerEventListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VuiController vuiController = new VuiController(this);
		// Fixed ids let a runner find views with findViewById; ExampleLauncher focuses id 2, the
		// Assessment field, before recording.
		vuiController.setId(1);
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		EditText assessment = new EditText(this);
		assessment.setId(2);
		EditText plan = new EditText(this);
		plan.setId(3);
		form.addView(assessment);
		form.addView(plan);
		vuiController.addView(form);
		vuiController.setConceptName(assessment, "Assessment");
		vuiController.setConceptName(plan, "Plan");
		setContentView(vuiController);

		Session session = Session.getSharedSession();
		// The URL comes only from the intent, so a launch without the serverURL extra passes null
		// here.
		session.setServerURL(getIntent().getStringExtra("serverURL"));
		session.addSessionEventListener(new SessionEventListener() {
			public void onRecordingStarted() {
				System.out.println("Session: recording started");
			}

			public void onRecordingStopped() {
				System.out.println("Session: recording stopped");
			}
		});
		// The listener is added before open(), so it is already registered for any recording the
		// session starts afterwards.
		session.open("example-user", "example-licence-guid", "example-partner-guid", "SpeechAnywhere example");
	}

	public void onProcessingStarted() {
		System.out.println("VuiController: processing started");
	}

	public void onProcessingFinished() {
		System.out.println("VuiController: processing finished");
	}

	/**
	 * The per-field callbacks print the target view's id, 2 or 3 as set in onCreate.
	 */
	public void onProcessingStarted(View target) {
		System.out.println("VuiController: processing started for field " + target.getId());
	}

	public void onProcessingFinished(View target) {
		System.out.println("VuiController: processing finished for field " + target.getId());
	}

	public void onCommandRecognized(String commandSetName, String commandID, String description, HashMap<String, String> parameters) {
		System.out.println("VuiController: command " + commandSetName + "/" + commandID + " " + description + " " + parameters);
	}
}

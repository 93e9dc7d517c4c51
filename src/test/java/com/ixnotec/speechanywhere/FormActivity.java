/*
 * Builds the test form in code and logs every controller callback as a string, so tests can
 * compare the list with the sequences they expect. The controller wraps a vertical LinearLayout
 * whose three EditTexts are made by field(); the password field gets no concept name. Views go
 * into the form before the form goes into the controller, and setContentView comes last.
 */
package com.ixnotec.speechanywhere;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A host app for the tests: a VuiController (id 1) around three EditTexts, "Assessment" (id 2),
 * a password field (id 3) and "Plan" (id 4). It records each VuiControllerEventListener callback.
 */
public class FormActivity extends Activity implements VuiControllerEventListener {

	/**
	 * Entries read "processingStarted", "processingStarted:2" with the target's id, or
	 * "command:set|id|description|parameters"; tests search the list for them.
	 */
	public final List<String> callbacks = new ArrayList<String>();
	/**
	 * Public so that tests can add fields, rename concepts and call the controller directly.
	 */
	public VuiController vuiController;
	public LinearLayout form;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		vuiController = new VuiController(this);
		vuiController.setId(1);
		form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.addView(field(2));
		form.addView(field(3));
		form.addView(field(4));
		((EditText) form.findViewById(3)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		vuiController.addView(form);
		vuiController.setConceptName(form.findViewById(2), "Assessment");
		vuiController.setConceptName(form.findViewById(4), "Plan");
		setContentView(vuiController);
	}

	/**
	 * Creates an EditText in this activity with the given id, not yet attached to any parent.
	 */
	private EditText field(int id) {
		EditText field = new EditText(this);
		field.setId(id);
		return field;
	}

	public void onProcessingStarted() {
		callbacks.add("processingStarted");
	}

	public void onProcessingFinished() {
		callbacks.add("processingFinished");
	}

	public void onProcessingStarted(View target) {
		callbacks.add("processingStarted:" + target.getId());
	}

	public void onProcessingFinished(View target) {
		callbacks.add("processingFinished:" + target.getId());
	}

	public void onCommandRecognized(String commandSetName, String commandID, String description, HashMap<String, String> parameters) {
		callbacks.add("command:" + commandSetName + "|" + commandID + "|" + description + "|" + parameters);
	}
}

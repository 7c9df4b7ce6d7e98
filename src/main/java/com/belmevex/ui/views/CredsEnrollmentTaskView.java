/*
 * Shows a username and password enrollment form for a CredsEnrollmentTask, plus three federated
 * sign-in buttons. On each refresh showView writes the task's texts into the layout, makes sure
 * both text watchers exist, restores the saved field values and wires the buttons. The watchers
 * copy edits into task.usernameField and task.passwordField. When onClick calls performAction,
 * enrollAzure, enrollGsuite or enrollOkta, the task therefore holds the current text.
 */
package com.belmevex.ui.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belmevex.application.tasks.BaseTask;
import com.belmevex.application.tasks.CredsEnrollmentTask;
import com.belmevex.ui.activities.AgentActivity;
import com.prinolin.belmevex.R;

public class CredsEnrollmentTaskView extends BaseTaskView<CredsEnrollmentTask> {

	public CredsEnrollmentTaskView(AgentActivity activity, BaseTask task) {
		super(activity, task);
	}
	
	/**
	 * Created once and reused across refreshes, so each field is given the same watcher instance
	 * each time.
	 */
	private TextWatcher usernameWatcher;
	private TextWatcher passwordWatcher;
	
	@Override
	protected View createSelfView(View parent) {		
		return View.inflate(parent.getContext(), R.layout.credsenrollmentview, null);
	}
	
	@Override
	protected void showView(View view) {
		super.showView(view);
		setupText(view);
		// The watchers are built before setupEditFields attaches them. Reversing the order would
		// attach null on the first display.
		setupTextWatchers();
		setupEditFields(view);
		setupButtons(view);
	}

	private void setupText(View view) {
		((TextView)view.findViewById(R.id.textViewDescription)).setText(task.fieldDescription);
		((TextView)view.findViewById(R.id.orText)).setText(task.orText);
	}

	private void setupButtons(View view) {
		Button enrollButton = (Button)view.findViewById(R.id.buttonEnroll);
		enrollButton.setText(task.actionTitle);
		// This view is the listener for all four buttons, and onClick tells them apart by view id.
		enrollButton.setOnClickListener(this);
		setupFederatedButtons(view);
	}
	
	private void setupFederatedButtons(View view) {
		Button azureButton = (Button)view.findViewById(R.id.buttonAzure);
		azureButton.setText(task.azureText);
		Button gsuiteButton = (Button)view.findViewById(R.id.buttonGoogle);
		gsuiteButton.setText(task.googleText);
		Button oktaButton = (Button)view.findViewById(R.id.buttonOkta);
		oktaButton.setText(task.oktaText);
				
		azureButton.setOnClickListener(this);
		gsuiteButton.setOnClickListener(this);
		oktaButton.setOnClickListener(this);
	}
	
	private void setupTextWatchers() {
		
		if (usernameWatcher == null) {
			usernameWatcher = new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Copies each change into the task. A refresh reloads the field from
					// task.usernameField, so typed text survives it.
					task.usernameField = s.toString();
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			};
		}
		if (passwordWatcher == null) {
			passwordWatcher = new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					task.passwordField = s.toString();
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			};
		}
		
	}

	private void setupEditFields(View view) {
		EditText userEdit = (EditText)view.findViewById(R.id.editUserName);
		userEdit.setHint(task.usernamePlaceholder);		
		// setText runs before addTextChangedListener, so on the first display the restored value
		// does not go through the watcher.
		userEdit.setText(task.usernameField);
		userEdit.addTextChangedListener(usernameWatcher);
		
		EditText passEdit = (EditText)view.findViewById(R.id.editPassword);
		passEdit.setHint(task.passwordPlaceholder);
		passEdit.setText(task.passwordField);
		passEdit.addTextChangedListener(passwordWatcher);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.buttonEnroll:
				// Hides the keyboard from both fields, then hands off to the task, which reads the
				// values the watchers stored.
				hideKeyboard(((EditText)selfView.findViewById(R.id.editUserName)));
				hideKeyboard(((EditText)selfView.findViewById(R.id.editPassword)));	
				task.performAction();
				break;
			case R.id.buttonAzure:
				task.enrollAzure();
				break;
			case R.id.buttonGoogle:
				task.enrollGsuite();
				break;
			case R.id.buttonOkta:
				task.enrollOkta();
				break;
			}	
	}
}

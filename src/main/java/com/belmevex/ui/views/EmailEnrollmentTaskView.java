/*
 * Shows an email enrollment form for an EmailEnrollmentTask: a description, one input field bound
 * to task.inputField through a text watcher, an enroll button and an optional resend link. Each
 * refresh reloads the field from the task and decides whether the resend link appears. Clicks on
 * the button or the link reach onClick, which calls performAction or resendEmail.
 */
package com.belmevex.ui.views;

import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belmevex.application.tasks.BaseTask;
import com.belmevex.application.tasks.EmailEnrollmentTask;
import com.belmevex.ui.activities.AgentActivity;
import com.prinolin.belmevex.R;

public class EmailEnrollmentTaskView extends BaseTaskView<EmailEnrollmentTask> {

/**
 * Created on the first showView and reused on later refreshes.
 */
private TextWatcher inputWatcher;
	
	public EmailEnrollmentTaskView(AgentActivity activity, BaseTask task) {
		super(activity, task);
	}

	@Override
	protected View createSelfView(View parent) {		
		return View.inflate(parent.getContext(), R.layout.emailenrollmentview, null);
	}
	
	@Override
	protected void showView(View view) {
		super.showView(view);
		
		TextView textField = (TextView)view.findViewById(R.id.textViewDescription);		
		textField.setText(task.descriptionField);		
		
		EditText editField = (EditText)view.findViewById(R.id.edit);		
		editField.setHint(task.inputPlaceholder);
		// The field is restored from the task before the watcher is attached further down, so on
		// the first display this write is not sent back to the task.
		editField.setText(task.inputField);
		
		TextView resendControl = (TextView)view.findViewById(R.id.resendControl);		
		resendControl.setOnClickListener(this);
		
		if (inputWatcher == null) {
			inputWatcher = new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					task.inputField = s.toString();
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
		
		// The resend link appears only when the task supplies text, which is rendered as HTML.
		// When the text is null the link is GONE and takes no space.
		if (task.getResendMailText() != null) {
			resendControl.setVisibility(View.VISIBLE);
			resendControl.setText(Html.fromHtml(task.getResendMailText()));
		} else {
			resendControl.setVisibility(View.GONE);
		}
		editField.addTextChangedListener(inputWatcher);		
		Button button = (Button)view.findViewById(R.id.buttonEnroll);

		button.setText(task.actionTitle);
		button.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Only the enroll button and the resend link are handled; any other id is ignored.
		switch (v.getId()) {
		case R.id.buttonEnroll:	
			hideKeyboard(((EditText)selfView.findViewById(R.id.edit)));
			task.performAction();
			break;
		case R.id.resendControl:
			task.resendEmail();
			break;
		}
		
	}	
}

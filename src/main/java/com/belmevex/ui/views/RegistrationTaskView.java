/*
 * Fills the registration screen from a RegistrationTask and feeds the user's edits back into it.
 * Each showView copies the header, description, logo, labels, field values and placeholders into
 * the views. Whether the task has cancel text decides between a cancel link and the username and
 * password block. Text watchers are attached once and write each change back to the task, and taps
 * on the action and cancel controls go through onClick to the task.
 */
package com.belmevex.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmevex.application.tasks.BaseTask;
import com.belmevex.application.tasks.RegistrationTask;
import com.belmevex.ui.activities.AgentActivity;
import com.prinolin.belmevex.R;

/**
 * RegistrationTaskView<br/>
 * Shows the registration fields that request the user's information.
 */
public class RegistrationTaskView extends BaseTaskView<RegistrationTask>{
	/**
	 * Each stays null until its watcher is attached. Because it is non-null afterwards, repeated
	 * showView calls do not stack duplicate watchers on the same field.
	 */
	private TextWatcher editListener = null, nameListener=null, passwordListener = null;
	
	public RegistrationTaskView(AgentActivity activity, BaseTask task) {
		super(activity, task);
		
	}
	
	@Override
	protected View createSelfView(View parent) {
		return View.inflate(parent.getContext(), R.layout.registrationtask, null);
	}
	
	@Override
	protected void showView( View view) {
		super.showView(view);
		TextView versionText = ((TextView)view.findViewById(R.id.textViewVersion));
		versionText.setText(getApplication().settings.appVersion);
		EditText field = (EditText)view.findViewById(R.id.edit);
		Button action = (Button)view.findViewById(R.id.buttonAction);
		TextView title = (TextView)view.findViewById(R.id.textViewHeader);
		TextView description = (TextView)view.findViewById(R.id.textViewDescription);
		TextView cancel = (TextView)view.findViewById(R.id.backControl);
		ImageView image = (ImageView)view.findViewById(R.id.imageRegistration);
		LinearLayout ad = (LinearLayout)view.findViewById(R.id.AdControls);
		TextView orText = (TextView)view.findViewById(R.id.orText);
		EditText userNameText = (EditText)view.findViewById(R.id.editUserName);
		EditText passwordText = (EditText)view.findViewById(R.id.editPassword);
		
		title.setText(task.getHeader());
		description.setText(task.getFieldDescription());
		image.setImageDrawable(task.getLogoImage());
		String actionText = task.getActionText();
		// A null action text hides the action button entirely.
		if (actionText == null){
			action.setVisibility(View.GONE);
		}else{
			action.setVisibility(View.VISIBLE);
			action.setText(task.getActionText());
		}
		// With no cancel text, the username and password block shows only when the task is
		// editable, and it is filled with values and hints. With cancel text, the cancel link is
		// rendered from HTML and the block is hidden.
		if (task.getCancelText()==null){
			cancel.setVisibility(View.GONE);
			ad.setVisibility(task.isEditable() ? View.VISIBLE : View.GONE);
			orText.setText(task.getOrText());
			userNameText.setText(task.getUserName());
			passwordText.setText(task.getPassword());
			userNameText.setHint(task.getUserNamePlaceholder());
			passwordText.setHint(task.getPasswordPlaceholder());
		}else{
			cancel.setVisibility(View.VISIBLE);
			cancel.setText(Html.fromHtml(task.getCancelText()));
			ad.setVisibility(View.GONE);
		}
		// On the first show the watcher is not attached yet, so this does not write back. On later
		// shows the attached watcher copies the same value back into the task.
		field.setText(task.getFieldValue());
		field.setVisibility(task.isEditable() ? View.VISIBLE : View.GONE);
		field.setHint(task.getFieldValuePlaceholder());
		// Failure shows the description in a fixed opaque colour, otherwise in opaque white.
		if (task.isFailure()){
			description.setTextColor(Color.argb(255, 0x01, 0x6f, 0x74));
		}else{
			description.setTextColor(Color.argb(255, 255, 255, 255));
		}
		
		action.setOnClickListener(this);
		
		// Both controls share onClick, which tells them apart by view id.
		cancel.setOnClickListener(this);
		if (editListener == null){
			field.addTextChangedListener(editListener = new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Reads the whole field again through selfView and stores its full text in the
					// task on every change, so the task always holds the current input.
					EditText field = (EditText)selfView.findViewById(R.id.edit);
					
					task.setFieldValue(field.getText().toString());
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
		}
		if (nameListener==null){
			userNameText.addTextChangedListener(nameListener = new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Same pattern for the username field: each change replaces the task's stored
					// user name.
					EditText field = (EditText)selfView.findViewById(R.id.editUserName);
					
					task.setUserName(field.getText().toString());
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
		}
		if (passwordListener == null){
			passwordText.addTextChangedListener(passwordListener = new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Same pattern for the password field: each change replaces the task's stored
					// password.
					EditText field = (EditText)selfView.findViewById(R.id.editPassword);
					
					task.setPassword(field.getText().toString());
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
			
		}
		
	}
	@Override
	public void onClick(View v) {
		// Any other view id falls through and is ignored.
		switch(v.getId()){
			
			case R.id.backControl:
				task.cancelAction();
				break;
			case R.id.buttonAction:
				InputMethodManager imm = (InputMethodManager)getApplication().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				
				// Closes the soft keyboard through the main field's window token before the task
				// acts on the submitted values.
				imm.hideSoftInputFromWindow(((EditText)selfView.findViewById(R.id.edit)).getWindowToken(),0);
				task.performAction();
				break;
			
			
		}
		
	}

}

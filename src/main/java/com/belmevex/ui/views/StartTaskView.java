/*
 * Fills the start screen from a StartTask: the app version, the description, the two enrollment
 * button labels and an HTML help link. Taps on these controls are routed through onClick to the
 * task method that matches the tapped view's id.
 */
package com.belmevex.ui.views;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belmevex.application.tasks.BaseTask;
import com.belmevex.application.tasks.StartTask;
import com.belmevex.ui.activities.AgentActivity;
import com.prinolin.belmevex.R;

/**
 * StartTaskView<br/>
 * The start task view is the wizard look screen that lets you select the Authentication method
 *
 */
public class StartTaskView extends BaseTaskView<StartTask> {
	
	public StartTaskView(AgentActivity activity,BaseTask task) {
		super(activity,task);
	}
	
	@Override
	protected View createSelfView(View parent) {
		
		return View.inflate(parent.getContext(), R.layout.startview, null);
	}
	
	@Override
	protected void showView( View view) {
		super.showView(view);
		((TextView)view.findViewById(R.id.textViewVersion)).setText(getApplication().settings.appVersion);
		
		((TextView)view.findViewById(R.id.textViewDescription)).setText(task.descriptionField);
		Button emailEnrollButton = (Button)view.findViewById(R.id.buttonEnrollEmail);
		emailEnrollButton.setText(task.emailEnrollmentText);
		Button credsEnrollButton = (Button)view.findViewById(R.id.buttonEnrollCreds);
		credsEnrollButton.setText(task.credsEnrollmentText); 
		TextView helpButton = (TextView)view.findViewById(R.id.buttonHelp);
		// The help text is rendered from HTML, so it can carry link-style formatting.
		helpButton.setText(Html.fromHtml(task.helpText));
		
		
		emailEnrollButton.setOnClickListener(this);
		credsEnrollButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
	
	}
	
	
	@Override
	public void onClick(View v) {
		// The credentials and email buttons open their enrollment flows, and the help control
		// calls showLogs. Other ids are ignored.
		switch(v.getId()){
			
			case R.id.buttonEnrollCreds:
				task.showCredsEnrollment();
				break;
			case R.id.buttonEnrollEmail:
				task.showEmailEnrollment();
				break;
			case R.id.buttonHelp:
				task.showLogs();
				break;
			
		}
		
	}
	

}

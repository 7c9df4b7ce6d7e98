/*
 * Supplies the localized texts for the registration start screen and forwards the user's choice of
 * email enrollment, credentials enrollment or the log view to the application. The texts are
 * filled in updateState after the base class update, and the screen is marked as one that cannot
 * go back.
 */
package com.belmevex.application.tasks;

import com.belmevex.application.AgentApplication;
import com.prinolin.belmevex.R;

public class StartTask extends BaseTask{
	public String header;
	public String descriptionField;
	public String emailEnrollmentText;
	public String credsEnrollmentText;
	public String helpText;

	public StartTask(AgentApplication application, BaseTask parrent) {
		super(application, parrent);
	}
	
	@Override
	protected void updateState() {
		super.updateState();
		header = localized(R.string.Registration);
		descriptionField = localized(R.string.ChooseEnrollOption); 
		emailEnrollmentText = localized(R.string.EnrollEmail);
		credsEnrollmentText= localized(R.string.EnrollCreds);
		// Appends the cancel-activation phrase wrapped in underline and italic tags, so whatever
		// shows this text must interpret HTML-style markup.
		helpText = localized(R.string.HelpText)+" <u><i>"+localized(R.string.CancelActivation2)+"</u></i>";
		canGoBack = false;
		name = localized(R.string.Registration);
	}
	
	public void showEmailEnrollment(){
		application.showEmailEnrollment();
	}
	
	public void showCredsEnrollment(){
		application.showCredsEnrollment();
	}
	
	public void showLogs(){
		application.showLogs();
	}
}

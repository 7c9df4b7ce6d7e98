/*
 * Base for enrollment screens. It owns an EnrollmentService and an ActivationService, both created
 * with this task as their handler, so their results come back through the callbacks here. Each
 * enroll method shows a busy state, starts the matching enrollment and records the mode used. A
 * failure clears the busy state and shows a translated message box. A successful activation closes
 * this task and passes the registration info to the application, while the enrollment success
 * hooks stay empty for subclasses.
 */
package com.belmevex.application.tasks;

import com.belmevex.application.ActivationService;
import com.belmevex.application.AgentApplication;
import com.belmevex.application.ApplicationRegistrationInfo;
import com.belmevex.application.EnrollmentService;
import com.belmevex.application.OperationError;
import com.belmevex.application.interfaces.ActivationHandler;
import com.belmevex.application.interfaces.EnrollmentHandler;
import com.belmevex.device.networking.protocol.EnrollmentRequest;
import com.belmevex.device.networking.protocol.EnrollmentResponse;
import com.prinolin.belmevex.R;

public class BaseEnrollmentTask extends BaseTask implements ActivationHandler,
		EnrollmentHandler {

	private final ActivationService activationService;
	private final EnrollmentService enrollmentService;
	/**
	 * Holds one of the EnrollmentRequest mode constants for the enrollment started last.
	 */
	private int enrollmentMethod;

	public BaseEnrollmentTask(AgentApplication app, BaseTask parentTask) {
		super(app, parentTask);
		activationService = new ActivationService(application, this);
		enrollmentService = new EnrollmentService(application, this);
		canGoBack = true;
	}
	
	/**
	 * No connectivity check is made here; EmailEnrollmentTask checks before it calls this.
	 */
	public void enrollUserByEmail(String mail) {
		startWorking(localized(R.string.Registering));
		enrollmentService.enrollByEmail(mail);
		enrollmentMethod = EnrollmentRequest.EnrollmentModeEmail;
	}
	
	public void enrollUserByCreds(String userName, String pwd) {
		// When offline, checkInternetPresent shows a message and no request starts.
		if (checkInternetPresent()) {
			startWorking(localized(R.string.Registering));
			enrollmentService.enrollByCreds(userName, pwd);
			enrollmentMethod = EnrollmentRequest.EnrollmentModeActiveDirectory;
		}
	}

	public void enrollFederatedWithProvider(int providerType) {
		if (checkInternetPresent()) {
			startWorking(localized(R.string.Registering));
			enrollmentService.enrollFederatedWithProvider(providerType);
			enrollmentMethod = EnrollmentRequest.EnrollmentModeFederated;
		}
	}
	
	public void activateWithEnrollmentResponse(EnrollmentResponse response) {
		activationService.activateWithEnrollmentResponse(response);
	}
	
	/**
	 * Shows the error's message translated for the application context.
	 */
	private void handle(OperationError error) {
		application.msgBox(error.translateMessage(application.getContext()));
	}

	/**
	 * Clears the busy indicator first, then asks the service to abandon the external stage.
	 */
	public void cancelFederatedEnrollment() {
		stopWorking();
		enrollmentService.cancelFederatedEnrollment();
	}

	@Override
	public void onCancelClick() {
	}

	@Override
	public void activationDidFinishWithResponse(ApplicationRegistrationInfo resp) {
		// Order: end the busy state, close this task with animation, then report the activation to
		// the application.
		stopWorking();
		application.closeTask(this, true);
		application.activated(resp);
	}

	@Override
	public void activationFailedWithError(OperationError error) {
		stopWorking();
		handle(error);
	}

	@Override
	public void enrollmentFailedWithError(OperationError error) {
		stopWorking();
		handle(error);
	}

	@Override
	public void enrollmentFinishedWithResponse(EnrollmentResponse response) {
	}
	

	@Override
	public void enrollmentFinishedExternalStageWithUserEmail(String email) {
	}


	@Override
	public void enrollmentStartedExternalStage() {
	}
}

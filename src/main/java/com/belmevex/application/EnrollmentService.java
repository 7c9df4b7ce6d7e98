package com.belmevex.application;

import com.belmevex.application.client.AgentConnection;
import com.belmevex.application.interfaces.EnrollmentHandler;
import com.belmevex.application.tasks.TaskCommandExecutor;
import com.belmevex.device.networking.protocol.EnrollmentRequest;
import com.belmevex.device.networking.protocol.EnrollmentResponse;
import com.prinolin.belmevex.R;

/**
 * Sends the Enrollment request for email (mode 0) or credentials (mode 1) enrollment, and passes
 * federated enrollment on to FederatedEnrollmentService. Results go to the handler:
 * enrollmentFinishedWithResponse, or enrollmentFailedWithError on any error.
 */
public class EnrollmentService {
    private final AgentApplication application;
    private final EnrollmentHandler handler;
    private final FederatedEnrollmentService federatedEnrollmentService;

    // ----------------------------------------------------------------------------------------------------

    public EnrollmentService(AgentApplication application, EnrollmentHandler handler) {
        this.application = application;
        this.handler = handler;
        federatedEnrollmentService = new FederatedEnrollmentService(application, handler);
    }

    // ----------------------------------------------------------------------------------------------------

    public void enrollByEmail(String email) {
        // The address is saved before enrolling, so address entry shows it again after a failure.
        application.settings.userMail = email;
        application.saveSettings();
        enroll(EnrollmentRequest.EnrollmentModeEmail, email, null, null);
    }

    public void enrollByCreds(String userName, String password) {
        enroll(EnrollmentRequest.EnrollmentModeActiveDirectory, null, userName, password);
    }

    public void enrollFederatedWithProvider(int providerType) {
        federatedEnrollmentService.beginFederatedEnrollmentWithProvider(providerType);
    }

    /**
     * Like the timeout, a cancel stops listening for the completion push before the server is
     * told.
     */
    public void cancelFederatedEnrollment() {
        application.stopListeningFederatedEnrollment();
        federatedEnrollmentService.cancelFederatedEnrollment();
    }

    // ----------------------------------------------------------------------------------------------------

    private void enroll(final int enrollmentMode, final String email, final String userName, final String password) {
        application.createCommandExecutor().start(new TaskCommandExecutor.Job() {
            EnrollmentResponse enrollmentResponse;
            OperationError operationError;

            @Override
            public boolean execute() {
                try {
                    // Built the same way as the federated enrollment's request.
                    EnrollmentRequest request = federatedEnrollmentService.createEnrollmentRequest();
                    request.Email = email;
                    request.UserName = userName;
                    request.Password = password;
                    request.EnrollmentMode = enrollmentMode;

                    AgentConnection connection = application.createConnection();
                    enrollmentResponse = connection.enroll(request);
                    operationError = connection.getLastError();

                    // Only server errors (500 and above) are retried; completed() reports any
                    // error.
                    return operationError == null || operationError.errorCode < 500;
                } catch (Exception e) {
                    String msg = String.format(application.getContext().getResources().getString(R.string.InternalFailure), e.getMessage());
                    operationError = new OperationError(msg, 0, -7);
                    Logger.err(Logger.ERROR_INTERNAL_REGISTRATION, this, String.format(Logger.ERROR_INTERNAL_REGISTRATION_MSG, operationError.errorStr), e);
                }
                return true;
            }

            @Override
            public void completed() {
                if (operationError != null) {
                    Logger.msg(this, operationError.errorStr);
                    handler.enrollmentFailedWithError(operationError);
                } else {
                    if (enrollmentMode == EnrollmentRequest.EnrollmentModeActiveDirectory) {
                        // The login is kept for the next credentials enrollment.
                        application.settings.userLogin = userName;
                    }
                    handler.enrollmentFinishedWithResponse(enrollmentResponse);
                }
            }
        });
    }
}

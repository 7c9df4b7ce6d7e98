/*
 * Enrollment screen for a corporate username and password, or a federated sign-in with Azure, G
 * Suite or Okta. updateState fills the localized texts the view shows, and performAction starts
 * credential enrollment only when both fields are non-empty. The federated path first shows a
 * cancelable busy state during the external stage, then a plain busy state naming the returned
 * email; cancelling abandons it. A finished enrollment records the activation details with the
 * application and then activates with the response.
 */
package com.belmevex.application.tasks;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.Logger;
import com.belmevex.device.networking.protocol.EnrollmentResponse;
import com.prinolin.belmevex.R;

public class CredsEnrollmentTask extends BaseEnrollmentTask {
    public String fieldDescription;
    public String usernamePlaceholder;
    public String passwordPlaceholder;
    public String actionTitle;
    public String oktaText;
    public String googleText;
    public String azureText;
    private String email;

    /**
     * Provider codes passed to enrollFederatedWithProvider.
     */
    static final int Azure = 1;
    static final int Gsuite = 2;
    static final int Okta = 3;
    public String orText;


    public CredsEnrollmentTask(AgentApplication application, BaseTask parentTask) {
        super(application, parentTask);
        name = localized(R.string.CorporateCredentials);
    }

    @Override
    protected void updateState() {
        super.updateState();
        usernamePlaceholder = localized(R.string.PlaceholderUserName);
        passwordPlaceholder = localized(R.string.PlaceholderPassword);
        actionTitle = localized(R.string.ActionConfirm);
        azureText = localized(R.string.Azure);
        googleText = localized(R.string.GSuite);
        oktaText = localized(R.string.Okta);
        orText = localized(R.string.OrHeader);
        // RegisterInfo is a format string into which the app name is inserted.
        fieldDescription = String.format(localized(R.string.RegisterInfo), localized(R.string.AppName));
        // Filled from settings once; later refreshes keep a typed username.
        if (usernameField == null)
            usernameField = application.settings.userLogin;
    }

    /**
     * Bound to the view; the username is prefilled from the saved settings once.
     */
    public String usernameField;
    public String passwordField;

    public void performAction() {
        // A null or empty field does nothing and shows no message.
        if (usernameField != null && !usernameField.isEmpty() && passwordField != null && !passwordField.isEmpty())
            enrollUserByCreds(usernameField,passwordField);
    }

    public void enrollAzure(){
        Logger.msg(this, "Enroll Azure");
        enrollFederatedWithProvider(Azure);
    }

    public void enrollGsuite(){
        Logger.msg(this, "Enroll Gsuite");
        enrollFederatedWithProvider(Gsuite);
    }

    public void enrollOkta(){
        Logger.msg(this, "Enroll Okta");
        enrollFederatedWithProvider(Okta);
    }

    @Override
    public void onCancelClick() {
        cancelFederatedEnrollment();
    }

    @Override
    public void enrollmentStartedExternalStage() {
        // Ends the plain busy state so the cancelable one replaces it, letting the user cancel
        // through onCancelClick.
        stopWorking();
        startWorkingCancelable(application.getContext().getResources().getString(R.string.FederatedAuthenticationInProcess));
    }
    @Override
    public void enrollmentFinishedExternalStageWithUserEmail(String email){
        // Runs the empty base hook, keeps the email, and switches to a non-cancelable busy text
        // that ends with that email.
        super.enrollmentFinishedExternalStageWithUserEmail(email);
        this.email = email;
        stopWorking();
        startWorking(application.getContext().getResources().getString(R.string.FederatedEnrollmentInProcess) + email );
    }

    @Override
    public void enrollmentFinishedWithResponse(EnrollmentResponse response) {

        // Takes the account name from the response rather than the typed username, and passes true
        // where EmailEnrollmentTask passes false.
        application.activating(response.SamAccountName,
                response.getActivationCodeExpiration(), response.RatificationMethod,
                response.OrgId, true);
        // The result comes back through activationDidFinishWithResponse or
        // activationFailedWithError in BaseEnrollmentTask.
        activateWithEnrollmentResponse(response);
    }

}

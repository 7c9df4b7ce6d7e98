/*
 * Email enrollment in two steps: the user submits an address, the server sends an activation code,
 * and the user enters that code. status moves to ENROLLING on submit and to WAITING_FOR_ACTIVATION
 * when enrollment returns. It goes back to NOT_ENROLLED on failure, on resend, or when the
 * activation timer fires. inputField holds the address in the first step and the code in the
 * second, and updateState swaps the texts to match. When the timer fires it drops the stored
 * response, and after that activate does nothing.
 */
package com.belmevex.application.tasks;

import android.os.Handler;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.ApplicationRegistrationInfo;
import com.belmevex.application.Logger;
import com.belmevex.application.OperationError;
import com.belmevex.device.networking.protocol.EnrollmentResponse;
import com.prinolin.belmevex.R;

import java.util.Date;

public class EmailEnrollmentTask extends BaseEnrollmentTask {
    private EmailEnrollmentStatus status = EmailEnrollmentStatus.NOT_ENROLLED;
    /**
     * Kept between the two steps; the typed code is written into it before activation.
     */
    private EnrollmentResponse enrollmentResponse;
    public String inputPlaceholder;
    public String actionTitle;
    public String descriptionField;
    public String inputField;

    /**
     * Created on the calling thread; timerRunnable expires the pending activation.
     */
    private Handler timerHandler;
    private Runnable timerRunnable;

    /**
     * Puts the given code in the input field, redraws, then activates with it.
     */
    public void activateWithCode(String s) {
        inputField = s;
        refresh();
        activate();
    }

    public String getResendMailText() {
        // Returns markup for the cancel link only while a code is awaited; null otherwise.
        return status == EmailEnrollmentStatus.WAITING_FOR_ACTIVATION ?
        			localized(R.string.CancelActivation) + " <u><i>" + localized(R.string.CancelActivation2) + "</u></i>": null;
    }

    /**
     * Returns to the address step with the saved address and cancels the expiry timer.
     */
    public void resendEmail() {
        status = EmailEnrollmentStatus.NOT_ENROLLED;
        inputField = application.settings.userMail;
        stopActivationTimer();
        refresh();
    }

    private enum EmailEnrollmentStatus {
        NOT_ENROLLED,
        ENROLLING,
        WAITING_FOR_ACTIVATION,
    }

    public EmailEnrollmentTask(AgentApplication application, BaseTask parentTask) {
        super(application, parentTask);
        name = localized(R.string.CorporateEmail);

    }

    @Override
    protected void updateState() {
        super.updateState();
        // ENROLLING has no case, so the previous state's texts stay while the request runs.
        switch (status) {
            case NOT_ENROLLED:
                descriptionField = String.format(localized(R.string.RegisterInfo), localized(R.string.AppName));
                inputPlaceholder = localized(R.string.PlaceholderRegistration);
                actionTitle = localized(R.string.ActionRegister);
                // Every refresh in this state resets the input to the saved address.
                inputField = application.settings.userMail;
                break;
            case WAITING_FOR_ACTIVATION:
                descriptionField = localized(R.string.Confirmation);
                inputPlaceholder = localized(R.string.PlaceholderActivation);
                actionTitle = localized(R.string.ActionConfirm);
                break;
        }
    }

    public void performAction() {
        if (checkInternetPresent()) {
            // Any other state, including ENROLLING, goes to activate, which returns early while no
            // response is held.
            if (status == EmailEnrollmentStatus.NOT_ENROLLED) {
                registerUser();
            } else {
                activate();
            }
        }
    }

    private void registerUser() {
        String mail = inputField;
        // An invalid address shows a message and leaves the status unchanged.
        if (isValidEmail(mail)) {
            status = EmailEnrollmentStatus.ENROLLING;
            enrollUserByEmail(mail);
        }
    }

    @Override
    public void enrollmentFinishedWithResponse(EnrollmentResponse response) {
        super.enrollmentFinishedWithResponse(response);
        enrollmentResponse = response;
        // Arms the expiry from the fresh response before the status switches to waiting.
        startActivationTimer();
        stopWorking();
        status = EmailEnrollmentStatus.WAITING_FOR_ACTIVATION;
        application.activating(inputField, enrollmentResponse.getActivationCodeExpiration(),
                response.RatificationMethod, enrollmentResponse.OrgId, false);

        application.msgBox(String.format(localized(R.string.ActivationInformationEmail), application.settings.userMail));
        // Empties the field so the user can type the code.
        inputField = "";
        refresh();
    }

    @Override
    public void enrollmentFailedWithError(OperationError error) {
        super.enrollmentFailedWithError(error);
        // Back to the address step, so the next performAction registers again.
        status = EmailEnrollmentStatus.NOT_ENROLLED;
    }

    @Override
    public void activationDidFinishWithResponse(
            ApplicationRegistrationInfo resp) {
        // Cancels the expiry before the base class closes the task.
        stopActivationTimer();
        stopWorking();
        super.activationDidFinishWithResponse(resp);
    }

    private boolean isValidEmail(String target) {
        boolean valid = target != null && target.matches("[A-Z0-9a-z\\._%+-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}");
        if (!valid) {
            application.msgBox(localized(R.string.InvalidEmail));
        }
        return valid;
    }

    private void activate() {
        // Only while a response waits for its code: not while enrolling, nor after the expiry
        // dropped it.
        if (enrollmentResponse == null) {
            return;
        }
        // The typed code is copied into the stored response, which is then sent as the activation
        // request.
        enrollmentResponse.ActivationCode = inputField;
        Logger.msg(this, enrollmentResponse.ActivationCode);
        startWorking(localized(R.string.Activation));
        if (enrollmentResponse.ActivationCode != null) {
            activateWithEnrollmentResponse(enrollmentResponse);
        }
    }

    private void stopActivationTimer() {
        if (timerHandler != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
    }

    private void startActivationTimer() {
        Date date = new Date();
        // ratification method 1 uses a fixed 70 second window
        long expiration = enrollmentResponse.RatificationMethod != 1 ?
                (enrollmentResponse.getActivationCodeExpiration().getTime() - date.getTime()) : 70000;
        // Otherwise the delay is the time left until the server's expiry; an expiry 5 minutes
        // ahead gives 300000 ms.
        timerHandler = new Handler();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.dbg(this, "activation expired");
                // On expiry, reset to the address step, save settings, drop the response so later
                // codes are ignored, and redraw.
                status = EmailEnrollmentStatus.NOT_ENROLLED;
                inputField = application.settings.userMail;
                stopActivationTimer();
                application.saveSettings();
                enrollmentResponse= null;
                refresh();
            }
        };
        timerHandler.postDelayed(timerRunnable, expiration);
    }
}

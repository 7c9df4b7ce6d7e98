/*
 * Runs enrollment through an external identity provider. A background job registers a federated
 * request with the server, and the returned Url is opened in a browser. A timer and a
 * push-notification listener then wait for the provider's result. A completion notification stops
 * the timer and, on success, a second job sends an enrollment request with the user's email and
 * validation token. If the timer fires instead, it stops listening, cancels the request on the
 * server and reports a timeout. The jobs, timer and listener share response, operationError and
 * enrollmentResponse, so cancelling needs the response of a finished first job.
 */
package com.belmevex.application;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import com.belmevex.application.client.AgentConnection;
import com.belmevex.application.common.JsonSerializable;
import com.belmevex.application.interfaces.EnrollmentHandler;
import com.belmevex.application.interfaces.FederatedEnrollmentNotificationHandler;
import com.belmevex.application.tasks.TaskCommandExecutor;
import com.belmevex.device.DeviceDataSimple;
import com.belmevex.device.networking.protocol.CancelFederatedEnrollmentRequest;
import com.belmevex.device.networking.protocol.EnrollmentRequest;
import com.belmevex.device.networking.protocol.EnrollmentResponse;
import com.belmevex.device.networking.protocol.FederatedAuthenticationCompletionNotification;
import com.belmevex.device.networking.protocol.FederatedEnrollmentRequest;
import com.belmevex.device.networking.protocol.FederatedEnrollmentResponse;
import com.prinolin.belmevex.R;

public class FederatedEnrollmentService {

    private final AgentApplication application;
    private final EnrollmentHandler handler;
    /**
     * Null until the first job has run; after that the browser session, the timer and cancellation
     * all read it.
     */
    private FederatedEnrollmentResponse response;

    private Handler timerHandler;
    private Runnable timerRunnable;
    private OperationError operationError;
    /**
     * Filled by the second job and handed to the handler when no error was recorded.
     */
    private EnrollmentResponse enrollmentResponse;

    // --------------------------------------------------------------------------------------------

    public FederatedEnrollmentService(AgentApplication application, EnrollmentHandler handler) {
        this.application = application;
        this.handler = handler;
    }

    // --------------------------------------------------------------------------------------------

    public void beginFederatedEnrollmentWithProvider(final int identityProvider) {

        TaskCommandExecutor executor = application.createCommandExecutor();

        // Cleared before each job so an error from an earlier step cannot reach completed.
        operationError = null;

        executor.start(new TaskCommandExecutor.Job() {
            @Override
            public boolean execute() {
                FederatedEnrollmentRequest req = new FederatedEnrollmentRequest();

                DeviceDataSimple deviceData = new DeviceDataSimple();
                deviceData.detect(application.getContext(), true);

                req.DeviceId = application.settings.deviceId;
                req.IdentityProvider = identityProvider;
                req.Os = "1";
                req.OsVersion = deviceData.OsVersion;
                req.DeviceNotificationKey = application.settings.pushNotificationsToken;

                String msg = String.format("federated enrollment request params deviceID: %s, " +
                        "IdentityProvider: %s, Os: %s, OsVersion: %s, DeviceNotificationKey: %s",
                        req.DeviceId, req.IdentityProvider, req.Os, req.OsVersion, req.DeviceNotificationKey);
                Logger.msg(this, msg);

                AgentConnection connection = application.createConnection();
                response = connection.enrollFederated(req);
                operationError = connection.getLastError();

                // Returns false only for server errors of 500 or above. Lower codes return true,
                // but completed still reports them because operationError is set.
                return operationError == null ||
                        operationError.errorCode < 500;
            }

            @Override
            public void completed() {
                // A recorded error ends the flow here; otherwise the browser stage begins.
                if (operationError != null) {
                    Logger.msg(this, operationError.errorStr);
                    handler.enrollmentFailedWithError(operationError);
                    return;
                }

                beginBrowserSession();
            }
        });
    }

    // --------------------------------------------------------------------------------------------

    public void cancelFederatedEnrollment() {

        TaskCommandExecutor executor = application.createCommandExecutor();
        operationError = null;

        // The timer is stopped first so a pending timeout cannot fire during or after
        // cancellation.
        stopFederatedEnrollmentTimer();

        executor.start(new TaskCommandExecutor.Job() {
            @Override
            public boolean execute() {
                CancelFederatedEnrollmentRequest request = new CancelFederatedEnrollmentRequest();
                // Needs response from a finished first job; the server identifies the request by
                // its RequestId.
                request.FederatedRequestId = response.RequestId;

                Logger.msg(this, "Cancelling federated enrollment request with id: " + request.FederatedRequestId);

                AgentConnection connection = application.createConnection();
                connection.cancelFederatedEnrollment(request);
                operationError = connection.getLastError();

                // Returns true whatever happened. The error recorded above only affects
                // operationError and is not reported to the handler, since completed just logs.
                return true;
            }

            @Override
            public void completed() {
                Logger.msg(this, "Completed cancelling federated enrollment");
            }
        });
    }

    // --------------------------------------------------------------------------------------------

    private void beginBrowserSession() {
        // An empty Url ends the flow with a failure. Url must not be null.
        if (response.Url.isEmpty()) {
            handler.enrollmentFailedWithError(new OperationError(
                    application.getContext().getResources().getString(R.string.ErrorInformation)));
            return;
        }

        Logger.msg(this, "Begin browser session");
        Logger.msg(this, "RequestUrl: " + response.Url);

        // The handler is told about the external stage before the browser is launched.
        handler.enrollmentStartedExternalStage();

        try {
            // The Chrome-specific scheme is tried first. If no app handles it, startActivity
            // throws and the plain Url is opened instead. The timer started by that first call is
            // replaced by the second call, and the listener is registered only once because the
            // first call throws before reaching it.
            String chromeUrl = "googlechrome://navigate?url=" + response.Url;
            openInBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse(chromeUrl)));
        } catch (ActivityNotFoundException e) {
            Logger.msg(this, "Chrome browser not found. Opening in default browser...");
            openInBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse(response.Url)));
        }
    }

    // --------------------------------------------------------------------------------------------

    private void startFederatedEnrollmentTimer() {
        // a timer left over from an earlier attempt must not fire
        stopFederatedEnrollmentTimer();

        // Used below as the postDelayed delay, so it is read as milliseconds.
        long expirationTime = response.getExpirationTime();
        // A Handler built this way is bound to the calling thread's Looper, so the timeout runs on
        // that thread.
        timerHandler = new Handler();

        timerRunnable = new Runnable() {
            @Override
            public void run() {
                Logger.dbg(this, "Federated enrollment timeout");
                // Listening stops before cancelling, so a late notification cannot also finish the
                // flow.
                application.stopListeningFederatedEnrollment();
                cancelFederatedEnrollment();

                String error = application.getContext().getResources().getString(R.string.FederatedEnrollmentTimedOut);
                handler.enrollmentFailedWithError(new OperationError(error, 0, 0));
            }
        };

        // Any earlier timer has already been removed above, so at most one timeout is pending.
        timerHandler.postDelayed(timerRunnable, expirationTime);
    }

    // --------------------------------------------------------------------------------------------

    private void stopFederatedEnrollmentTimer() {
        // Removes the pending timeout if there is one; this does nothing after it has fired or
        // when no timer was ever started.
        if (timerHandler != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
    }

    // --------------------------------------------------------------------------------------------

    private void openInBrowser(Intent browserIntent) {
        // The timer starts before the launch, so it is running even if startActivity throws.
        startFederatedEnrollmentTimer();

        AgentApplicationContext applicationContext = AgentApplicationContext.getInstance();
        // Needs a current Activity to start the browser from.
        Activity activity = applicationContext.getApplicationActivity();
        activity.startActivity(browserIntent);

        // Handle push notification
        application.startListeningFederatedEnrollment(new FederatedEnrollmentNotificationHandler() {

            @Override
            public void onNotificationReceived(String data) {
                // The notification data is Base64 text, decoded with the platform default charset
                // and parsed as JSON.
                String decoded = new String(Base64.decode(data, Base64.DEFAULT));
                FederatedAuthenticationCompletionNotification notification =
                        JsonSerializable.fromJson(decoded,
                                FederatedAuthenticationCompletionNotification.class);

                // Data that does not parse is ignored, and the timer keeps running.
                if (notification != null) {
                    stopFederatedEnrollmentTimer();
                    processFederatedEnrollmentNotification(notification);
                }
            }
        });
    }

    // --------------------------------------------------------------------------------------------

    private void processFederatedEnrollmentNotification(FederatedAuthenticationCompletionNotification notification) {
        operationError = null;

        // Any status other than Succeeded or LoginCanceled is reported as a generic failure.
        if (notification.Status == FederatedAuthenticationCompletionNotification.Succeeded) {
            continueFederatedEnrollmentWith(notification);
        } else {
            if (notification.Status == FederatedAuthenticationCompletionNotification.LoginCanceled) {
                String error = application.getContext().getResources()
                        .getString(R.string.FederatedEnrollmentCancelled);
                operationError = new OperationError(error);
            } else {
                String error = application.getContext().getResources()
                        .getString(R.string.FederatedEnrollmentFailed);
                operationError = new OperationError(error);
            }

            handler.enrollmentFailedWithError(operationError);
        }
    }

    // --------------------------------------------------------------------------------------------

    private void continueFederatedEnrollmentWith(final FederatedAuthenticationCompletionNotification notification) {
        // The email is reported to the handler before the second enrollment request is sent.
        handler.enrollmentFinishedExternalStageWithUserEmail(notification.Email);

        TaskCommandExecutor executor = application.createCommandExecutor();
        operationError = null;

        executor.start(new TaskCommandExecutor.Job() {
            @Override
            public boolean execute() {
                EnrollmentRequest er = createEnrollmentRequest();

                er.UserName = notification.Email;
                er.FederatedToken = notification.ValidationToken;
                er.FederatedRequestId = notification.RequestId;
                er.EnrollmentMode = EnrollmentRequest.EnrollmentModeFederated;

                AgentConnection connection = application.createConnection();
                enrollmentResponse = connection.enroll(er);
                operationError = connection.getLastError();

                // Same rule as the first job: only codes of 500 or above return false, and
                // completed reports any error.
                return operationError == null ||
                        operationError.errorCode <  500;
            }

            @Override
            public void completed() {
                if (operationError != null) {
                    Logger.msg(this, operationError.errorStr);
                    handler.enrollmentFailedWithError(operationError);
                } else {
                    handler.enrollmentFinishedWithResponse(enrollmentResponse);
                }
            }
        });
    }

    // --------------------------------------------------------------------------------------------

    EnrollmentRequest createEnrollmentRequest() {
        // Builds the shared part of the request; the caller adds the user and federated fields.
        EnrollmentRequest request = new EnrollmentRequest();

        DeviceDataSimple deviceData = new DeviceDataSimple();
        deviceData.detect(application.getContext(), true);

        request.DeviceGuid = application.settings.deviceId;
        request.DeviceType = deviceData.DeviceType;
        request.Os = 1;
        request.OsVersion = deviceData.OsVersion;
        request.DeviceNotificationKey = application.settings.pushNotificationsToken;
        request.Manufacturer = Build.MANUFACTURER;

        // A missing push token is replaced by the literal "virtual", so the field is never sent as
        // null.
        if (request.DeviceNotificationKey == null) {
            request.DeviceNotificationKey = "virtual";
        }

        return request;
    }
}

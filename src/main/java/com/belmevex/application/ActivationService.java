/*
 * Turns an enrollment response into a finished activation. It checks for an activation code and
 * may ask the user to turn on GPS. A background job then gathers device data and location, stores
 * that data locally when it has changed, and requests an API token. The job's completed callback
 * gives the ActivationHandler either an OperationError or a registration info built from the token
 * response. The job writes enrollmentResponse, apiTokenResponse and operationError, and completed
 * and createRegistrationInfo read them, so overlapping activations on one instance would overwrite
 * each other's results.
 */
package com.belmevex.application;

import com.belmevex.application.client.AgentConnection;
import com.belmevex.application.db.Db;
import com.belmevex.application.interfaces.ActivationHandler;
import com.belmevex.application.interfaces.MsgBoxResonseHandler;
import com.belmevex.application.tasks.TaskCommandExecutor;
import com.belmevex.device.DeviceData;
import com.belmevex.device.DeviceLocation;
import com.belmevex.device.DeviceLocationDetector;
import com.belmevex.device.networking.protocol.ApiTokenRequest;
import com.belmevex.device.networking.protocol.ApiTokenResponse;
import com.belmevex.device.networking.protocol.EnrollmentResponse;
import com.prinolin.belmevex.R;

import java.util.Date;

public class ActivationService {
    private AgentApplication application;
    private ActivationHandler handler;
    /**
     * Set by activateWithEnrollmentResponse before any path reaches performActivation, and read
     * later from the background job.
     */
    private EnrollmentResponse enrollmentResponse;
    private ApiTokenResponse apiTokenResponse;
    /**
     * Assigned on every job run, either from the connection's last error or in the catch block,
     * and this alone decides which handler callback completed makes.
     */
    private OperationError operationError;

    // ----------------------------------------------------------------------------------------------------

    public ActivationService(AgentApplication application, ActivationHandler handler) {
        this.application = application;
        this.handler = handler;
    }

    // ----------------------------------------------------------------------------------------------------

    public void activateWithEnrollmentResponse(EnrollmentResponse enrollmentResponse) {
        this.enrollmentResponse = enrollmentResponse;

        // Without an activation code the handler is told at once, asking for the code.
        if (enrollmentResponse.ActivationCode == null) {
            handler.activationFailedWithError(new OperationError(
                    application.getContext().getResources().getString(R.string.PromptActivationCode)));
            return;
        }

        // GPS matters only when the server asks for location; if GPS is already on, activation
        // starts straight away.
        if (enrollmentResponse.ReportLocation && !DeviceLocationDetector.isGpsEnabled(application.getContext())) {
            tryEnableGps();
        } else {
            performActivation();
        }
    }

    // ----------------------------------------------------------------------------------------------------

    private void tryEnableGps() {
        application.msgBoxAskYesNo(application.getContext().getResources().getString(R.string.AskEnableGps),
                new MsgBoxResonseHandler() {
                    @Override
                    public void msgButtonClick(int result) {

                        // Settings are saved whatever button the user picked.
                        application.saveSettings();

                        // Only result 1 opens the GPS settings prompt; any other result skips it,
                        // and activation still goes ahead below.
                        if (result == 1) {
                            DeviceLocationDetector.promptChangeGpsSettings(AgentApplicationContext.getInstance().getApplicationActivity());
                        }

                        performActivation();
                    }
                });
    }

    // ----------------------------------------------------------------------------------------------------

    private void performActivation() {
        application.createCommandExecutor().start(new TaskCommandExecutor.Job() {

            // Kept on the job object so execute fills it in on the executor's side.
            DeviceLocation location = null;

            @Override
            public boolean execute() {
                if (enrollmentResponse.ReportLocation) {
                    DeviceLocationDetector detector = new DeviceLocationDetector(application.getContext());
                    // Detection is limited by the MaxLocationDetectInterval setting.
                    location = detector.detectLocation(application.settings.MaxLocationDetectInterval);
                } else {
                    // An empty DeviceLocation is sent when the server does not want location.
                    location = new DeviceLocation();
                }

                boolean rv = true;
                try {
                    ApiTokenRequest request = new ApiTokenRequest();

                    DeviceData deviceData = new DeviceData();
                    deviceData.detect(application.getContext());
                    deviceData.Location = location;


                    // Log this data to Db
                    DeviceData prev = Db.loadLastRecord(application.getContext());
                    // A new record is written only when none exists or the data differs from the
                    // last one, so repeated activations on an unchanged device add no duplicate
                    // rows.
                    if(prev == null || !prev.isSameAsData(deviceData)) {
                        Db.saveData(application.getContext(), deviceData);
                    }

                    request.ActivationCode = enrollmentResponse.ActivationCode;
                    request.DeviceGuid = application.settings.deviceId;
                    request.DeviceData = deviceData;
                    request.OrgId = application.settings.orgId;

                    AgentConnection connection = application.createConnection();
                    apiTokenResponse = connection.getApiToken(request);
                    operationError = connection.getLastError();

                    // Only errors with code 500 or above make execute return false. Lower codes
                    // still return true, but completed reports them anyway because operationError
                    // is set.
                    if (operationError != null) {
                        if (operationError.errorCode >= 500) {
                            rv = false;
                        }
                    }
                } catch (Exception e) {
                    // The exception message is formatted into the InternalFailure resource string.
                    final String errorStr = String.format(
                                        application.getContext().getResources().getString(R.string.InternalFailure),
                                            e.getMessage());
                    // This path leaves rv true but sets operationError, so completed still reports
                    // a failure.
                    operationError = new OperationError(errorStr, 0, -7);
                    Logger.err(Logger.ERROR_INTERNAL_REGISTRATION, this,
                            String.format(Logger.ERROR_INTERNAL_REGISTRATION_MSG, operationError.errorStr),
                            e);
                }

                return rv;
            }

            @Override
            public void completed() {
                if (operationError != null) {
                    handler.activationFailedWithError(operationError);
                } else {
                    // Reached only when operationError is null, which is taken to mean
                    // apiTokenResponse was filled in.
                    ApplicationRegistrationInfo regInfo = createRegistrationInfo();
                    handler.activationDidFinishWithResponse(regInfo);
                }
            }
        });
    }

    // ----------------------------------------------------------------------------------------------------

    private ApplicationRegistrationInfo createRegistrationInfo() {
        ApplicationRegistrationInfo info = new ApplicationRegistrationInfo();

        info.apiKey = apiTokenResponse.ApiToken;
        info.organization = apiTokenResponse.CompanyName;
        info.validTill = apiTokenResponse.getValidTillDate();
        info.registrationDate = new Date();
        // Both intervals are multiplied by 60 000, so a server value of 15 becomes 900 000, read
        // as minutes in and milliseconds out.
        info.updateInterval = apiTokenResponse.UpdateInterval * 60 * 1000;
        info.reportInterval = apiTokenResponse.ReportInterval * 60 * 1000;

        // This changes the shared settings while building the info: the certificate is stored and
        // flagged as installed, but nothing here saves the settings.
        application.settings.certificate = apiTokenResponse.getCertificateBytes();
        application.settings.isCertificateInstalled = true;

        info.organizationData = apiTokenResponse.OrganizationData;
        info.reportLocation = apiTokenResponse.ReportLocation;

        return info;
    }
}

/*
 * Runs the device registration and activation screen: it collects either an email address or
 * domain credentials, enrolls the device with the server, and then trades an activation code for
 * an API token. performAction routes each user action by state: it submits a code while
 * activating, buffers a code while enrollment is running, or starts enrollment while the app is
 * still unregistered. Network calls run in executor jobs. Each job's execute fills the shared
 * fields enrollmentResponse, operationError and apiTokenResponse, and its completed method reads
 * them back on the way out. updateState turns the activating and failure flags and the
 * ratification method into the header, texts, logo and stage that the view reads through the
 * accessors. A Handler timer cancels activation when the code's time runs out.
 */
package com.belmevex.application.tasks;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.AgentApplicationContext;
import com.belmevex.application.AgentApplicationSettings;
import com.belmevex.application.ApplicationRegistrationInfo;
import com.belmevex.application.Logger;
import com.belmevex.application.OperationError;
import com.belmevex.application.client.AgentConnection;
import com.belmevex.application.common.OrganizationData;
import com.belmevex.application.common.StringUtils;
import com.belmevex.application.db.Db;
import com.belmevex.application.interfaces.MsgBoxResonseHandler;
import com.belmevex.application.interfaces.PushNotificationsResponseHandler;
import com.belmevex.device.DeviceData;
import com.belmevex.device.DeviceDataSimple;
import com.belmevex.device.DeviceLocation;
import com.belmevex.device.DeviceLocationDetector;
import com.belmevex.device.networking.protocol.ApiTokenRequest;
import com.belmevex.device.networking.protocol.ApiTokenResponse;
import com.belmevex.device.networking.protocol.EnrollmentRequest;
import com.belmevex.device.networking.protocol.EnrollmentResponse;
import com.prinolin.belmevex.R;

import java.util.Date;
import java.util.LinkedList;

import lombok.Getter;
import lombok.Setter;

/**
 * Keeps one shared text field, fieldValue, which holds the email before enrollment and the
 * activation code afterwards, so every step must leave it in the form the next step expects.
 */
public class RegistrationTask extends BaseTask {
	/**
	 * Values returned by getStage and set only in updateState. While activating, the stage is push
	 * waiting for ratification method 1 and Activation otherwise; outside activation it is
	 * Enrollment while unregistered and Registered after that.
	 */
	public static final int RegistrationStagePushNotificationWaiting = 0;
	public static final int RegistrationStageEnrollment = 1;
	public static final int RegistrationStageActivation = 2;
	public static final int RegistrationStageRegistered = 3;
	
	/**
	 * Email address during registration and activation code during activation. A successful
	 * enrollment sets it to null to empty the field, and a successful activation sets it to "".
	 */
	private String fieldValue;
	
	private String header;
	private String fieldDescription;
	private String fieldValuePlaceholder;
	private String actionText;
	private String cancelText;

	private int logoImageId;
	
	private Drawable logoImage;
	
	private boolean editable;
	private boolean activating;
	/**
	 * True from the start of an enrollment job until its completed method runs, so a second
	 * performAction in that window only buffers the value.
	 */
	private boolean registrationInProcess = false;

	/**
	 * Code captured by performAction while email enrollment is still running. The completed
	 * handler replays it once activation has begun, or drops it if enrollment failed.
	 */
	private String activationArrived = null;
	private Handler timerHandler;
	private Runnable timerRunnable;
	/**
	 * Second email entry, compared case-insensitively by mailsMatch.
	 */
	private String fieldValueValidate;

	/**
	 * Starts false and is set false again on every successful enrollment, so mailsMatch passes
	 * unless some other code sets it.
	 */
	private boolean validateRequired = false;
	private String deviceToken;
	private String deviceTokenError;
	/**
	 * Written by a job's execute and read by its completed. A null value means the last network
	 * step succeeded.
	 */
	private OperationError operationError;
	private boolean failure = false;
	private EnrollmentResponse enrollmentResponse = null;
	private ApiTokenResponse apiTokenResponse = null;
	private String fieldValueValidatePlaceholder;
	private int stage;
	@Getter @Setter private String userName;
	@Getter @Setter private String password;
	@Getter private String orText;
	/**
	 * Set when email enrollment hits an unknown domain, and read by doActivate to rewrite any
	 * token error.
	 */
	private boolean fakeActivating = false;

	public RegistrationTask(AgentApplication application, BaseTask parent) {
		super(application, parent);
	}
	
	public boolean isActivating(){ return activating; }
	
	/**
	 * Prefills the field and user name from saved settings, so a returning user sees the last
	 * values entered.
	 */
	@Override public void prepareTask() {
		super.prepareTask();
		fieldValue = application.settings.userMail;
		userName = application.settings.userLogin;
	}
	/**
	 * Exits early, with no state change, when mandatory permissions or internet are missing. The
	 * activating check comes first so that a typed code is always submitted. When the app is
	 * already registered, none of the branches runs.
	 */
	public void performAction(){
		if(!application.MandatoryPermissionsAskedOrGranted()) return;
		if(!checkInternetPresent()) return;

		if(isActivating()){
			activate(fieldValue, false);
		}
		else if(registrationInProcess) {
			activationArrived  = fieldValue;
		} 
		else if(isRegistering()){
			beginRegisterUser();
		}
	}
	
	// Activates the application with stub registration data, without contacting the server
	private void fakeActivation() {
		ApplicationRegistrationInfo apiTokenResult = new ApplicationRegistrationInfo();
		apiTokenResult.apiKey = "api-key";
		apiTokenResult.organization ="Sample fake";
		apiTokenResult.validTill = new Date();
		apiTokenResult.validTill.setTime(apiTokenResult.validTill.getTime() + 1000000);
		apiTokenResult.registrationDate = new Date();
		apiTokenResult.updateInterval = 3000000;
		apiTokenResult.reportInterval = 3000000;
		application.settings.certificate = null;
		application.settings.isCertificateInstalled = true;
		apiTokenResult.organizationData = new OrganizationData();
		apiTokenResult.organizationData.WifiConfigurations = new LinkedList<>();
		apiTokenResult.reportLocation = false;
		fieldValue = "";
		activating = false;
		application.activating("user@mail.example", apiTokenResult.validTill, 1, "irg", false);
		application.activated(apiTokenResult);	
	}

	public void cancelAction() {
		cancelAction(true);
	}

	/**
	 * Acts only while activating. It restores the saved email, stops the expiry timer and clears
	 * enrollmentResponse. activating is cleared first, so updateState never reads the nulled
	 * response.
	 */
	public void cancelAction(boolean refresh) {
		if(!isActivating()) return;
		failure = false;
		activating = false;
		fieldValueValidate = null;
		fieldValue = application.settings.userMail;
		stopActivationTimer();
		application.saveSettings();
		enrollmentResponse = null;
		refresh();
	}

	/**
	 * Rebuilds all screen texts from the current flags. Call it after any state change, through
	 * refresh, for the view to match.
	 */
	@Override protected void updateState(){
		super.updateState();
		if(isActivating()){
			// Activation screen
			if(R.drawable.key != logoImageId) {
				logoImageId = R.drawable.key;
				logoImage = null;
			}
			fieldValuePlaceholder = localized(R.string.PlaceholderActivation);
			// Ratification method 1 shows no action button and a read-only field, so cancel is the
			// only control, and the timer gives it a fixed 70 seconds.
			if(enrollmentResponse.RatificationMethod == 1) {
				stage = RegistrationStagePushNotificationWaiting;
				header = localized(R.string.Activation);
				actionText = null;
				fieldDescription = localized(R.string.ConfirmPushInfo);
				cancelText = "<u><i>" + localized(R.string.ActionCancel) + "</u></i>";
				editable = false;
			}
			else {
				stage = RegistrationStageActivation;
				header = localized(R.string.Confirmation);
				actionText = localized(R.string.ActionConfirm);
				// failure is set by doActivate after an empty or invalid code, so the server's
				// message replaces the usual hint.
				if(failure){
					fieldDescription = operationError.userMessage(getContext());
				} else {
					fieldDescription = localized(R.string.ConfirmInfo);
				}
				cancelText = localized(R.string.CancelActivation) + " <u><i>" + localized(R.string.CancelActivation2) + "</u></i>";
				editable = true;
			}
		} 
		else {
			orText = localized(R.string.OrHeader);

			// Normal or AD mode
			if(R.drawable.lock != logoImageId) {
				logoImageId = R.drawable.lock;
				logoImage = null;
			}
			fieldValuePlaceholder = localized(R.string.PlaceholderRegistration);
			fieldValueValidatePlaceholder = localized(R.string.PlaceholderRegistrationValidate);
			header = localized(R.string.Registration);
			// Outside activation, isRegistering reduces to the app not being registered yet.
			if(isRegistering()){
				stage = RegistrationStageEnrollment;
				actionText = localized(R.string.ActionRegister);
				fieldDescription = String.format(localized(R.string.RegisterInfo), localized(R.string.AppName));
				editable = true;
			}
			else {
				stage = RegistrationStageRegistered;
				actionText = null;
				fieldDescription = null;
				editable = false;
			}

			cancelText = null;
		}
	}

	/**
	 * Checks run in order: the services check, then exactly one of user name or email filled, then
	 * the format of whichever is used. Each failing check shows its own message and stops before
	 * startWorking. On an emulator without push support, the push subscription is skipped.
	 */
	private void beginRegisterUser(){
		if(!gcmValid()) return;
		if(isInvalidMode()) {
			application.msgBox(localized(R.string.InvalidEnrollmentFields));
			return;
		}
		if(isAdMode()) {
			if(!isValidUserName()) return;
		}
		else {
			if(!isValidEmail(fieldValue)) return;
		} 
		startWorking(localized(R.string.Registering));
		if(AgentApplicationSettings.isEmulator(getContext()) && !application.settings.gcmSupported){
			registerUser();
		} 
		else {
			// The subscription callback only stores the token and the error in fields. completed
			// then acts on whatever deviceToken holds at that moment, and null takes the failure
			// path.
			new TaskCommandExecutor(application.getContext(), 0, 0, false).start(new TaskCommandExecutor.Job(){
				@Override public boolean execute() {
					application.getHandler().subscribePusnNotifications(new PushNotificationsResponseHandler() {
						@Override public void deviceTokenReceived(String token, String error) {
							deviceToken = token;
							deviceTokenError = error;
						}
					});
					return true;
				}
				@Override public void completed() {
					if(deviceToken != null){
						application.setDeviceToken(deviceToken);
						registerUser();
						Logger.msg(this, "Push registration succeeded");
					} else {
						// When no error text came with the callback, a generic localized message
						// is shown instead.
						String msg = deviceTokenError == null ? localized(R.string.PushRegistrationFailed) : deviceTokenError;
						application.msgBox(msg);
						Logger.err(Logger.ERROR_INTERNAL_GOOGLEPLAY_REGISTRATION, this, String.format(Logger.ERROR_INTERNAL_GOOGLEPLAY_REGISTRATION_MSG, msg));
						application.invalidate(msg);
						// Ends the busy state here because registerUser, which would end it later,
						// is never reached.
						stopWorking();
					}
				}
			});
		}
	}
	
	private boolean gcmValid() {
		return application.checkPlayServices();
	}

	private boolean isAdMode() {
		return userName != null && userName.trim().length() > 0;
	}
	private boolean isEmailMode() {
		return fieldValue != null && fieldValue.trim().length() > 0;
	}
	private boolean isInvalidMode() {
		return isAdMode() && isEmailMode() || !isAdMode() && !isEmailMode();
	}
	
	/**
	 * Email wins when filled. beginRegisterUser has already rejected the case where both fields
	 * are filled.
	 */
	private void registerUser() {
		if(isEmailMode()) {
			registerUserEmail(fieldValue);
		}
		else {
			registerUserAd();
		}
	}

	private void registerUserEmail(final String userMail) {
		// The email is saved before the network call, so it persists even if enrollment fails.
		application.settings.userMail = userMail;
		registrationInProcess  = true;
		application.saveSettings();
		application.createCommandExecutor().start(new TaskCommandExecutor.Job(){
			@Override public boolean execute() {
				boolean result = true;
				try{
					fakeActivating = false;
					EnrollmentRequest request = createEnrollmentRequest();
					request.Email = fieldValue;
					request.EnrollmentMode = EnrollmentRequest.EnrollmentModeEmail;
					AgentConnection connection = application.createConnection();
					enrollmentResponse = connection.enroll(request);
					operationError = connection.getLastError();
					if(operationError != null){
						// Codes below 500 leave execute returning true and codes of 500 or more
						// return false. completed still reads operationError either way.
						result = operationError.errorCode < 500;
						// An unknown domain continues with a locally created activation stage
						if(operationError.internalErrorCode == AgentConnection.PNErrorDomainNotFound){
							// fakeActivating makes any later getApiToken error be rewritten to
							// an invalid code, so doActivate keeps the activation screen with the failure
							// text instead of cancelling.
							fakeActivating = true;
							enrollmentResponse = new EnrollmentResponse();
							enrollmentResponse.RatificationMethod = 0;
							// The locally built response expires 300000 ms, which is five minutes,
							// from now. That value becomes the activation timer's delay.
							enrollmentResponse.setActivationCodeExpiration(new Date(System.currentTimeMillis() + 300000));
							operationError = null;
						}
					}
				} catch(Exception e){
					String msg = String.format(localized(R.string.InternalFailure), e.getMessage());
					// A thrown exception becomes an OperationError with localized text. result
					// stays true.
					operationError = new OperationError(msg, 0, -7);
					Logger.err(Logger.ERROR_INTERNAL_REGISTRATION, this, String.format(Logger.ERROR_INTERNAL_REGISTRATION_MSG, operationError.errorStr), e);
					
				}
				return result;
			}
			
			@Override public void completed() {
				if(operationError != null) {
					application.msgBox(operationError.userMessage(getContext()));
					application.invalidate(operationError.userMessage(getContext()));
				}
				else {
					// Switches the screen to code entry: the field is emptied, and activating
					// makes the next performAction submit a code.
					validateRequired = false;
					fieldValue = null;
					activating = true;
					application.activating(userMail, enrollmentResponse.getActivationCodeExpiration(), enrollmentResponse.RatificationMethod, enrollmentResponse.OrgId, false);
					// Method 0 and method 2 each show an information box. Method 1 shows none and
					// waits on the 70 second timer.
					switch(enrollmentResponse.RatificationMethod){
					case 0:
						application.msgBox(String.format(localized(R.string.ActivationInformationEmail), application.settings.userMail));
						break;
					case 2:
						application.msgBox(localized(R.string.ActivationInformationSms));
						break;
					}

					startActivationTimer();
				}
				stopWorking();
				// Cleared before the buffered code is replayed. Otherwise performAction would only
				// buffer it again instead of activating.
				registrationInProcess  = false;
				if(activationArrived != null) {
					if(operationError != null)
					{
						Logger.msg(this, String.format("Ignoring activation from push notification - %s", activationArrived));
						activationArrived = null;
					}
					else {
						fieldValue = activationArrived;
						activationArrived = null;
						performAction();
					}
				}
			}
		});		
	}
	
	/**
	 * AD enrollment has no code-entry screen, because the server returns the ActivationCode and it
	 * is submitted at once with activate.
	 */
	private void registerUserAd() {
		registrationInProcess  = true;
		application.createCommandExecutor().start(new TaskCommandExecutor.Job(){
			@Override public boolean execute() {
				try{
					EnrollmentRequest request = createEnrollmentRequest();
					request.UserName = userName;
					request.Password = password;
					request.EnrollmentMode = EnrollmentRequest.EnrollmentModeActiveDirectory;
					AgentConnection connection = application.createConnection();
					enrollmentResponse = connection.enroll(request);
					operationError = connection.getLastError();
					// Inside the try block the result is returned directly. Only the exception
					// path falls through to return true.
					return operationError == null || operationError.errorCode < 500;
				} catch(Exception e){
					String msg = String.format(localized(R.string.InternalFailure), e.getMessage());
					operationError = new OperationError(msg, 0, -7);
					Logger.err(Logger.ERROR_INTERNAL_REGISTRATION, this, String.format(Logger.ERROR_INTERNAL_REGISTRATION_MSG, operationError.errorStr), e);
				}
				return true;
			}
			
			@Override public void completed() {
				registrationInProcess = false;
				if(operationError != null) {
					application.msgBox(operationError.userMessage(getContext()));
					application.invalidate(operationError.userMessage(getContext()));
					stopWorking();
				}
				else {
					validateRequired = false;
					application.settings.userLogin = userName;
					// The name recorded for activation is the server's SamAccountName, not the
					// name typed in.
					application.activating(enrollmentResponse.SamAccountName, enrollmentResponse.getActivationCodeExpiration(), enrollmentResponse.RatificationMethod, enrollmentResponse.OrgId, true);
					activate(enrollmentResponse.ActivationCode, false);
				}
			}
		});		
	}

	/**
	 * Builds the common enrollment payload from detected device data and saved settings. Callers
	 * then add the email or credentials and the mode.
	 */
	private EnrollmentRequest createEnrollmentRequest(){
		EnrollmentRequest request = new EnrollmentRequest();
		DeviceDataSimple info = new DeviceDataSimple();
		info.detect(getContext(), true);
		request.DeviceGuid = application.settings.deviceId;
		request.DeviceType = info.DeviceType;
		request.Os = 1;
		request.OsVersion = info.OsVersion;
		request.DeviceNotificationKey = application.settings.pushNotificationsToken;
		request.Manufacturer = Build.MANUFACTURER;
		// Placeholder key when no push token is available
		if(request.DeviceNotificationKey == null) {
			request.DeviceNotificationKey = "virtual";
		}
		return request;
	}

	private boolean isValidEmail(String email) {
	    boolean res = email != null && email.matches("[A-Z0-9a-z\\._%+-]+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,}");
		if(!res) application.msgBox(localized(R.string.InvalidEmail));
		return res;
	}
	/**
	 * Word characters joined by single - + . or ', then @ and a word-character domain. For
	 * example, john.smith@corp passes. This check shows no message; isValidUserName reports for
	 * it.
	 */
	private boolean isValidUpn(String upn) {
	    return upn != null && upn.matches("^\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*([-.]\\w+)*$");
	}
	/**
	 * Accepts a domain user name or a UPN, and then requires a non-blank password. Each of the two
	 * failures shows a different message.
	 */
	private boolean isValidUserName() {
		if(StringUtils.isValidDomainUserName(userName) || isValidUpn(userName)){
			if(password == null || password.trim().length() <= 0){
				application.msgBox(localized(R.string.InvalidUserNamePassword));
				return false;
			} 
			return true;
		}
		application.msgBox(localized(R.string.InvalidUserNameFormat));
		return false;
	}
	/**
	 * When validation is required, a null on either side counts as a mismatch. Otherwise the
	 * comparison ignores case. A mismatch shows a message as a side effect.
	 */
	public boolean mailsMatch() {
		boolean match = !validateRequired;
		if(!match) {
			if(fieldValue != null && fieldValueValidate != null) {
				match = fieldValue.equalsIgnoreCase(fieldValueValidate);
			}
		}		
		if(!match) {
			application.msgBox(localized(R.string.EmailNotMatches));
		}
		return match;
	}
	
	/**
	 * A blank code only prompts and refreshes, with no network call. The code is stored in
	 * fieldValue because doActivate reads it from there. The timer is stopped before the request
	 * so that it cannot cancel activation midway.
	 */
	private void activate(String code, boolean askGps) {
		failure = false;
		if(code == null || code.trim().length() <= 0) {
			application.msgBox(localized(R.string.PromptActivationCode));
			refresh();
			return;
		}
		
		startWorking(localized(R.string.Activation));
		fieldValue = code;
		stopActivationTimer();
		if(enrollmentResponse.ReportLocation){
			// With askGps true and GPS off, the user is asked first and doActivate is deferred to
			// that answer.
			if(askGps && !DeviceLocationDetector.isGpsEnabled(application.getContext())){
				tryEnableGps();
				return;
			}
		}		
		
		doActivate();
	}
	
	private void tryEnableGps() {
		application.msgBoxAskYesNo(localized(R.string.AskEnableGps), new MsgBoxResonseHandler(){
			// Settings are saved for either button. Button 1 opens the GPS settings and ends the
			// busy state without activating; any other button continues without GPS.
			@Override public void msgButtonClick(int button) {
				application.saveSettings();
				if(button == 1){
					DeviceLocationDetector.promptChangeGpsSettings(AgentApplicationContext.getInstance().getApplicationActivity());
					stopWorking();
				} 
				else {
					doActivate();
				}
			}		
		});
	}

	/**
	 * Location is detected only when enrollment asked for it, and otherwise an empty
	 * DeviceLocation is sent. The device snapshot is written to the local Db only when it differs
	 * from the last stored record.
	 */
	protected void doActivate() {
		application.createCommandExecutor().start(new TaskCommandExecutor.Job(){
			DeviceLocation location = null;
			@Override
			public boolean execute() {
				if(enrollmentResponse.ReportLocation){
					location = new DeviceLocationDetector(getContext()).detectLocation(application.settings.MaxLocationDetectInterval);
				} else {
					location = new DeviceLocation();
				}
				
				try{
					ApiTokenRequest request = new ApiTokenRequest();
					DeviceData data = new DeviceData();
					data.detect(getContext());
					data.Location = location;
					DeviceData last = Db.loadLastRecord(getContext());
					if(last == null || !last.isSameAsData(data)) {
						Db.saveData(getContext(), data);
					}
					request.ActivationCode = fieldValue;
					request.DeviceGuid = application.settings.deviceId;
					request.DeviceData = data;
					request.OrgId = application.settings.orgId;
					
					AgentConnection connection = application.createConnection();
					apiTokenResponse = connection.getApiToken(request);
					operationError = connection.getLastError();
					if(operationError != null) {
						if (fakeActivating){
							operationError.internalErrorCode = AgentConnection.PNErrorActivationCodeInvalid;						
						}
						// Returns false for error codes of 500 or more. completed handles the
						// error in both cases.
						return operationError.errorCode < 500;
					}

				} catch(Exception e){
					String msg = String.format(localized(R.string.InternalFailure), e.getMessage());
					operationError = new OperationError(msg, 0, -7);
					Logger.err(Logger.ERROR_INTERNAL_REGISTRATION, this, String.format(Logger.ERROR_INTERNAL_REGISTRATION_MSG, operationError.errorStr), e);
				}
				return true;
			}
			@Override public void completed() {
				stopWorking();
				if(operationError != null){
					stopWorking();
					// An empty or invalid code keeps the activation screen and sets failure, so
					// updateState shows the error text under the code field. Any other error shows
					// a message, invalidates and falls back to registration.
					switch(operationError.internalErrorCode){
					case AgentConnection.PNErrorActivationCodeEmpty:
					case AgentConnection.PNErrorActivationCodeInvalid:
						failure = true;
						// activate() stopped the expiry timer; the code still runs out.
						startActivationTimer();
						refresh();
						return;
					default:
						application.msgBox(operationError.userMessage(getContext()));
						application.invalidate(operationError.translateMessage(getContext()));
						cancelAction(false);
						return;
					}
				}
				
				// Builds the registration result from the token response and hands it to
				// application.activated.
				ApplicationRegistrationInfo apiTokenResult = new ApplicationRegistrationInfo();
				apiTokenResult.apiKey = apiTokenResponse.ApiToken;
				apiTokenResult.organization = apiTokenResponse.CompanyName;
				apiTokenResult.validTill = apiTokenResponse.getValidTillDate();
				apiTokenResult.registrationDate = new Date();
				// Server intervals are in minutes and are converted to milliseconds; for example,
				// 15 becomes 15*60*1000 = 900000.
				apiTokenResult.updateInterval = apiTokenResponse.UpdateInterval * 60 * 1000;
				apiTokenResult.reportInterval = apiTokenResponse.ReportInterval * 60 * 1000;
				application.settings.certificate = apiTokenResponse.getCertificateBytes();
				application.settings.isCertificateInstalled  = true;
				apiTokenResult.organizationData = apiTokenResponse.OrganizationData;
				apiTokenResult.reportLocation = apiTokenResponse.ReportLocation;
				// fieldValue and activating are cleared before activated, so the next updateState
				// shows the registration branch.
				fieldValue = "";
				activating = false;
				application.activated(apiTokenResult);				
			}
		});
	}

	private void stopActivationTimer() {
		// Null until the first start, so a stop before any start does nothing. Only the most
		// recently posted runnable is removed.
		if(timerHandler != null){
			timerHandler.removeCallbacks(timerRunnable);
		}
	}

	/**
	 * Method 1 always waits 70000 ms. Every other method waits the time left until the code
	 * expires; for example, an expiry 300000 ms away gives a 300000 ms delay. When the delay ends,
	 * cancelAction(false) runs.
	 */
	private void startActivationTimer() {
		Date now = new Date();
		long maxTime = 0;
		switch(enrollmentResponse.RatificationMethod) {
		case 1:
			maxTime = 70000; //70 sec
			break;
		default:
			maxTime = enrollmentResponse.getActivationCodeExpiration().getTime() - now.getTime();
			break;
		}
		// A fresh Handler and Runnable replace the previous pair on each start, which is why
		// stopActivationTimer always removes the latest one.
		timerHandler = new Handler();
		timerRunnable = new Runnable() {
			public void run() {     
				Logger.dbg(this, "activation expired");
				cancelAction(false);
			}
		};
		timerHandler.postDelayed(timerRunnable, maxTime);
	}
	
//-------ATTRIBUTES-------
	private boolean isRegistering()
	{
		// Unregistered and not in the middle of activation, which is the state where performAction
		// starts enrollment.
		return !application.settings.appRegistered() && !isActivating();
	}
	
//----ACCESSORS---
	public String getFieldValue() {
		return fieldValue;
	}
	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;
	}
	public void setFieldValueValidate(String fieldValueValidate) {
		this.fieldValueValidate = fieldValueValidate;
	}
	public String getHeader() {
		return header;
	}
	public String getFieldDescription() {
		return fieldDescription;
	}
	public String getFieldValuePlaceholder() {
		return fieldValuePlaceholder;
	}
	public String getActionText() {
		return actionText;
	}
	public String getCancelText() {
		return cancelText;
	}
	/**
	 * Loads the drawable on first access after updateState changes logoImageId and caches it. An
	 * id of 0 returns null.
	 */
	public Drawable getLogoImage() {
		if(logoImage == null && logoImageId != 0){
			logoImage = application.getContext().getResources().getDrawable(logoImageId);
		}
		return logoImage;
	}
	public boolean isEditable() {
		return editable;
	}
	public boolean isValidateRequired() {
		return validateRequired;
	}
	public String getFieldValueValidate() {
		return fieldValueValidate;
	}
	public String getFieldValueValidatePlaceholder() {
		return fieldValueValidatePlaceholder;
	}
	public boolean isFailure() {
		return failure;
	}
	public int getStage() {
		return stage;
	}
	/**
	 * Returns a string resource id rather than text, and the caller resolves it.
	 * getUserNamePlaceholder does the same.
	 */
	public int getPasswordPlaceholder() {
		return R.string.PlaceholderPassword;
	}
	public int getUserNamePlaceholder() {
		return R.string.PlaceholderUserName;
	}
}

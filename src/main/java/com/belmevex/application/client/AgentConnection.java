/*
 * Sends named commands to the server as HTTPS requests and reports failures through lastError
 * instead of exceptions. Each public command calls the two-argument runCommand, which clears
 * lastError, builds host/command, runs a WebMethod under a ClientSSLContext chosen by a resource
 * flag and maps fault responses and exceptions to an OperationError; the typed overload then
 * parses the JSON body into the response class. checkLastError logs whatever was recorded. Because
 * each command overwrites lastError, operationFailed and getLastError describe only the latest
 * call.
 */
package com.belmevex.application.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belmevex.application.Logger;
import com.belmevex.application.OperationError;
import com.belmevex.device.networking.protocol.ApiTokenRequest;
import com.belmevex.device.networking.protocol.ApiTokenResponse;
import com.belmevex.device.networking.protocol.BaseRequest;
import com.belmevex.device.networking.protocol.CancelFederatedEnrollmentRequest;
import com.belmevex.device.networking.protocol.ConfirmationRequestResponse;
import com.belmevex.device.networking.protocol.EnrollmentRequest;
import com.belmevex.device.networking.protocol.EnrollmentResponse;
import com.belmevex.device.networking.protocol.FederatedEnrollmentRequest;
import com.belmevex.device.networking.protocol.FederatedEnrollmentResponse;
import com.belmevex.device.networking.protocol.OtpObtainingResponse;
import com.belmevex.device.networking.protocol.PostAppLogRequest;
import com.belmevex.device.networking.protocol.PostDeviceDataRequest;
import com.belmevex.device.networking.protocol.PostDeviceDataResponse;
import com.belmevex.device.networking.protocol.RecreateCertificateResponse;
import com.belmevex.device.networking.protocol.ServerFault;
import com.prinolin.belmevex.R;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public class AgentConnection {

    public static final int PNErrorActivationExpired = 15001;
    public static final int PNErrorActivationCodeEmpty = 15002;
    public static final int PNErrorActivationCodeInvalid = 15003;
    public static final int PNErrorDeviceAlreadyExists = 15004;
    public static final int PNErrorAccountDisabled = 15005;
    public static final int PNErrorCredentialsMissing = 15006;
    public static final int PNErrorInvalidCretentials = 15007;
    public static final int PNErrorDeviceNotFound = 15008;
    public static final int PNErrorInvalidDeviceData = 15009;
    public static final int PNErrorOrganizationNotFound = 15010;
    public static final int PNErrorDomainNotFound = 15011;
    public static final int PNErrorRestUnknownError = 15012;
    public static final int PNErrorRestIdentityFailed = 15013;
    public static final int PNErrorDeviceIdOrgNotFound = 15014;
    public static final int PNErrorSilentDevice = 15016;
    public static final int PNErrorLogsProcessing = 15017;
    public static final int PNErrorDataSubmissionNotAllowd = 15018;
    public static final int PNErrorEnrollViolation = 15019;
    public static final int PNErrorActivationLimit = 15165;
    public static final int PNErrorOsIsNotAllowedForGuestDeviceErrorCode = 15040;
    public static final int PNErrorEnrollActiveDirectory = 15073;
    public static final int PNErrorOrgNotFoundByDomain = 15074;
    public static final int PNErrorInvalidAdLoginFormat = 15075;
    public static final int PNErrorInvalidEmailFormat = 15076;

    /**
     * Prefix of every request URL; makeUrl joins it to the command name with one slash, so a
     * trailing slash on host gives a double slash.
     */
    public String host;
    public String userName;
    public String password;
    /**
     * A value of 0 for either timeout is replaced by 60000 when the WebMethod is built.
     */
    public int connectTimeout;
    public int commandTimeout;

    /**
     * Outcome of the latest command: null after success, set by runCommand or readFault on
     * failure.
     */
    private OperationError lastError;
    private Context context;

    public AgentConnection(Context cxt) {
	context = cxt;
    }

    /**
     * Reflects only the most recent command, since every runCommand clears lastError first.
     */
    public boolean operationFailed() {
	return lastError != null;
    }

    public EnrollmentResponse enroll(EnrollmentRequest enrollmentRequest) {

	// Null on any failure, whether transport, HTTP fault or unparseable body; lastError then says
	// which.
	EnrollmentResponse ret = runCommand(enrollmentRequest, "Enrollment",
		EnrollmentResponse.class);
	checkLastError(
		Logger.ERROR_NETWORK_ENROLLMENT,
		Logger.ERROR_NETWORK_ENROLLMENT_MSG);

	return ret;
    }

    public FederatedEnrollmentResponse enrollFederated(
	    FederatedEnrollmentRequest enrollmentRequest) {

	FederatedEnrollmentResponse ret = runCommand(enrollmentRequest,
		"FederatedEnrollment", FederatedEnrollmentResponse.class);

	checkLastError(
		Logger.ERROR_NETWORK_ENROLLMENT,
		Logger.ERROR_NETWORK_ENROLLMENT_MSG);

	return ret;
    }

    /**
     * Uses the untyped runCommand because only success matters; true when no error was recorded.
     */
    public boolean cancelFederatedEnrollment(
	    CancelFederatedEnrollmentRequest enrollmentRequest) {

	runCommand(enrollmentRequest, "CancelFederatedEnrollment");

	checkLastError(
		Logger.ERROR_CANCEL_FEDERATED_ENROLLMENT_FAILED,
		Logger.ERROR_CANCEL_FEDERATED_ENROLLMENT_FAILED_MSG);

	return lastError == null;
    }

    public ApiTokenResponse getApiToken(ApiTokenRequest atr) {
	ApiTokenResponse ret = runCommand(atr, "GetApiToken",
		ApiTokenResponse.class);

	checkLastError(
		Logger.ERROR_NETWORK_GETAPITOKEN,
		Logger.ERROR_NETWORK_GETAPITOKEN_MSG);

	return ret;
    }

    public boolean unregister() {
	// Passes a null request object, as obtainOtpToken and recreateCertificate also do.
	runCommand(null, "Unregister");

	checkLastError(
		Logger.ERROR_NETWORK_UNREGISTER,
		Logger.ERROR_NETWORK_UNREGISTER_MSG);

	return lastError == null;
    }

    public PostDeviceDataResponse postDeviceData(
	    PostDeviceDataRequest postDeviceDataRequest) {
	PostDeviceDataResponse ret = runCommand(postDeviceDataRequest,
		"PostDeviceData", PostDeviceDataResponse.class);

	checkLastError(
		Logger.ERROR_NETWORK_POSTDEVICEDATA,
		Logger.ERROR_NETWORK_POSTDEVICEDATA_MSG);

	return ret;
    }

    public boolean postAppLog(PostAppLogRequest postAppLogRequest) {

	runCommand(postAppLogRequest, "PostAppLog");

	checkLastError(
		Logger.ERROR_NETWORK_POSTAPPLOG,
		Logger.ERROR_NETWORK_POSTAPPLOG_MSG);

	return lastError == null;
    }

    public OtpObtainingResponse obtainOtpToken() {
	OtpObtainingResponse otpObtainingResponse = runCommand(null,
		"ObtainOtpToken", OtpObtainingResponse.class);

	checkLastError(
		Logger.ERROR_OBTAINOTP_TOKEN,
		Logger.ERROR_OBTAINOTP_TOKEN_MSG);

	return otpObtainingResponse;
    }

    public RecreateCertificateResponse recreateCertificate() {

	RecreateCertificateResponse recreateCertificateResponse = runCommand(
		null, "RecreateCertificate",
		RecreateCertificateResponse.class);

	checkLastError(
		Logger.ERROR_NETWORK_RECREATECERTIFICATE,
		Logger.ERROR_NETWORK_RECREATECERTIFICATE_MSG);

	return recreateCertificateResponse;
    }

    public boolean pushToAccessConfirmation(
	    ConfirmationRequestResponse requestResponse) {
	runCommand(requestResponse, "PushToAccessConfirmation");

	checkLastError(
		Logger.ERROR_CONFIRMANTION_RESPONSE_SENDING,
		Logger.ERROR_CONFIRMANTION_RESPONSE_SENDING_MSG);

	return lastError == null;
    }

    /**
     * Uses message as a format taking errorCode, internalErrorCode and errorStr in that order.
     * Internal codes -8 and -2 go to the plain message log; everything else, including -1 and
     * server codes, goes to the error log under messageId, so a fault with internal code 15012 is
     * logged as an error.
     */
    private void checkLastError(int messageId, String message) {

	if (lastError != null) {
	    Logger.msg(this, "Checking last error: " + lastError);
	    // network and SSL failures (-8) and timeouts (-2) are only logged as messages
	    if (lastError.internalErrorCode != -8
		    && lastError.internalErrorCode != -2) {
		Logger.err(
			messageId,
			this,
			String.format(message, lastError.errorCode,
				lastError.internalErrorCode, lastError.errorStr));
	    } else {
		Logger.msg(
			this,
			String.format(message, lastError.errorCode,
				lastError.internalErrorCode, lastError.errorStr));
	    }
	}
    }

    /**
     * Parses the body only when the request succeeded; a parse failure becomes an error with
     * internal code -1, the HTTP status and the raw body text, and null is returned. T is bounded
     * by BaseRequest, so every response class extends it.
     */
    private <T extends BaseRequest> T runCommand(BaseRequest request,
	    String command, Class<T> clazz) {
	WebMethod webMethod = runCommand(request, command);
	T ret = null;
	if (lastError == null) {
	    try {
		ret = BaseRequest
			.fromJson(webMethod.getWebResponse(), clazz);
	    } catch (Exception e) {
		lastError = new OperationError(String.format(
			"Response content:\r\n%s\r\n",
			webMethod.getWebResponse()), e, webMethod.getWebResult(),
			-1);
	    }
	}
	return ret;
    }

    public CertificateVerificationInfo getCertificateaVerificationInfo() {
	// Expected server subject and issuer come from string resources, not from the request.
	return new CertificateVerificationInfo(context.getResources()
		.getString(R.string.ServerCertificateSubject), context
		.getResources().getString(R.string.ServerCertificateIssuer));
    }

    private WebMethod runCommand(BaseRequest request, String command) {
	Logger.dbg(this, "executing method " + command);
	// Cleared here so a failure from the previous command never carries into this one.
	lastError = null;

	WebMethod ret = null;
	URL url = makeUrl(command);
	Logger.dbg(this, "http request " + url.toString());

	ret = new WebMethod(
		url,
		request,
		userName,
		password,
		connectTimeout == 0 ? 60000
			: connectTimeout,
		commandTimeout == 0 ? 60000
			: commandTimeout);
	ClientSSLContext sslClientContext = null;
	// Resource value "1" selects the subject-checking trust manager; anything else uses platform
	// trust plus the default hostname verifier.
	if (context
		.getResources()
		.getString(R.string.ValidateServerCertificate)
		.equals("1")) {
	    sslClientContext = new ClientSSLContext(null, null,
		    getCertificateaVerificationInfo());
	} else {
	    sslClientContext = new ClientSSLContext(null, null, true);
	}
	try {
	    // init is inside the try, so a TLS setup failure is recorded in lastError rather than
	    // thrown.
	    sslClientContext.init();
	    ret.setClientSSLContext(sslClientContext);
	    ret.execute();

	    // Any status other than 200, including other 2xx codes, is treated as a fault and parsed
	    // by readFault.
	    if (ret.getWebResult() != 200) {
		readFault(ret);
	    }
	} catch (SocketTimeoutException ex) {
	    // Timeouts and, below, refused connections both get internal code -2, which checkLastError
	    // logs only as a message.
	    lastError = new OperationError(String.format(
		    "Exception running reqest %s:\r\n", url.toString()), ex,
		    ret.getWebResult(), -2);
	} catch (ConnectException ex) {
	    lastError = new OperationError(String.format(
		    "Exception running reqest %s:\r\n", url.toString()), ex,
		    ret.getWebResult(), -2);
	} catch (SSLHandshakeException ex) {
	    // SSLHandshakeException is a subclass of SSLException, so its catch must come first for
	    // the 403 rule below to apply.
	    lastError = new OperationError(String.format(
		    "Exception running reqest %s:\r\n", url.toString()), ex,
		    ret.getWebResult(),
		    -8);
	    // Exact class match: when the subject-checking trust manager rejected the server,
	    // errorCode is forced to 403 although no HTTP status was received.
	    if (ex.getCause() != null
		    && ex.getCause().getClass()
			    .equals(InvalidServerCertificateException.class)) {
		lastError.errorCode = 403;
	    }
	} catch (SSLException ex) {
	    lastError = new OperationError(String.format(
		    "Exception running reqest %s:\r\n", url.toString()), ex,
		    ret.getWebResult(),
		    -8);

	} catch (UnknownHostException ex) {
	    // An unresolvable host is grouped with TLS failures under -8.
	    lastError = new OperationError(String.format(
		    "Exception running reqest %s:\r\n", url.toString()), ex,
		    ret.getWebResult(),
		    -8);
	} catch (Exception ex) {
	    // Any other exception gets -1 and is logged as an error by checkLastError.
	    lastError = new OperationError(String.format(
		    "Exception running reqest %s:\r\n", url.toString()), ex,
		    ret.getWebResult(), -1);
	}
	// The WebMethod is returned even after failure; callers check lastError before reading its
	// response.
	return ret;
    }

    /**
     * Returns null when host plus command does not form a valid URL.
     */
    private URL makeUrl(String command) {
	URL ret = null;

	try {
	    ret = new URL(String.format("%s/%s", host, command));
	} catch (MalformedURLException ex) {
	}

	return ret;
    }

    /**
     * Turns a non-200 body into lastError: a parsed ServerFault supplies the message and internal
     * code alongside the HTTP status; a body that does not parse, or lacks InternalErrorCode so
     * intValue fails, yields -1 with the raw body.
     */
    private void readFault(WebMethod webMethod) throws Exception {

	try {
	    ServerFault serverFault = BaseRequest.fromJson(
		    webMethod.getWebResponse(), ServerFault.class);
	    lastError = new OperationError(serverFault.InternalError,
		    webMethod.getWebResult(),
		    serverFault.InternalErrorCode.intValue());
	} catch (Exception ex) {
	    lastError = new OperationError(String.format(
		    "Fault response content:\r\n%s\r\n",
		    webMethod.getWebResponse()), ex, webMethod.getWebResult(),
		    -1);
	}
    }

    public OperationError getLastError() {
	return lastError;
    }

    /**
     * Overwritten by the next command, since runCommand clears lastError first.
     */
    public void setLastError(OperationError lastError) {
	this.lastError = lastError;
    }

    /**
     * True only when an active network exists and reports connected; reachability of host is not
     * checked.
     */
    public static boolean checkInternetPresent(Context ctx) {
	// test for connection
	ConnectivityManager cm = (ConnectivityManager) ctx
		.getSystemService(Context.CONNECTIVITY_SERVICE);

	NetworkInfo cma = cm.getActiveNetworkInfo();

	if (cma == null || !cma.isConnected()) {
	    return false;
	}

	return true;
    }
}

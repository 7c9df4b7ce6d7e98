/*
 * Enrollment payload with credential, device and OS fields plus optional federated fields;
 * EnrollmentMode holds one of the mode codes declared below.
 */
package com.belmevex.device.networking.protocol;

public class EnrollmentRequest extends BaseRequest {
	public String UserName;
	public String DeviceType;
	public String DeviceGuid;
	public int EnrollmentMode;
	public String Password;
	public String Manufacturer;
	public Integer Os;
	public String OsVersion;

	public String Email;

	public String FederatedToken;
	public String FederatedRequestId;
	public String DeviceNotificationKey;


	/**
	 * Mode codes are not contiguous: federated is 8, not 2.
	 */
	public static final int EnrollmentModeEmail = 0;
	public static final int EnrollmentModeActiveDirectory = 1;
	public static final int EnrollmentModeFederated = 8;

}

/*
 * Serializable request body carrying an activation code, device and organization identifiers, and
 * one device data object.
 */
package com.belmevex.device.networking.protocol;

public class ApiTokenRequest extends BaseRequest {
	public String ActivationCode;
	public String DeviceGuid;
	public String OrgId;
	public com.belmevex.device.DeviceData DeviceData;
}

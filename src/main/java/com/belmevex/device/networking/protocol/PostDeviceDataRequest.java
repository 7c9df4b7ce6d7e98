/*
 * Request body batching a list of device data records with the device notification key.
 */
package com.belmevex.device.networking.protocol;

public class PostDeviceDataRequest extends BaseRequest {
	public PostDeviceDataRequest() {
		super();
	}
	public java.util.List<com.belmevex.device.DeviceData> Data;
	public String DeviceNotificationKey;
}

/*
 * Response payload carrying a single organization data object.
 */
package com.belmevex.device.networking.protocol;

public class PostDeviceDataResponse extends BaseRequest {
	public com.belmevex.application.common.OrganizationData OrganizationData;
}

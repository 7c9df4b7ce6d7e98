/*
 * Request payload naming a single federated request identifier.
 */
package com.belmevex.device.networking.protocol;

public class CancelFederatedEnrollmentRequest extends BaseRequest {

    public String FederatedRequestId;
}

/*
 * Payload describing a device for federated enrollment; IdentityProvider holds one of the provider
 * codes below.
 */
package com.belmevex.device.networking.protocol;

public class FederatedEnrollmentRequest extends BaseRequest {
    public String DeviceId;
    public String Os;

    public String OsVersion;
    public String DeviceNotificationKey;
    public int IdentityProvider;

    /**
     * Same numbers, 0 to 3, as the FederatedIdentityProvider constants.
     */
    public static final  int clearProvider = 0;
    public static final  int microsoftProvider = 1;
    public static final  int googleProvider = 2;
    public static final  int oktaProvider = 3;


}

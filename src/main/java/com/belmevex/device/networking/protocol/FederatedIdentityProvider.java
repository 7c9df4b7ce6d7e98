/*
 * Identity providers with codes 0 to 3; the constructor receives each code but keeps no field, so
 * only ordinal() exposes a number, which here equals the code.
 */
package com.belmevex.device.networking.protocol;

public enum FederatedIdentityProvider {
    FEDERATED_IDENTITY_PROVIDER_CLEAR(0),
    FEDERATED_IDENTITY_PROVIDER_MICROSOFT(1),
    FEDERATED_IDENTITY_PROVIDER_GOOGLE(2),
    FEDERATED_IDENTITY_PROVIDER_OKTA(3);

    private FederatedIdentityProvider(int range) {
    }
}

/*
 * Delivers a push device token together with the name of its provider.
 */
package com.belmevex.application.interfaces;

public interface PushNotificationsResponseHandler {
    void deviceTokenReceived(String deviceToken, String tokenProvider);
}

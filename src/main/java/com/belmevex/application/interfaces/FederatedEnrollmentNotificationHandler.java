/*
 * Single callback that receives a text message during federated enrollment.
 */
package com.belmevex.application.interfaces;

public interface FederatedEnrollmentNotificationHandler {
	void onNotificationReceived(String message);
}

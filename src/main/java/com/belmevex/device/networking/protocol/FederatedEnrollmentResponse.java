/*
 * Response to a federated enrollment with a URL, request id, token, notification settings and an
 * expiry stored as a serialized TimeSpan.
 */
package com.belmevex.device.networking.protocol;

import com.belmevex.application.common.TimeSpan;

public class FederatedEnrollmentResponse extends BaseRequest {
    public String Url;
    public String RequestId;
    public String Token;
    public String Expiration; // Serialized TimeSpan
    public String NotificationsEndpoint;
    public String Subscription;

    /**
     * The int cast binds to totalSeconds before the multiplication, so milliseconds are computed
     * in int arithmetic; e.g. 90 seconds gives 90000.
     */
    public int getExpirationTime(){
        TimeSpan timeSpan = TimeSpan.fromJson(Expiration);
        return (int)timeSpan.totalSeconds * 1000;
    }










}

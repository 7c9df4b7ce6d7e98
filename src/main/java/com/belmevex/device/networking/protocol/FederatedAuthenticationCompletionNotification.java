/*
 * Notification payload reporting a federated sign-in outcome through Status, together with request
 * id, validation token, header and email.
 */
package com.belmevex.device.networking.protocol;

public class FederatedAuthenticationCompletionNotification extends BaseRequest {

    /**
     * Codes stored in Status.
     */
    public static final int Failed = 0;
    public static final int Succeeded = 1;
    public static final int LoginCanceled = 2;
    public static final int EnrollmentCanceled = 3;
    public String Email;

    public int Status;
    public String NotificationHeader;
    public String RequestId;
    public String ValidationToken;



}

/*
 * Plain data row pairing a detail type code with its string value; unlike the other payloads it
 * does not extend BaseRequest.
 */
package com.belmevex.device.networking.protocol;

public class ConfirmationRequestDataDetail {
    public static final int ConfirmationRequestDataDetailTypeNone = 0;
    public static final int ConfirmationRequestDataDetailTypeUser = 1;
    public static final int ConfirmationRequestDataDetailTypeLocation = 2;
    public static final int ConfirmationRequestDataDetailTypeDateTime = 3;

    public int DetailType;
    public String Value;
}

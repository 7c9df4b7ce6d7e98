/*
 * Reply payload carrying one action code and a token string.
 */
package com.belmevex.device.networking.protocol;

public class ConfirmationRequestResponse extends BaseRequest {
    public int Action;
    public String Token;
}

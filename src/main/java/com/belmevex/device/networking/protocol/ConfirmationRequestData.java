/*
 * Payload for a confirmation prompt: notification header and message, a token, the permitted
 * action codes and typed detail rows, with the creation time kept as a JSON date string.
 */
package com.belmevex.device.networking.protocol;

import android.text.TextUtils;

import java.util.Date;
import java.util.List;

public class ConfirmationRequestData extends BaseRequest {
    /**
     * Action codes expected in the Actions list; they start at 1, so 0 matches none of them.
     */
    public static final int ConfirmationActionAllow = 1;
    public static final int ConfirmationActionDeny = 2;
    public static final int ConfirmationActionYes = 3;
    public static final int ConfirmationActionOk = 4;
    public static final int ConfirmationActionCancel = 5;

    public String CreatedAt;
    public int ExpirationInterval;
    public List<Integer> Actions;
    public String NotificationHeader;
    public String NotificationMessage;
    public String Token;
    public List<ConfirmationRequestDataDetail> DataDetails;

    /**
     * Returns null rather than parsing when CreatedAt is null or empty, since TextUtils.isEmpty
     * covers both cases.
     */
    public Date getCreatedAt() {
        return TextUtils.isEmpty(CreatedAt) ? null : jsonDateToDate(CreatedAt);
    }

}

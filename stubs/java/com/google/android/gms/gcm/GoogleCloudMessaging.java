/*
 * Stand-in for Google Cloud Messaging (not the real library, which the registry does not serve):
 * registration returns a token for this app and sender without a network. Push messages are not
 * received here: runs and tests send them as the push service would, as a broadcast with action
 * "com.google.android.c2dm.intent.RECEIVE" and the message extras to GcmBroadcastReceiver.
 * See README, "Stand-ins".
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * The token is the same for the same app and sender: the sender id, ':' and a digest of both.
     * Without a sender id the service is not available, as the app's receiver expects.
     */
    public String register(String senderId) throws IOException {
        if (senderId == null || senderId.trim().length() == 0) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((context.getPackageName() + "/" + senderId).getBytes("UTF-8"));
            return senderId + ":" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SERVICE_NOT_AVAILABLE", e);
        }
    }
}

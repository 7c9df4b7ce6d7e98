/*
 * Checks push confirmation requests. The server builds a payload for the device; pushing it under
 * confirm opens a confirmation screen and a notification. The chosen action is sent back together
 * with the request's token. The payload is URL-safe base64 of JSON with a Token field, which the
 * test decodes to look up the answer the server recorded. A malformed payload shows a failure and
 * leaves the organizer current; an unanswered request closes once its lifetime in seconds ends.
 */
package com.belmevex.jobs;

import android.app.NotificationManager;
import android.widget.TextView;

import com.belmevex.AgentTestBase;
import com.belmevex.application.AgentApplicationContext;
import com.belmevex.application.tasks.OrganizerTask;
import com.belmevex.application.tasks.PushConfirmationTask;
import com.google.gson.JsonParser;
import com.prinolin.belmevex.R;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: push confirmation. */
public class PushConfirmationTest extends AgentTestBase {

    @Test
    public void requestIsShownAndTheAnswerSentWithPushToAccessConfirmation() {
        launchRegistered();
        String payload = server.requestConfirmation(app().settings.deviceId, "Sign-in to Mail", "Is this you?", 60);
        confirm(payload);

        assertTrue(app().getLastTask() instanceof PushConfirmationTask);
        assertEquals("Sign-in to Mail", text(R.id.textViewHeader));
        assertEquals("Is this you?", text(R.id.textViewDesccription));
        assertTrue(screenText().contains("jane\n")); // the request's user detail
        assertEquals(context.getString(R.string.PushActionAllow), text(R.id.buttonAction1));
        assertEquals(context.getString(R.string.PushActionDeny), text(R.id.buttonAction2));
        assertNotNull(notification());

        // Deny is the second action, and the server records answer 2 for it.
        click(R.id.buttonAction2);
        waitFor(() -> app().getLastTask() instanceof OrganizerTask);
        // The payload is decoded as URL-safe base64 to UTF-8 JSON. Its Token field keys the
        // server's stored answer.
        String token = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8))
                .getAsJsonObject().get("Token").getAsString();
        assertEquals(Integer.valueOf(2), server.confirmationAnswer(token));
        assertNull(notification());
    }

    @Test
    public void malformedPayloadFailsAndAnUnansweredRequestClosesOnExpiry() {
        launchRegistered();
        // The string is not valid base64 JSON, so handling fails with PushRequestFailed and the
        // organizer stays current.
        confirm("{not base64 json");
        assertEquals(context.getString(R.string.PushRequestFailed), dialogMessage());
        assertTrue(app().getLastTask() instanceof OrganizerTask);

        confirm(server.requestConfirmation(app().settings.deviceId, "Sign-in to Mail", "Is this you?", 30));
        assertTrue(app().getLastTask() instanceof PushConfirmationTask);
        // With a 30 s lifetime, 29 s of idling keeps the screen. Another 1.1 s passes 30 s, so the
        // screen returns to the organizer and the notification goes away.
        idle(29000);
        assertTrue(app().getLastTask() instanceof PushConfirmationTask);
        idle(1100);
        assertTrue(app().getLastTask() instanceof OrganizerTask);
        assertNull(notification());
    }

    private void confirm(String payload) {
        push("confirm", payload);
    }

    /** A text on the top screen (the screens beneath and the action bar reuse some ids). */
    private String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    private android.app.Notification notification() {
        // The confirmation uses its own notification id, separate from the information
        // notification.
        return shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(AgentApplicationContext.PushConfirmationNotificationId);
    }
}

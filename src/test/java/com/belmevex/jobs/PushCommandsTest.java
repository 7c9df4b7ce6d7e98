/*
 * Sends push messages through the push helper and checks how the app reacts in each state.
 * Messages show as a dialog in the foreground and are suppressed when marked silent. While the
 * activity is stopped, a message becomes a notification whose intent reopens it. Block, unblock
 * and wipe go through the device policy manager once the admin is active. A new registration_id is
 * stored and then reported by job 3. An expiring message offers re-enrollment, and a deleted
 * message unregisters.
 */
package com.belmevex.jobs;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;

import com.belmevex.AgentTestBase;
import com.belmevex.application.AgentApplication;
import com.belmevex.application.AndroidDeviceAdmin;
import com.belmevex.application.tasks.StartTask;
import com.prinolin.belmevex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: push commands (push "update" is run to its report in CollectionTest, Wi-Fi on block in WifiProfilesTest). */
public class PushCommandsTest extends AgentTestBase {

    @Test
    public void messageShownInForegroundNotifiedInBackgroundAndShownOnReturn() {
        launchRegistered();
        push("message", "Meeting at noon");
        assertEquals("Meeting at noon", dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // With silent set to 1, neither a dialog nor the information notification appears.
        push("message", "Not for the eyes", "silent", "1");
        assertNull(dialogMessage());
        assertNull(shadowOf(notifications).getNotification(AgentApplication.IdNotificationInformation));

        // After pause and stop the activity is in the background, so the message becomes a
        // notification carrying it in EXTRA_TEXT.
        controller.pause().stop();
        push("message", "Office closed");
        Notification shown = shadowOf(notifications).getNotification(AgentApplication.IdNotificationInformation);
        assertEquals("Office closed", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(dialogMessage());

        controller.restart();
        // Delivering the notification's saved intent to the restarted activity shows the message
        // and removes the notification.
        controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        controller.resume();
        idle(100);
        assertEquals("Office closed", dialogMessage());
        assertNull(shadowOf(notifications).getNotification(AgentApplication.IdNotificationInformation));

        // Tapped with the screen closed, the notification opens a new one; turning it shows nothing again.
        answer(DialogInterface.BUTTON_POSITIVE);
        // With the activity destroyed, launch starts a new one from the notification intent. Once
        // the message is answered, recreating the activity must not show it again.
        controller.pause().stop().destroy();
        push("message", "Office moved");
        launch(shadowOf(shadowOf(notifications).getNotification(AgentApplication.IdNotificationInformation).contentIntent).getSavedIntent());
        assertEquals("Office moved", dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        controller.recreate();
        idle(100);
        assertNull(dialogMessage());
    }

    @Test
    public void blockUnblockAndWipeActThroughTheDeviceAdminAndANewTokenIsReported() throws Exception {
        launchRegistered();
        ShadowDevicePolicyManager admin = shadowOf(context.getSystemService(DevicePolicyManager.class));
        // The app's admin receiver is made active, as locking and wiping go through the device
        // policy manager.
        admin.setActiveAdmin(AndroidDeviceAdmin.mDeviceAdminReceiver);
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);

        push("block", "1");
        assertTrue(keyguard.isDeviceLocked());
        assertTrue(app().settings.registrationInfo.organizationData.DeviceServerUpdates.Blocked);

        shadowOf(keyguard).setIsDeviceLocked(false); // the user unlocks
        push("block", "0");
        // Block 0 clears the Blocked flag, and the device is locked again afterwards.
        assertTrue(keyguard.isDeviceLocked());
        assertFalse(app().settings.registrationInfo.organizationData.DeviceServerUpdates.Blocked);

        push("wipe", "1");
        // The wipe is only counted by the shadow.
        assertEquals(1, admin.getWipeCalledTimes());

        push("registration_id", "renewed-push-token");
        assertEquals("renewed-push-token", app().settings.pushNotificationsToken);
        // The new token is saved at once but reaches the server only when job 3 runs.
        runJob(3);
        waitFor(() -> "renewed-push-token".equals(server.device(app().settings.deviceId).notificationKey));
    }

    @Test
    public void expiringOffersReEnrollmentAndDeletedUnregisters() {
        // A 24-hour period, so the registration is near its end when the expiring message arrives.
        server.registrationPeriodMillis = 24 * 3600 * 1000L;
        launchRegistered();
        push("expiring", "1");
        assertEquals(context.getString(R.string.ProposeReregister, context.getString(R.string.AppName)), dialogMessage());
        answer(DialogInterface.BUTTON_NEGATIVE); // later (ExpiryTest follows the yes)
        assertTrue(app().settings.appRegistered());

        push("deleted", "1");
        // A deleted message unregisters straight away and returns to the start task.
        assertFalse(app().settings.appRegistered());
        assertTrue(app().getLastTask() instanceof StartTask);
    }

}

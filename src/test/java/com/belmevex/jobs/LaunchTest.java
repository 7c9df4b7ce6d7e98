/*
 * Starts the activity the way the launcher does and checks the launch sequence. The splash image
 * shows first; after two seconds, the start screen offers e-mail and credentials enrollment. A
 * push token is obtained because Play services are reported present. The device id persists when
 * the settings are read anew.
 */
package com.belmevex.jobs;

import android.content.Intent;
import android.view.View;

import com.belmevex.AgentTestBase;
import com.belmevex.application.AgentApplicationSettings;
import com.belmevex.application.tasks.StartTask;
import com.belmevex.ui.activities.AgentActivity;
import com.prinolin.belmevex.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 1: launch. */
public class LaunchTest extends AgentTestBase {

    @Test
    public void launchShowsSplashThenRegistrationAndRegistersPushToken() {
        controller = Robolectric.buildActivity(AgentActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        // The splash is checked before any idling has run.
        assertEquals(View.VISIBLE, view(R.id.imageLauncher).getVisibility());

        // After 2000 ms of looper time the splash is gone and StartTask is current.
        idle(2000);
        assertEquals(View.GONE, view(R.id.imageLauncher).getVisibility());
        assertTrue(app().getLastTask() instanceof StartTask);
        String screen = screenText();
        assertTrue(screen, screen.contains(context.getString(R.string.EnrollEmail)));
        assertTrue(screen, screen.contains(context.getString(R.string.EnrollCreds)));

        // Play services are there, so the push token is asked for and kept.
        assertTrue(app().settings.gcmSupported);
        // The token arrives asynchronously, so the test waits on the receiver's static field.
        waitFor(() -> com.prinolin.belmevex.GcmBroadcastReceiver.gcmToken != null);
        assertNotNull(com.prinolin.belmevex.GcmBroadcastReceiver.gcmToken);

        // The device id is made once and read back the same in a new process.
        String deviceId = app().settings.deviceId;
        assertNotNull(deviceId);
        // newSettings reads the stored settings again, so equality shows the id was saved rather
        // than regenerated.
        assertEquals(deviceId, AgentApplicationSettings.newSettings(context).deviceId);
    }
}

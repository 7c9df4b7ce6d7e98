/*
 * Checks how a registration near or past its end is handled when a new process starts. Each test
 * shortens the period the test server grants, registers, then simulates a restart with newProcess.
 * The first test waits out the real clock and triggers startup by a boot broadcast plus job 1. The
 * second relaunches and accepts the re-enrollment offer.
 */
package com.belmevex.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.belmevex.AgentTestBase;
import com.belmevex.application.AgentApplication;
import com.belmevex.application.tasks.CredsEnrollmentTask;
import com.belmevex.application.tasks.StartTask;
import com.prinolin.belmevex.R;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: expiry of the registration, checked when the app starts. */
public class ExpiryTest extends AgentTestBase {

    @Test
    public void expiredRegistrationIsNotifiedAndUnregisteredOnStart() throws Exception {
        // A one-second period keeps the test short. validTill is a wall-clock Date, so the loop
        // below sleeps in real time until it has passed.
        server.registrationPeriodMillis = 1000;
        launchRegistered();
        Date validTill = app().settings.registrationInfo.validTill;
        while (new Date().before(validTill)) {
            Thread.sleep(50);
        }
        newProcess();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // started by the system
        idle(100);
        // Running job 1 makes the startup check happen. The notification then appears
        // asynchronously, so it is waited for rather than asserted at once.
        runJob(1);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getNotification(AgentApplication.IdNotificationInformation) != null);

        assertFalse(app().settings.appRegistered());
        assertTrue(app().getLastTask() instanceof StartTask);
        Notification notified = shadowOf(notifications).getNotification(AgentApplication.IdNotificationInformation);
        assertEquals(context.getString(R.string.ExpiredNotification), notified.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void registrationEndingWithin48HoursOffersReEnrollmentByTheMethodUsed() {
        // 47 hours falls inside the 48-hour window this test covers. The L makes the product long
        // arithmetic: 47 × 3600 × 1000 = 169,200,000 ms.
        server.registrationPeriodMillis = 47 * 3600 * 1000L;
        launchRegistered();
        newProcess();
        launch();

        assertEquals(context.getString(R.string.ProposeReregister, context.getString(R.string.AppName)), dialogMessage());
        // Accepting unregisters and opens credentials enrollment, with the user name field
        // prefilled from the earlier enrollment.
        answer(DialogInterface.BUTTON_POSITIVE);
        idle(900);
        assertFalse(app().settings.appRegistered());
        assertTrue(app().getLastTask() instanceof CredsEnrollmentTask);
        assertEquals("CORP\\jane", ((TextView) view(R.id.editUserName)).getText().toString());
    }
}

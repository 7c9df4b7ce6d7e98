/*
 * Follows an enrollment by credentials through activation. The completion screen stays until
 * HelloWorldTimeout. The organizer then shows the company, the user, the last report time, the
 * on-premise status and the mobile connection taken from the telephony shadow, and a periodic job
 * is scheduled. A restart then opens the organizer directly from the saved settings.
 * assertOrganizer holds the organizer checks shared by both passes.
 */
package com.belmevex.jobs;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.belmevex.AgentTestBase;
import com.belmevex.application.AgentApplication;
import com.belmevex.application.tasks.HelloWorldTask;
import com.belmevex.application.tasks.OrganizerTask;
import com.prinolin.belmevex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: activated, the completion screen, then the organizer; a restart opens the organizer. */
public class RegisteredTest extends AgentTestBase {

    @Test
    public void activationShowsCompletionThenOrganizerAndRestartOpensOrganizer() {
        // The SIM state, operator name and LTE network type feed the organizer's connection
        // fields, where LTE appears as 4G.
        ShadowTelephonyManager phone = shadowOf(context.getSystemService(TelephonyManager.class));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        phone.setSimOperatorName("Stand-in Mobile");
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        enrollWithCredentials();
        assertTrue(screenText().contains(context.getString(R.string.ActivationComplete)));
        // 500 ms before the timeout the completion task is still current; another 1000 ms takes it
        // past the timeout.
        idle(app().settings.HelloWorldTimeout - 500);
        assertTrue(app().getLastTask() instanceof HelloWorldTask);
        idle(1000);
        waitFor(() -> app().getLastTask() instanceof OrganizerTask);
        assertOrganizer();
        // At least one periodic job must be pending after activation.
        assertTrue(context.getSystemService(JobScheduler.class).getAllPendingJobs().stream().anyMatch(JobInfo::isPeriodic));

        // The action bar's menu opens the organizer's side menu.
        view(R.id.imageMenu).performClick();
        idle(1000);
        String menu = screenText();
        for (int item : new int[] {R.string.System, R.string.WifiConfig, R.string.Deactivate, R.string.Support}) {
            assertTrue(menu, menu.contains(context.getString(item)));
        }

        // A restart: the activity and the app object end, and a new app object (as the
        // application's constructor makes it) reads the saved settings when AgentActivity starts.
        AgentApplication ended = app();
        newProcess();
        ended.stop();
        launch();
        // No enrollment runs again: the saved registration opens the organizer directly.
        assertTrue(app().getLastTask() instanceof OrganizerTask);
        assertOrganizer();
    }

    private void assertOrganizer() {
        String screen = screenText();
        assertTrue(screen, screen.contains(server.companyName + "\n"));
        assertTrue(screen, screen.contains("jane\n"));
        assertTrue(screen, screen.contains(context.getString(R.string.LastReport)));
        // The month abbreviation, two-digit day and 24-hour time are upper-cased to match the
        // screen's text. The month name follows the default locale.
        String reported = new SimpleDateFormat("MMM dd, HH:mm").format(app().settings.lastReportDate).toUpperCase();
        assertTrue(screen, screen.contains(reported));
        // The on-premise status reads LabelNo on the organizer.
        assertEquals(context.getString(R.string.LabelNo), ((TextView) view(R.id.onpremSinceStatus)).getText().toString());
        assertEquals("Stand-in Mobile", ((TextView) view(R.id.connectionName)).getText().toString());
        assertEquals("4G", ((TextView) view(R.id.connectionType)).getText().toString());

        // The action bar on the organizer shows the app name and a visible menu icon.
        View bar = view(R.id.actionBarView);
        assertEquals(context.getString(R.string.AppName),
                ((TextView) bar.findViewById(R.id.textViewHeader)).getText().toString());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.imageMenu).getVisibility());
    }
}

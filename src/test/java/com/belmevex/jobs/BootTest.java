/*
 * Checks the boot path with the settings of an earlier enrollment already saved. The boot
 * broadcast alone leaves the app unstarted. Running the app-start job then starts it, with an
 * OrganizerTask as its last task. That job also schedules the periodic job at the registration's
 * update interval, tells the scheduler it is finished, and starts CollectService.
 */
package com.belmevex.jobs;

import android.app.job.JobScheduler;
import android.content.Intent;

import com.belmevex.AgentTestBase;
import com.belmevex.application.AgentApplicationSettings;
import com.belmevex.application.ApplicationRegistrationInfo;
import com.belmevex.application.common.OrganizationData;
import com.belmevex.application.tasks.OrganizerTask;
import com.prinolin.belmevex.CollectService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: boot. */
public class BootTest extends AgentTestBase {

    /**
     * Job ids the test runs or looks up in JobScheduler.
     */
    private static final int APPSTART_JOB = 1;
    private static final int PERIODIC_JOB = 2;

    @Test
    public void bootStartsTheAppAndItsCollectionThroughTheAppStartJob() throws Exception {
        // The settings an earlier enrollment left behind.
        AgentApplicationSettings settings = AgentApplicationSettings.newSettings(context);
        // The fields filled here make a registered state for the app to load after boot; save at
        // 64 must come before the broadcast.
        settings.orgId = server.getOrgId();
        settings.lastReportDate = new Date();
        settings.registrationInfo = new ApplicationRegistrationInfo();
        settings.registrationInfo.apiKey = "key";
        settings.registrationInfo.organization = "Stand-in Organization";
        // The last factor is long so the product is computed in long: 30*24*3600 = 2,592,000,
        // times 1000 gives 2,592,000,000 ms, more than an int holds.
        settings.registrationInfo.validTill = new Date(System.currentTimeMillis() + 30 * 24 * 3600 * 1000L);
        settings.registrationInfo.updateInterval = 60 * 60 * 1000;
        // 14,400,000 ms, four hours, still within int range.
        settings.registrationInfo.reportInterval = 4 * 60 * 60 * 1000;
        settings.registrationInfo.organizationData = new OrganizationData();
        settings.save(context);

        // The idle afterwards lets the broadcast be delivered before the scheduler is checked.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(100);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // After the broadcast alone the app is not yet started; starting waits for the job to run.
        assertFalse(app().isStarted());
        android.app.job.JobService job = runJob(APPSTART_JOB);
        // The periodic job appearing shows the app-start job has done its scheduling.
        waitFor(() -> scheduler.getPendingJob(PERIODIC_JOB) != null);
        waitFor(() -> shadowOf(job).getIsJobFinished()); // the scheduler is told once the work is done

        assertTrue(app().isStarted());
        assertTrue(app().getLastTask() instanceof OrganizerTask);
        assertEquals(settings.registrationInfo.updateInterval, scheduler.getPendingJob(PERIODIC_JOB).getIntervalMillis());
        // The first service the application started is expected to be CollectService.
        Intent status = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CollectService.class.getName(), status.getComponent().getClassName());
    }
}

/*
 * Covers the Support screen reached from the side menu. The screen shows the last recorded
 * problem; its report action uploads the log to the server and clears it, and its second action
 * shares the log file by e-mail through a chooser. Tests cause problems by stopping the test
 * server, then restore or replace it and point serverAddress at the new URL. They check the
 * server's stored logs, the local log read through Logger, and the dialogs shown.
 */
package com.belmevex.jobs;

import android.content.Intent;
import android.net.Uri;

import com.belmevex.AgentTestBase;
import com.belmevex.application.Logger;
import com.belmevex.application.tasks.LogsTask;
import com.belmevex.application.tasks.OrganizerTask;
import com.belmevex.application.tasks.StartTask;
import com.belmevex.stubs.AgentServerStub;
import com.prinolin.belmevex.R;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the Support screen, the log upload and the log by e-mail. */
public class SupportLogsTest extends AgentTestBase {

    @Test
    public void supportShowsTheLastProblemAndReportUploadsAndClearsTheLog() throws Exception {
        launchRegistered();
        String deviceId = app().settings.deviceId;
        // A report while the server cannot be reached leaves a problem behind.
        server.stop();
        // Tapping the action and running job 3 make a report attempt that fails, recording one
        // problem and its reason.
        tap(R.id.imageAction);
        runJob(3);
        waitFor(() -> app().settings.problemsDetected == 1);
        String problem = app().settings.problemsReasonDescription;
        server.start();
        // The address is set again from the restarted server's URL so that the upload reaches it.
        app().settings.serverAddress = server.getUrl();

        menu(context.getString(R.string.Support));
        assertTrue(app().getLastTask() instanceof LogsTask);
        String screen = textOf(top());
        // LastProblem is a format string that is filled with the problem text.
        assertTrue(screen, screen.contains(String.format(context.getString(R.string.LastProblem), problem)));
        tap(R.id.buttonAction);
        waitFor(() -> app().getLastTask() instanceof OrganizerTask);

        assertEquals(context.getString(R.string.ReportSucceeded), dialogMessage());
        assertEquals(1, server.device(deviceId).logs.size());
        // Only the problem's first line is used. It must be in the uploaded log and gone from the
        // local one.
        String entry = problem.split("\n")[0];
        assertTrue(server.device(deviceId).logs.get(0).contains(entry));
        assertFalse(Logger.readLogs().contains(entry));
        // A successful upload also resets the problem count to 0.
        assertEquals(0, app().settings.problemsDetected);
    }

    @Test
    public void failedUploadKeepsTheLogAndAnUnregisterFaultUnregisters() throws Exception {
        launchRegistered();
        menu(context.getString(R.string.Support));
        String screen = textOf(top());
        // With no problem recorded yet, LastProblem is filled with the None string.
        assertTrue(screen, screen.contains(String.format(context.getString(R.string.LastProblem), context.getString(R.string.None))));

        server.stop();
        tap(R.id.buttonAction);
        // With the server down, the upload fails with ErrorInformation. Support stays current, the
        // app stays registered and the local log is kept.
        waitFor(() -> !app().getLastTask().getIsWorking());
        assertEquals(context.getString(R.string.ErrorInformation), dialogMessage());
        assertTrue(app().getLastTask() instanceof LogsTask);
        assertTrue(app().settings.appRegistered());
        assertTrue(Logger.readLogs().contains("Registering..."));

        // A server that does not know the device answers with a fault that unregisters it.
        server = new AgentServerStub().start();
        app().settings.serverAddress = server.getUrl();
        tap(R.id.buttonAction);
        waitFor(() -> app().getLastTask() instanceof StartTask);
        assertFalse(app().settings.appRegistered());
        // The fault returns the app to the start task and shows Error_15008.
        assertEquals(context.getString(R.string.Error_15008), dialogMessage());
    }

    @Test
    public void sendEmailSharesTheLogFileThroughTheFileProvider() throws Exception {
        launchRegistered();
        menu(context.getString(R.string.Support));
        whileTimePasses(() -> tap(R.id.buttonAction2));

        Intent chooser;
        // Other started intents are skipped until the chooser. If the chooser is never found, the
        // failure message includes the current dialog text.
        do {
            chooser = shadowOf(activity).getNextStartedActivity();
            assertTrue("no chooser started: " + dialogMessage(), chooser != null);
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.prinolin.belmevex.provider/logs/", log.toString().substring(0, 46));
        // The shared file is found by the URI's last segment in the external cache directory. It
        // must contain text logged during registration.
        String text = new String(Files.readAllBytes(new File(context.getExternalCacheDir(), log.getLastPathSegment()).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Registering..."));
    }
}

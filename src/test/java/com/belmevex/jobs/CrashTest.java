/*
 * Checks crash handling. A worker thread dies with an exception and the default handler, nested in
 * AgentApplicationContext, writes crash.txt. It also posts notification 0 with the AppCrashed
 * text, whose content intent opens CrashActivity. That screen asks a question, and a positive
 * answer starts a chooser around a send intent holding the crash text before the screen finishes.
 */
package com.belmevex.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;

import com.belmevex.AgentTestBase;
import com.belmevex.application.AgentApplicationContext;
import com.belmevex.ui.activities.CrashActivity;
import com.prinolin.belmevex.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: crash. */
public class CrashTest extends AgentTestBase {

    @Test
    public void crashIsLoggedAndNotifiedAndItsScreenMailsTheLogs() throws Exception {
        launch();
        // The handler the app installed at its start; a thread that dies hands it the exception
        // (what the handler throws on, the JVM ignores).
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The handler the app installed is a class nested in AgentApplicationContext.
        assertSame(AgentApplicationContext.class, handler.getClass().getEnclosingClass());
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker gave up");
        });
        worker.start();
        // Joining makes the handler's work finish before the log file and the notification are
        // read.
        worker.join();

        String crashLog = new String(Files.readAllBytes(new File(context.getFilesDir(), "crash.txt").toPath()));
        assertTrue(crashLog, crashLog.contains("IllegalStateException: worker gave up"));
        // The crash notification is posted with id 0.
        Notification notified = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(context.getString(R.string.AppCrashed), notified.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notified.contentIntent).getSavedIntent();
        assertEquals(CrashActivity.class.getName(), open.getComponent().getClassName());

        CrashActivity crashScreen = Robolectric.buildActivity(CrashActivity.class, open).setup().get();
        assertEquals(context.getString(R.string.AppCrashedQuestion), dialogMessage());
        whileTimePasses(() -> answer(DialogInterface.BUTTON_POSITIVE));
        Intent chooser = shadowOf(crashScreen).getNextStartedActivity();
        // The chooser wraps the mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("worker gave up"));
        assertTrue(crashScreen.isFinishing());
    }
}

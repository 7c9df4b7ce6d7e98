package com.belmevex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.AgentApplicationContext;
import com.belmevex.application.AgentApplicationSettings;
import com.belmevex.stubs.AgentServerStub;
import com.belmevex.ui.activities.AgentActivity;
import com.prinolin.belmevex.GcmBroadcastReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host does: the server stand-in on loopback, the app's server setting
 * pointed at it, AgentActivity launched, and the main looper and background threads let run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestBase {

    protected AgentServerStub server;
    protected Context context;
    protected ActivityController<AgentActivity> controller;
    protected AgentActivity activity;

    @Before
    public void startServer() throws Exception {
        // Process-wide state of the app that a new process would not keep.
        GcmBroadcastReceiver.gcmToken = null;
        GcmBroadcastReceiver.gcmError = null;
        resetStatic(AgentApplication.class, "collectThread");
        resetStatic(com.prinolin.belmevex.CollectJobService.class, "jobInfo");
        resetStatic(com.prinolin.belmevex.CollectService.class, "instance");
        com.belmevex.application.db.Db.setDb(null);
        // FileProvider keeps the roots it read from the first test's directories; each test has new ones.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        server = new AgentServerStub().start();
        context = RuntimeEnvironment.getApplication();
        AgentApplicationSettings settings = AgentApplicationSettings.newSettings(context);
        settings.serverAddress = server.getUrl();
        settings.save(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Launches AgentActivity as the launcher does and runs it past the splash. */
    protected AgentActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected AgentActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(AgentActivity.class, intent).setup();
        activity = controller.get();
        idle(2000);
        return activity;
    }

    protected AgentApplication app() {
        return AgentApplicationContext.getAgentApplication();
    }

    /** Runs the main looper for the given time, then what is due. */
    protected void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Lets background threads and the main looper run until the condition holds (60 s at most).
     * The clock moves on 100 ms a step, so the app's own timeouts (on any looper) run out too.
     */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            idle(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Launches the app and enrolls it with corporate credentials through the registration
     * screens, as a person does, up to the organizer screen.
     */
    protected void launchRegistered() {
        enrollWithCredentials();
        idle(app().settings.HelloWorldTimeout + 1000);
        waitFor(() -> app().getLastTask() instanceof com.belmevex.application.tasks.OrganizerTask);
    }

    /**
     * Launches the app and enrolls it with corporate credentials through the registration
     * screens up to the activation completed screen.
     */
    protected void enrollWithCredentials() {
        server.addUser("CORP\\jane", "secret");
        // No location fix to wait for at activation (EmailEnrollmentTest covers that path).
        server.reportLocation = false;
        launch();
        click(com.prinolin.belmevex.R.id.buttonEnrollCreds);
        type(com.prinolin.belmevex.R.id.editUserName, "CORP\\jane");
        type(com.prinolin.belmevex.R.id.editPassword, "secret");
        click(com.prinolin.belmevex.R.id.buttonEnroll);
        waitFor(() -> app().getLastTask() instanceof com.belmevex.application.tasks.HelloWorldTask);
    }

    /**
     * Delivers a push message the way the push service does: a broadcast to GcmBroadcastReceiver
     * with the extras given as key, value, key, value...
     */
    protected void push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.setClass(context, GcmBroadcastReceiver.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs a job that the app scheduled, as JobScheduler does (under Robolectric it runs none by
     * itself): the job's service is made and started with that job's parameters, built through
     * JobParameters' hidden constructor; a one-off job then leaves the schedule. Work the service
     * goes on with in the background is awaited with waitFor. Returns the job's service.
     */
    protected android.app.job.JobService runJob(int jobId) throws Exception {
        android.app.job.JobScheduler scheduler = context.getSystemService(android.app.job.JobScheduler.class);
        android.app.job.JobInfo job = scheduler.getPendingJob(jobId);
        assertTrue("job " + jobId + " is not scheduled", job != null);
        android.app.job.JobService service = (android.app.job.JobService) Robolectric.buildService(
                Class.forName(job.getService().getClassName()).asSubclass(android.app.Service.class)).create().get();
        for (java.lang.reflect.Constructor<?> constructor : android.app.job.JobParameters.class.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length > 2 && types[0] == android.os.IBinder.class) {
                Object[] args = new Object[types.length];
                boolean idGiven = false; // the first int is the job id
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == int.class) {
                        args[i] = idGiven ? 0 : jobId;
                        idGiven = true;
                    } else if (types[i] == boolean.class) {
                        args[i] = false;
                    }
                }
                if (!job.isPeriodic()) {
                    scheduler.cancel(jobId);
                }
                service.onStartJob((android.app.job.JobParameters) constructor.newInstance(args));
                return service;
            }
        }
        throw new AssertionError("no JobParameters constructor");
    }

    protected View view(int id) {
        View view = activity.findViewById(id);
        assertTrue("no view " + id, view != null);
        return view;
    }

    protected void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** The texts of the views on screen, one a line. */
    protected String screenText() {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Taps a button (DialogInterface.BUTTON_...) of the latest dialog. */
    protected void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(100);
    }

    /**
     * The app's process ends and a new one makes its application object anew, as
     * AgentApplicationContext's constructor does; it starts with the next launch.
     */
    protected void newProcess() {
        controller.pause().stop().destroy();
        AgentApplication application = new AgentApplication(context);
        application.setHandler((AgentApplicationContext) context);
        AgentApplicationContext.setApplication(application);
    }

    /** The message of the latest dialog still showing, or null. */
    protected String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null ? message.getText().toString() : shadowOf(dialog).getMessage().toString();
    }

    /** The screen on top: the task view last added to the root layout (those beneath stay in it). */
    protected View top() {
        ViewGroup root = (ViewGroup) view(com.prinolin.belmevex.R.id.rootLayout);
        return root.getChildAt(root.getChildCount() - 1);
    }

    /** The texts of the view and of the views in it that show, one a line. */
    protected static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    /** Taps the view with the id on the top screen; it must show. */
    protected void tap(int id) {
        View view = top().findViewById(id);
        assertTrue("not shown: " + id, view != null && view.isShown());
        view.performClick();
        idle(100);
    }

    /** The row of the list that shows the text, scrolled into view as a person scrolls to it. */
    protected View row(android.widget.ListView list, String text) {
        idle(100);
        for (int position = 0; position < list.getCount(); position++) {
            if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
                list.setSelection(position);
                idle(100);
            }
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            if (textOf(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the row of the list that shows the text. */
    protected void clickRow(android.widget.ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(500);
    }

    /** Opens the side menu with the action bar's menu icon and taps its row with the text. */
    protected void menu(String row) {
        click(com.prinolin.belmevex.R.id.imageMenu);
        idle(500);
        clickRow((android.widget.ListView) view(com.prinolin.belmevex.R.id.listView2), row);
    }

    /**
     * Runs UI work while the clock goes on, as on a device: mailing the logs reads the device data
     * on the main thread, which waits up to a second for a signal strength reading.
     */
    protected void whileTimePasses(Runnable work) throws InterruptedException {
        Thread clock = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        clock.start();
        try {
            work.run();
            idle(100);
        } finally {
            clock.interrupt();
            clock.join();
        }
    }
}

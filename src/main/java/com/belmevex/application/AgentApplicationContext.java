/*
 * Android Application subclass that holds the process-wide AgentApplication and the Activity now
 * on screen. Through it the agent shows dialogs, posts notifications, opens or closes task views
 * and records crashes. The constructor sets a static instance, which getInstance and the other
 * static methods use. Activities report themselves through setCurrentActivity, so dialogs and
 * views attach to whatever is visible. At most one dialog is tracked in lastDialog: showing a new
 * one dismisses the old, and a dismissal clears it. An uncaught exception is written to the crash
 * log with every thread's stack, announced in a notification unless it is a TimeoutException, and
 * then passed to the handler that was installed before.
 */
package com.belmevex.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.belmevex.application.interfaces.AgentApplicationHandler;
import com.belmevex.application.interfaces.AgentTaskHandler;
import com.belmevex.application.interfaces.MsgBoxResonseHandler;
import com.belmevex.application.interfaces.PushNotificationsResponseHandler;
import com.belmevex.application.tasks.BaseTask;
import com.belmevex.ui.activities.AgentActivity;
import com.belmevex.ui.activities.CrashActivity;
import com.belmevex.ui.views.ProgressAlertView;
import com.prinolin.belmevex.GcmBroadcastReceiver;
import com.prinolin.belmevex.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class AgentApplicationContext extends Application implements AgentApplicationHandler {

    // ----------------------------------------------------------------------------------------------------

    public static final int CrashNotificationId = 1;
    /**
     * Notification IDs for notifyUser. Posting again with the same ID replaces the earlier
     * notification, and the generic and crash notices in this class use ID 0.
     */
    public static final int DefaultNotificationId = 2;
    public static final int PushConfirmationNotificationId = 3;
    public static final int FederatedEnrollmentNotificationId = 4;

    /**
     * Intent extra that carries the notification text to the opened Activity. It is left out for
     * the push-confirmation and federated-enrollment IDs.
     */
    public static final String Extra_PushNotification = "PUSH_NOTIFICATION_TEXT";

    /**
     * Set by the constructor. getInstance and setApplication create one with new when none exists
     * yet, and such an object has not been set up by the Android system.
     */
    private static AgentApplicationContext instance = null;

    /**
     * Channel id passed to every notification builder; the channel itself is registered only on
     * API 26 and later.
     */
    public static final String DefaultNotificationChannel = "default_channel";

    public AgentApplication app = null;
    /**
     * Null when no Activity has reported itself. doMsgBox then falls back to a callback or a
     * notification, and openView returns null.
     */
    public Activity currentActivity = null;
    /**
     * The handler that was installed before ours; the crash path forwards to it last.
     */
    private Thread.UncaughtExceptionHandler defaultCrashHandler;
    private AlertDialog lastDialog = null;
    /**
     * Cached so the channel is built and registered only once for this instance.
     */
    private NotificationChannel notificationChannel;

    // ----------------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        // The crash handler is installed first, so exceptions from this point on go through
        // handleUncaughtException.
        registerCrashHandler();
        super.onCreate();
    }

    // ----------------------------------------------------------------------------------------------------

    public AgentApplicationContext() {
        super();
        // The wrapped AgentApplication is built here and linked back as its handler; setting
        // instance lets the static accessors return the object that Android created.
        app = new AgentApplication(this);
        app.setHandler(this);
        instance = this;
    }

    // ----------------------------------------------------------------------------------------------------

    public static void setApplication(AgentApplication app) {
        if (instance == null) {
            instance = new AgentApplicationContext();
        }

        instance.app = app;
    }

    // ----------------------------------------------------------------------------------------------------

    public static AgentApplication getAgentApplication() {
        // Expects an instance to exist already; no null check is made here.
        return AgentApplicationContext.instance.app;
    }

    // ----------------------------------------------------------------------------------------------------

    public static AgentApplicationContext getInstance() {
        if (instance == null) {
            instance = new AgentApplicationContext();
        }

        return instance;
    }

    // ----------------------------------------------------------------------------------------------------

    public Activity getApplicationActivity() {
        return currentActivity;
    }

    // ----------------------------------------------------------------------------------------------------

    public void subscribePusnNotifications(PushNotificationsResponseHandler handler) {
        // A caller with a handler waits up to 5 000 ms for the key. Without a handler the timeout
        // passed is 0 and the key is discarded.
        final int timeoutToGetKey = handler != null ? 5 * 1000 : 0;
        final String key = GcmBroadcastReceiver.registerGcm(this, timeoutToGetKey);
        if (handler != null) {
            // The error is read from the receiver's static gcmError field after registerGcm
            // returns.
            handler.deviceTokenReceived(key, GcmBroadcastReceiver.gcmError);
        }
    }

    // ----------------------------------------------------------------------------------------------------

    public void beginSubscribePusnNotifications() {
        // Starts registration without waiting; no key or error is delivered through this call.
        GcmBroadcastReceiver.beginRegister(this);
    }

    // ----------------------------------------------------------------------------------------------------

    public void msgBox(String text) {
        msgBox(text, null);
    }

    // ----------------------------------------------------------------------------------------------------

    public class DismissMonitor implements DialogInterface.OnDismissListener {

        /**
         * Set to true by the wrapper listener in doMsgBox before it forwards the dismissal.
         */
        public boolean closed;
        private MsgBoxResonseHandler response;

        public DismissMonitor(MsgBoxResonseHandler r) {
            response = r;
            closed = false;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The tracked dialog is cleared on every dismissal, whether or not the response is
            // called.
            AgentApplicationContext.this.dialogClosed(dialog);

            // The response gets 0 only when the dismissal was not already marked closed.
            if (!closed && response != null) {
                response.msgButtonClick(0);
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------

    private void doMsgBox(
            final String s,
            boolean ask,
            final MsgBoxResonseHandler response,
            boolean yesno)
    {
        // A dialog needs an Activity to attach to.
        if (currentActivity != null) {
            // Dismisses any dialog still shown, so at most one message box is on screen.
            showingDialog(null);

            final DismissMonitor dismissMonitor = new DismissMonitor(response);
            // The response handler goes to the alert for button clicks, and also to the dismiss
            // monitor.
            AlertDialog dlg = ProgressAlertView.createAlert(
                    currentActivity,
                    getResources().getString(R.string.AppName),
                    s,
                    ask,
                    yesno,
                    response,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Marking closed first means the monitor clears lastDialog but does
                            // not call the response again with 0.
                            dismissMonitor.closed = true;
                            dismissMonitor.onDismiss(dialog);
                        }
                    });

            // Tracked before show, so a later showingDialog or setCurrentActivity(null) can
            // dismiss it.
            showingDialog(dlg);

            dlg.show();

        } else {
            // With no Activity, a question is answered at once with 0; with no handler, the text
            // is posted as notification 0. For example, msgBox("x") from the background becomes a
            // notification.
            if (response != null) {
                response.msgButtonClick(0);
            } else {
                notifyUser(0, s);
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------

    public void msgBoxAskYesNo(final String s, final MsgBoxResonseHandler response) {
        doMsgBox(s, true, response, true);
    }

    // ----------------------------------------------------------------------------------------------------

    public void msgBoxAsk(final String s, final MsgBoxResonseHandler response) {
        doMsgBox(s, true, response, false);
    }

    // ----------------------------------------------------------------------------------------------------

    public void msgBox(final String s, final MsgBoxResonseHandler response) {
        doMsgBox(s, false, response, false);
    }

    // ----------------------------------------------------------------------------------------------------

    public void notifyUser(int notificationId, final String text) {
        notifyUser(notificationId, text, false);
    }

    // ----------------------------------------------------------------------------------------------------

    public void closeNotification(int notificationId) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancel(notificationId);
    }

    // ----------------------------------------------------------------------------------------------------

    public void notifyUser(int notificationId, final String text, boolean crash) {

        // On API 26 and later the channel must exist before anything is posted to it.
        createNotificationChannel();

        NotificationCompat.Builder builder;

        // Crash notifications open CrashActivity; every other one opens AgentActivity.
        Intent notificationIntent = new Intent(this, crash ? CrashActivity.class : AgentActivity.class);
        // NEW_TASK is needed to start an Activity from the Application context; SINGLE_TOP with
        // CLEAR_TOP reuses an existing instance instead of stacking a new one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Add the text of notification to the intent
        if (notificationId != PushConfirmationNotificationId && notificationId != FederatedEnrollmentNotificationId) {
            notificationIntent.putExtra(Extra_PushNotification, text);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes notifications for the same Activity share
        // one PendingIntent. A newer notification's text therefore replaces the extra that an
        // older one would deliver when tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setAutoCancel removes the notification once the user taps it.
        builder = new NotificationCompat.Builder(this, DefaultNotificationChannel)
                        .setSmallIcon(R.drawable.alert)
                        .setContentTitle(getResources().getString(R.string.AppName))
                        .setContentText(text)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
		notificationManager.notify(notificationId, builder.build());
    }

    // ----------------------------------------------------------------------------------------------------

    public void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationChannel == null) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel is kept in a field so later calls skip both building and registering it.
            notificationChannel = new NotificationChannel(DefaultNotificationChannel, name, importance);
            notificationChannel.setDescription(description);
            // Register the notificationChannel with the system; you can't change the importance
            // or other notificationChannel settings after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    // ----------------------------------------------------------------------------------------------------

    public AgentTaskHandler openView(BaseTask owner, boolean animate) {
        // Only an AgentActivity can host task views; otherwise null is returned and callers must
        // handle it.
        if (currentActivity instanceof AgentActivity) {
            return ((AgentActivity) currentActivity).openView(owner, animate);
        }

        return null;
    }

    // ----------------------------------------------------------------------------------------------------

    public void closeView(BaseTask owner, boolean animated) {
        // Does nothing when the current Activity is not an AgentActivity.
        if (currentActivity instanceof AgentActivity) {
            ((AgentActivity) currentActivity).closeView(owner, animated);
        }
    }

    // ----------------------------------------------------------------------------------------------------

    public static void setCurrentActivity(Activity activity) {
        // When the Activity goes away while one was current, its tracked dialog is dismissed so no
        // dialog stays bound to an Activity that is leaving. This expects instance to be set.
        if (activity == null) {
            if (instance.currentActivity != null && instance.lastDialog != null) {
                instance.lastDialog.dismiss();
                instance.lastDialog =  null;
            }
        }

        instance.currentActivity = activity;
    }

    // ----------------------------------------------------------------------------------------------------

    private void registerCrashHandler() {
        // Captured before it is replaced, so handleUncaughtException can chain to it.
        defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handleUncaughtException(t, e);
            }
        });
    }

    // ----------------------------------------------------------------------------------------------------

    private void handleUncaughtException(Thread thread, Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        // The report starts with a timestamp and uses CRLF line ends.
        pw.append(java.lang.String.format("Crash reported at : %s\r\n\r\n", new Date()));
        throwable.printStackTrace(pw);

        // Each cause in the chain is appended after its own "Cause:" heading.
        for (Throwable cause = throwable.getCause(); cause != null; cause = cause.getCause()) {
            pw.append("\r\nCause:\r\n");
            cause.printStackTrace(pw);
        }

        // The stacks of all live threads are appended, including the one that crashed.
        Map<Thread, StackTraceElement[]> allTraces = Thread.getAllStackTraces();
        for (Thread t : allTraces.keySet()) {
            pw.append("\r\rTrace information for the thread " + t + "\r\n");
            StackTraceElement[] traces = allTraces.get(t);
            for (int i = 0; i < traces.length; i++) {
                pw.append("   " + traces[i].toString() + "\r\n");
            }
        }

        // The log entry is written before the notification and before the previous handler runs.
        Logger.crash(sw.toString());

        // The class is compared exactly, so only a plain TimeoutException skips the notification,
        // while subclasses still raise one. The report is logged and forwarded in every case.
        if (throwable.getClass() != TimeoutException.class) {
            notifyUser(0, getResources().getString(R.string.AppCrashed), true);
        }

        // The previous handler is called in every case after logging, so its own handling still
        // takes place.
        defaultCrashHandler.uncaughtException(thread, throwable);
    }

    // ----------------------------------------------------------------------------------------------------

    public void hideApplication() {
        // Only the current Activity is finished; the Application object and its state remain.
        if (currentActivity != null) {
            currentActivity.finish();
        }
    }

    // ----------------------------------------------------------------------------------------------------

    public void showingDialog(AlertDialog dialog) {
        // Dismissing the old dialog fires its listener, which calls dialogClosed. The identity
        // check there keeps a late dismissal from clearing the dialog tracked next.
        if (lastDialog != null) {
            lastDialog.dismiss();
        }

        lastDialog = dialog;
    }

    // ----------------------------------------------------------------------------------------------------

    public void dialogClosed(DialogInterface dialog) {
        // Only the tracked dialog clears the field; dismissing any other dialog leaves it
        // unchanged.
        if (dialog == lastDialog) {
            lastDialog = null;
        }
    }
}

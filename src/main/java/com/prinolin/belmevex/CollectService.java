/*
 * Started service that keeps the agent in the foreground with an ongoing status notification. The
 * first start command stores the running service in a static instance and posts the active-sync
 * status. updateStatus then rebuilds and reposts the notification with new text, and does nothing
 * while no instance is set. onDestroy clears the flag, removes the notification and drops the
 * instance.
 */
package com.prinolin.belmevex;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.belmevex.application.AgentApplicationContext;
import com.belmevex.ui.activities.AgentActivity;

public class CollectService extends Service {

    /**
     * Every startForeground call uses the same id, so each status update replaces the previous
     * notification instead of adding another.
     */
    private static final int NotificationId = 5;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start();
        // With START_NOT_STICKY the system does not recreate the service after killing it, so
        // instance stays null until something starts the service again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
    }

    //region singleton pattern
    
    private boolean started = false;
    private static CollectService instance = null;

    private void start() {
        // Later start commands are ignored, so only the first one posts AppSyncActive.
        if(!started) {
            instance = this;
            updateStatus(this, R.string.AppSyncActive);
            started = true;
        }
    }

    public static void updateStatus(Context app, int statusResId)   {
        updateStatus(app, app.getString(statusResId));
    }

    public static void updateStatus(Context app, String statusText) {
        if(instance != null) {
            final long notificationTime = System.currentTimeMillis();

            Intent openendingIntent = new Intent(app, AgentActivity.class);
            openendingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK);

            NotificationCompat.BigTextStyle big_style = new NotificationCompat.BigTextStyle();
            big_style.bigText(statusText);

            PendingIntent pending = PendingIntent.getActivity(app, 0, openendingIntent, 0);

            // On API 26+ a foreground notification needs an existing channel.
            AgentApplicationContext.getInstance().createNotificationChannel();
            Notification notification =
                    new NotificationCompat.Builder(app, AgentApplicationContext.DefaultNotificationChannel)
                            .setSmallIcon(android.R.drawable.stat_notify_sync)
                            .setWhen(notificationTime)
                            .setStyle(big_style)
                            .setContentIntent(pending)
                            .setContentTitle(app.getResources().getString(R.string.AppName))
                            .build();

            // FLAG_NO_CLEAR stops the user from dismissing the status notification.
            notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

            // The call goes to the stored instance, which lets static callers with any Context
            // update the running service's notification.
            instance.startForeground(NotificationId, notification);
        }
    }

    private void stop() {
        started = false;
        // true removes the notification along with the foreground state.
        stopForeground(true);
        instance = null;
    }

    //endregion
}

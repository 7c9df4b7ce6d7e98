/*
 * Contract the host application offers to tasks: opening and closing a task's view, message boxes
 * with optional button callbacks, access to the hosting Activity, hiding the app,
 * push-notification subscription, and posting or clearing user notifications by id.
 */
package com.belmevex.application.interfaces;

import android.app.Activity;

import com.belmevex.application.tasks.BaseTask;

public interface AgentApplicationHandler {
    AgentTaskHandler openView(BaseTask task, boolean animate);
    void closeView(BaseTask task, boolean animate);
    void msgBox(String s, MsgBoxResonseHandler handler);
    void msgBox(String s);
    void msgBoxAskYesNo(String s, MsgBoxResonseHandler handler);
    void msgBoxAsk(String s, MsgBoxResonseHandler handler);
    Activity getApplicationActivity();
    void hideApplication();
    void beginSubscribePusnNotifications();
    void subscribePusnNotifications(PushNotificationsResponseHandler rh);
    void notifyUser(int notificationId, String s);
    void closeNotification(int notificationId);
}

/*
 * Common base for UI tasks. It holds the application, the parent task, a menu item, a display name
 * and an optional view handler that the task drives. start runs prepareTask and then updateState.
 * refresh reruns updateState and redraws only while the application is in the foreground and a
 * handler is attached. The busy state lives in isWorking and is mirrored to the handler together
 * with a cancelable flag. Subclasses override prepareTask, updateState, finish and onCancelClick,
 * which are all empty here.
 */
package com.belmevex.application.tasks;

import android.content.Context;
import android.content.res.Resources;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.Logger;
import com.belmevex.application.client.AgentConnection;
import com.belmevex.application.interfaces.AgentTaskHandler;
import com.belmevex.ui.displayitem.DisplayItem;
import com.prinolin.belmevex.R;

public class BaseTask implements CancelHandler {

    protected DisplayItem menu;
    private String operationName = null;
    private boolean isWorking;
    protected BaseTask parentTask;
    protected AgentApplication application;
    protected String name;
    /**
     * Null when no view is attached. Every view call checks for null, so a change made while
     * detached shows up only on the next refresh with a handler.
     */
    private AgentTaskHandler handler;
    protected boolean canGoBack = false;
    public boolean getCanGoBack() {
        return canGoBack;
    }
    public AgentTaskHandler getHandler() {
        return handler;
    }
    public void setHandler(AgentTaskHandler handler){
        this.handler= handler;
    }
    /**
     * Drops the view; later busy and redraw calls are skipped.
     */
    public void detouchHandler() {
        this.handler = null;
    }
    protected Context getContext() {
        return application.getContext();
    }
    public Resources getResources() {
        return application.getContext().getResources();
    }
    public void start() {
        prepareTask();
        updateState();
    }
    public void stop() {
        finish();
    }
    protected String className() {
        return this.getClass().getName();
    }
    /**
     * full asks for invalidateDisplay; otherwise the lighter refreshDisplay is used.
     */
    protected void updateView(boolean full) {
        if (handler != null) {
            if (full) handler.invalidateDisplay();
            else handler.refreshDisplay();
        }
    }
    public void refresh() {
        refresh(false);
    }
    public void refresh(boolean full) {
        Logger.dbg(this, "refreshing");
        updateState();
        // State is rebuilt even in the background; only the redraw is skipped.
        if (application.isInForeground())
            updateView(full);
    }
    public void startWorkingCancelable(String operationName) {
        this.operationName = operationName;
        // Passes true as the cancelable flag, so the view can offer cancel, which leads to
        // onCancelClick.
        doStartWorking(isWorking = true);
    }
    public void startWorking(String operationName) {
        this.operationName = operationName;
        // A null name, as HelloWorldTask passes, skips the log line but still marks the task busy.
        if (operationName != null)
            Logger.dbg(this, operationName);
        doStartWorking( false);
    }
    public void doStartWorking(boolean cancelable) {
        isWorking =true;
        if (handler != null) {
            handler.taskWorkingChanged(true, cancelable);
        }
    }
    public void stopWorking() {
        isWorking = false;
        if (handler != null) {
            handler.taskWorkingChanged(false, false);
        }
    }
    public boolean getIsWorking() {
        return isWorking;
    }
    public String localized(int id) {
        return application.getContext().getResources().getString(id);
    }
    /**
     * Every task starts with an empty DisplayItem menu, and name stays null until a subclass sets
     * it.
     */
    public BaseTask(AgentApplication application, BaseTask parentTask) {
        this.menu = new DisplayItem();
        this.parentTask = parentTask;
        this.application = application;
    }
    public String getName() {
        return name;
    }
    public CharSequence getOperationName() {
        return operationName;
    }
    public void prepareTask() {
    }
    protected void updateState() {
    }
    public DisplayItem getMenu() {
        return menu;
    }
    public void appStateChanged() {
        refresh();
    }
    protected void finish() {
    }
    /**
     * When offline, shows the InternetRequired message and returns false so that callers skip
     * their work.
     */
    protected boolean checkInternetPresent() {
        boolean present = AgentConnection.checkInternetPresent(getContext());
        if (!present) {
            application.msgBox(localized(R.string.InternetRequired));
        }
        return present;
    }
    @Override
    public void onCancelClick() {
    }

}

/*
 * Shows a busy state for a configured delay after start. It then either redraws with the
 * activation-complete text, or, when certificates cannot be installed, calls performAction, which
 * asks the application to stop hello-world. The timer is created once per run and cleared when it
 * fires or when the task finishes.
 */
package com.belmevex.application.tasks;

import android.os.Handler;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.Logger;
import com.prinolin.belmevex.R;

public class HelloWorldTask extends BaseTask {

    private String information;
    private Handler timerHandler;
    private Runnable timerRunnable;

    public HelloWorldTask(AgentApplication application, BaseTask parentTask) {
        super(application, parentTask);
    }

    @Override
    public void start() {
        // Arms the timer before the base start; startWorking(null) marks the task busy without
        // logging.
        startTimer();
        super.start();
        startWorking(null);
    }

    private void startTimer() {
        // A second start while the timer is pending keeps the first timer.
        if (timerHandler == null) {
            // HelloWorldTimeout is passed to postDelayed, so it is a delay in milliseconds.
            long timeOut = application.settings.HelloWorldTimeout;
            timerHandler = new Handler();
            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    Logger.dbg(this, "hello completed, initialize certificate installation");
                    stopTimer();
                    stopWorking();
                    if (application.settings.canInstallCetificates()) {
                        refresh();
                    } else{
                        performAction();
                    }
                }
            };
            timerHandler.postDelayed(timerRunnable, timeOut);
        }
    }
    private void stopTimer() {
        if (timerHandler != null) {
            timerHandler.removeCallbacks(timerRunnable);
            // Clearing the handler lets a later start arm a fresh timer.
            timerHandler = null;
            timerRunnable = null;
        }
    }

    @Override
    protected void finish() {
        stopTimer();
        super.finish();
    }

    @Override
    protected void updateState() {
        super.updateState();
        information = localized(R.string.ActivationComplete);
    }

    public void performAction() {
        application.stopHelloWorld();
    }

    public String getInformation() {
        return information;
    }
}

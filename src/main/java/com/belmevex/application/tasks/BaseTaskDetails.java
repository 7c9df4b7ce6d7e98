/*
 * Detail-screen task that differs from BaseTask only in allowing back navigation.
 */
package com.belmevex.application.tasks;

import com.belmevex.application.AgentApplication;

public class BaseTaskDetails extends BaseTask {
    public BaseTaskDetails(AgentApplication application, BaseTask parentTask) {
        super(application, parentTask);
        canGoBack = true;
    }
}

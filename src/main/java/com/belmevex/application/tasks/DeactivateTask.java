/*
 * Screen that unregisters the device after the user confirms. performAction checks connectivity
 * and asks a confirmation question. On result 1 it runs the unregister call on a command executor
 * while a busy state is shown. When the job completes, the busy state ends and the application is
 * told that the device is unregistered.
 */
package com.belmevex.application.tasks;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.OperationError;
import com.belmevex.application.client.AgentConnection;
import com.belmevex.application.interfaces.MsgBoxResonseHandler;
import com.prinolin.belmevex.R;

public class DeactivateTask extends BaseTaskDetails {
    protected OperationError operationError;

    public DeactivateTask(AgentApplication application, BaseTask parentTask) {
        super(application, parentTask);
        name = localized(R.string.Deactivate);
    }

    @Override
    protected void updateState() {
        super.updateState();
    }

    public String getDescription() {
        return String.format(localized(R.string.DeactivateDescription), localized(R.string.AppName));
    }

    public String getActionText() {
        return localized(R.string.Deactivate);
    }

    public void performAction() {
        if (checkInternetPresent()) {
            application.msgBoxAsk(String.format(localized(R.string.ConfirmUnregister), localized(R.string.AppName)), new MsgBoxResonseHandler() {
                @Override
                public void msgButtonClick(int result) {
                    // Any other button leaves everything unchanged.
                    if (result == 1) {
                        deactivate();
                    }
                }
            });
        }
    }

    private void deactivate() {
        startWorking(localized(R.string.Deactivating));
        application.createCommandExecutor().start(new TaskCommandExecutor.Job() {
            @Override
            public boolean execute() {
                AgentConnection connection = application.createConnection();
                connection.unregister();
                operationError = connection.getLastError();
                // Only an error with code 500 makes the job report failure; no error, or any other
                // code, counts as success.
                return operationError == null || operationError.errorCode != 500;
            }
            @Override
            public void completed() {
                // The stored operationError is not examined here; the application is always told
                // it was unregistered.
                stopWorking();
                application.unregistered(false);
            }
        });
    }
}

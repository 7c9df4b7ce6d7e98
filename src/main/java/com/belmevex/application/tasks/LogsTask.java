/*
 * Uploads the application's log text to the server and reports how it went. performAction marks
 * the task as working and starts a job on the application's command executor. The job's execute()
 * posts the logs and saves any error in the operationError field, and its completed() reads that
 * field: it closes the task on success or shows the error's message otherwise. performAction2
 * leaves the upload to the application's own log-sending path instead.
 */
package com.belmevex.application.tasks;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.Logger;
import com.belmevex.application.OperationError;
import com.belmevex.application.client.AgentConnection;
import com.belmevex.device.networking.protocol.PostAppLogRequest;
import com.prinolin.belmevex.R;

public class LogsTask extends BaseTaskDetails {
	/**
	 * Set by the job's execute() and read by its completed(); null there counts as a successful
	 * upload.
	 */
	private OperationError operationError;
	
	public LogsTask(AgentApplication _application, BaseTask _parent) {
		super(_application, _parent);
		
		name = localized(R.string.ReportLogs);
	}

	@Override
	protected void updateState() {
        super.updateState();
	}

    public String getError() {
        // Falls back to the localized "None" text when settings hold no recorded problem reason.
        return this.application.settings.problemsReasonDescription == null ? localized(R.string.None) : application.settings.problemsReasonDescription;
    }

    public String getActionName() {
        return localized(R.string.Report);
    }

    public String getAction2Name() {
        return localized(R.string.SendEmail);
    }

	public void performAction() {
        startWorking(localized(R.string.Reporting));
        application.createCommandExecutor().start(new TaskCommandExecutor.Job() {
			@Override
            //return true when done, false to retry the job
			public boolean execute() {
                boolean done = true;
                AgentConnection connection = application.createConnection();

                PostAppLogRequest r = new PostAppLogRequest();
                r.setLogData(Logger.readLogs());
                try {
					connection.postAppLog(r);

                    // A non-null error with a code other than 500 ends the job, and completed()
                    // shows it.
                    operationError = connection.getLastError();
                    // Error code 500 is the only result that is retried.
                    done = !(operationError != null && operationError.errorCode == 500);
                } catch (Exception ex) {
                    Logger.err(Logger.ERROR_INTERNAL_POSTSENDLOGSPROCESSING, this, String.format(Logger.ERROR_INTERNAL_POSTSENDLOGSPROCESSING_MSG, ex.getMessage()), ex);
                    // An exception keeps done true and records its message, so completed()
                    // shows it as a failure.
                    operationError = new OperationError(ex.getMessage());
                }
                return done;
			}

			@Override
			public void completed() {
                stopWorking();

                if (operationError == null) {
                    application.msgBox(localized(R.string.ReportSucceeded));

                    // The log is marked as reported on success, and also when the server's error
                    // is an unregister reason.
                    application.reportedLog();
					application.closeTask(LogsTask.this, false);
                } else {
                    // For an unregister reason the application is unregistered first, then the
                    // error message is still shown.
                    if (operationError.isUnregisterReason()) {
                        application.reportedLog();

                        application.unregistered(false);
                    }

                    application.msgBox(operationError.userMessage(getContext()));
                }
			}
		});
	}

    public void performAction2() {
        application.sendLogs();
    }
}

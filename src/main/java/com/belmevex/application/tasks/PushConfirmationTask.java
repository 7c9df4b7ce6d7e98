/*
 * Shows a server push that asks the user to confirm something, with two answer buttons, and closes
 * itself after an expiry. setConfirmationRequest decodes a URL-safe Base64 JSON payload, keeps it
 * only if it has exactly two actions, and raises a notification; start() then arms the expiry
 * timer. updateState turns the details into one DisplayItem of icon-and-text rows and adds a time
 * row when none was sent. Either button sends its action with the request token through a retrying
 * job, then closes the task, adding an error message on failure. finish() cancels the timer and
 * closes the notification.
 */
package com.belmevex.application.tasks;

import android.os.Handler;
import android.util.Base64;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.AgentApplicationContext;
import com.belmevex.application.Logger;
import com.belmevex.application.OperationError;
import com.belmevex.application.client.AgentConnection;
import com.belmevex.application.common.JsonSerializable;
import com.belmevex.device.networking.protocol.ConfirmationRequestData;
import com.belmevex.device.networking.protocol.ConfirmationRequestDataDetail;
import com.belmevex.device.networking.protocol.ConfirmationRequestResponse;
import com.belmevex.ui.displayitem.DisplayItem;
import com.belmevex.ui.displayitem.DisplayItems;
import com.prinolin.belmevex.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class PushConfirmationTask extends BaseTask {
    /**
     * Used with Android's DateFormat.format for the date part; the device's own time format is
     * appended after it.
     */
    private static final String dateFormat = "MMM dd, yyyy | ";
	/**
	 * Almost every getter dereferences this, so setConfirmationRequest must succeed before start()
	 * or a refresh.
	 */
	private ConfirmationRequestData requestData;
	private Handler timerHandler;
    private Runnable timerRunnable;
	/**
	 * Rebuilt from scratch on every updateState().
	 */
	private DisplayItems data = new DisplayItems();


	public PushConfirmationTask(AgentApplication _application, BaseTask _parent) {
		super(_application, _parent);
        canGoBack = true;
	}

	/**
	 * Returns true only when the payload decodes, parses and carries exactly two actions; parse
	 * failures also show a message box.
	 */
	public boolean setConfirmationRequest(String payload) {
        boolean ret = false;

		try {
			byte[] decoded = Base64.decode(payload, Base64.URL_SAFE | Base64.NO_WRAP);
			// new String(bytes) decodes with the platform default charset.
			ConfirmationRequestData request = JsonSerializable.fromJson(new String(decoded), ConfirmationRequestData.class);

            if (request == null) {
                Logger.msg(this, "Got empty request");
                return ret;
            }

            // Exactly two are required because the two buttons read Actions at indexes 0 and 1.
            ret = request.Actions != null && request.Actions.size() == 2;

            if (!ret) {
                Logger.msg(this, "Got request with invalid actions");
                return ret;
            }

            // A request arriving while one is already held replaces it. The view is then refreshed
            // and the timer re-armed, so the new expiry counts from now. The first request is
            // armed later by start().
            boolean updated = requestData != null;

            requestData = request;

            if (updated) {
                stopTimer();
                refresh();
                startTimer();
            }

            // The same notification id is closed again in finish().
            application.notifyUser(AgentApplicationContext.PushConfirmationNotificationId, requestData.NotificationHeader);
        } catch (Exception ex) {
			Logger.msg(this, String.format("Failed to parse push request: %s. Request content: %s", payload, ex.getMessage()));
            application.msgBox(localized(R.string.PushRequestFailed));
            return ret;
		}

        return ret;
	}

	@Override
	public void start() {
		// The timer must be armed before the base start(), and it reads requestData, so a request
		// has to be set already.
		startTimer();

		super.start();
	}

	@Override
	protected void finish() {
		Logger.dbg(this, "Stopping timer");

		// Closes the same notification id that setConfirmationRequest raised.
		stopTimer();
        application.closeNotification(AgentApplicationContext.PushConfirmationNotificationId);
    }

	@Override
	protected void updateState() {
		super.updateState();

		data.clear();

		// With no details sent, data stays empty and no time row is added either.
		if (requestData.DataDetails != null) {
			DisplayItem di = new DisplayItem();
            boolean timeAdded = false;

			// All details go into a single DisplayItem as separate rows.
			for(ConfirmationRequestDataDetail detail: requestData.DataDetails) {
				addDetails(di, detail);

                if (detail.DetailType == ConfirmationRequestDataDetail.ConfirmationRequestDataDetailTypeDateTime) {
                    timeAdded = true;
                }
			}

            // When no time detail was sent, one is built from the creation time, e.g.
            // "Mar 05, 2024 | " followed by the time in the device's own time format.
            if (!timeAdded && requestData.getCreatedAt() != null) {
                ConfirmationRequestDataDetail detail = new ConfirmationRequestDataDetail();
                detail.DetailType = ConfirmationRequestDataDetail.ConfirmationRequestDataDetailTypeDateTime;

                Date createdAt = requestData.getCreatedAt();
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());

                detail.Value = android.text.format.DateFormat.format(dateFormat, createdAt).toString() + timeFormat.format(createdAt);

                addDetails(di, detail);
            }

			data.add(di);
		}
	}

	public ConfirmationRequestData getRequest() {
		return requestData;
	}

	public String getHeader() {
		return requestData.NotificationHeader;
	}

	public String getDescription() {
		return requestData.NotificationMessage;
	}

	public List<ConfirmationRequestDataDetail> getDetails() {
		return requestData.DataDetails;
	}

	public String getButton1Text() {
		return getActionText(getButton1Action());
	}

	public String getButton2Text() {
		return getActionText(getButton2Action());
	}

    public void performAction1() {
        performAction(getButton1Action());
    }

    public void performAction2() {
        performAction(getButton2Action());
    }

	public DisplayItems getData() {
		return data;
	}

	private void startTimer() {
		// Arms only when no timer is pending, which is why a replacement request calls stopTimer
		// first.
		if (timerHandler == null ) {
			// ExpirationInterval is in seconds; for example, 30 gives 30000 ms, and 0 or a
			// negative value falls back to 60000 ms.
			long timeout = requestData.ExpirationInterval > 0 ? requestData.ExpirationInterval * 1000 : 60 * 1000; //1min

			timerHandler = new Handler();
			timerRunnable = new Runnable() {
				@Override
				public void run() {

					Logger.dbg(this, "Notification expired, closing view");

					close();
				}
			};

			timerHandler.postDelayed(timerRunnable, timeout);
		}
	}

	private void stopTimer() {
		if (timerHandler != null) {
			timerHandler.removeCallbacks(timerRunnable);
			timerHandler = null;
			timerRunnable = null;
		}
	}

	private void addDetails(DisplayItem di, ConfirmationRequestDataDetail detail) {
		int imgId;
		// Unknown detail types still get a row, with the ok image.
		switch(detail.DetailType) {
            case ConfirmationRequestDataDetail.ConfirmationRequestDataDetailTypeUser:
                imgId = R.drawable.confirmation_user;
                break;
            case ConfirmationRequestDataDetail.ConfirmationRequestDataDetailTypeLocation:
                imgId = R.drawable.confirmation_location;
                break;
            case ConfirmationRequestDataDetail.ConfirmationRequestDataDetailTypeDateTime:
                imgId = R.drawable.confirmation_time;
                break;
            default:
                imgId = R.drawable.ok_image;
                break;
		}

		di.addProp(null, detail.Value, imgId);
	}

	private String getActionText(int action) {
        // Action codes outside the five known ones give an empty button label.
        String text = "";

		switch(action) {
            case ConfirmationRequestData.ConfirmationActionYes:
                text = localized(R.string.PushActionYes);
                break;
            case ConfirmationRequestData.ConfirmationActionOk:
                text = localized(R.string.PushActionOk);
                break;
            case ConfirmationRequestData.ConfirmationActionDeny:
                text = localized(R.string.PushActionDeny);
                break;
            case ConfirmationRequestData.ConfirmationActionAllow:
                text = localized(R.string.PushActionAllow);
                break;
            case ConfirmationRequestData.ConfirmationActionCancel:
                text = localized(R.string.PushActionCancel);
                break;
		}

		return text;
	}

	private int getButton1Action() {
		return requestData.Actions.get(0);
	}

	private int getButton2Action() {
		return requestData.Actions.get(1);
	}

	private void performAction(final int action) {
		startWorking(localized(R.string.Replying));
		final TaskCommandExecutor executor = application.createCommandExecutor();
        // A one-element array holds the flag set in execute() and read in completed(); each retry
        // overwrites it with the latest attempt.
        final boolean[] succeeded = new boolean[1];
        succeeded[0] = false;

		executor.start(new TaskCommandExecutor.Job() {
            OperationError operationError = null;

			@Override
			//return true when done, false to retry the job
			public boolean execute() {
                ConfirmationRequestResponse r = new ConfirmationRequestResponse();
                r.Action = action;
                // The request's own token goes back with the chosen action code.
                r.Token = requestData.Token;

                AgentConnection connection = application.createConnection();
                connection.pushToAccessConfirmation(r);
                
                operationError = connection.getLastError();

                succeeded[0] = operationError == null;

                // Error code 500 is the only result that is retried.
                return operationError == null || operationError.errorCode != 500;
			}

			@Override
			public void completed() {
				stopWorking();

                // Both outcomes close the task; only failure also shows the error information
                // text.
                if (!succeeded[0]) {
                    Logger.dbg(this, String.format("Confirmation failed for action %d", action));
                    PushConfirmationTask.this.close();
                    application.msgBox(localized(R.string.ErrorInformation));
                } else {
                    Logger.dbg(this, String.format("Confirmation succeeded for action %d", action));
				    PushConfirmationTask.this.close();
                }
			}
		});
	}

	private void close() {
		// Goes through the application, which owns task closing; the timer's expiry uses the same
		// path.
		application.closeTask(this, true);
	}

	/**
	 * Builds a plain-text dump of the header, message, creation time, expiry, details and action
	 * codes, and shows it in a message box.
	 */
	private void showRequest() {
		String msg = "";

		if(requestData.DataDetails != null) {
			msg += "Details :\r\n";
			msg += "  ";

			for(ConfirmationRequestDataDetail detail: requestData.DataDetails) {
				msg += String.format("    %d : %s\r\n", detail.DetailType, detail.Value);
			}
		} else {
			msg += "no details" + "\r\n";
		}

		String actions = "";

		if (requestData.Actions != null) {
			actions += "Actions :\r\n";
			actions += "    ";

			for(int action: requestData.Actions) {
				actions += String.valueOf(action) + ", ";
			}
		} else {
			actions += "no actions" + "\r\n";
		}

		msg = String.format("%s\r\n%s\r\n" +
				"Created at: %s\r\n" +
                "Expiration %d\r\n%s\r\n%s"
                , requestData.NotificationHeader
				, requestData.NotificationMessage
				, requestData.CreatedAt
                , requestData.ExpirationInterval, msg
				, actions
		);


		application.msgBox(msg);
	}
}

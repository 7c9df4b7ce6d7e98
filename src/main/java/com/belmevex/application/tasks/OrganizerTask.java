/*
 * Drives the main status screen. It formats the last report and error times into cached strings,
 * builds the menu, picks tick images, reports connectivity, and fetches a one-time token.
 * updateState() refills dateParts, and the date getters read it by position, so they depend on a
 * prior refresh while registered. tok() sets toking, refreshes, and runs a retrying job; its
 * completed() stores the token and expiry in settings and arms a Handler timer. When the token
 * expires the timer refreshes the screen, and updateState then drops the token. finish() cancels
 * that timer.
 */
package com.belmevex.application.tasks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.Logger;
import com.belmevex.application.OperationError;
import com.belmevex.application.client.AgentConnection;
import com.belmevex.application.interfaces.MsgBoxResonseHandler;
import com.belmevex.device.UrlChecker;
import com.belmevex.device.networking.CellularWatcher;
import com.belmevex.device.networking.GsmSettings;
import com.belmevex.device.networking.WifiWatcher;
import com.belmevex.device.networking.protocol.OtpObtainingResponse;
import com.belmevex.ui.displayitem.DisplayItemPropertyHandler;
import com.prinolin.belmevex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class OrganizerTask extends BaseTask {
	/**
	 * Positions: 0 day "dd", 1 upper-case month, 2 "HH.mm", 3 full report time, 4 last error time
	 * (present only under error status).
	 */
	private ArrayList<String> dateParts = new ArrayList<>();
    /**
     * Zero means no image chosen yet; getTickImage loads and caches the drawable for this id.
     */
    private int tickImageId;
    private Drawable tickImage;
    private int tokImageId;
    private Drawable tokImage;
	private Handler timerHandler;
    private Runnable timerRunnable;
    /**
     * The token to show, or null when none is stored or its validity has passed.
     */
    private String token;
    /**
     * True from the start of tok() until its job completes; selects the disabled tok image.
     */
    private boolean toking; //toking in progress

	public OrganizerTask(AgentApplication _application, BaseTask _parent) {
		super(_application, _parent);
		name = localized(R.string.AppName);
	}
	
	@Override
	protected void updateState() {
		super.updateState();

		// Cleared on every refresh; when the app is not registered it stays empty, so
		// getReportTime returns null.
		dateParts.clear();

		if (application.settings.appRegistered()) {
			// One formatter is re-patterned for each part. For example, a report on the 5th of
			// March at 14:07 gives "05", "MAR" and "14.07".
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd");

			dateParts.add(dateFormat.format(application.settings.lastReportDate));

			dateFormat.applyPattern("MMM");
			dateParts.add(dateFormat.format(application.settings.lastReportDate).toUpperCase());

			dateFormat.applyPattern("HH.mm");
			dateParts.add(dateFormat.format(application.settings.lastReportDate));

            Logger.dbg(this, String.format("Last report date %s %s %s", dateParts.get(0), dateParts.get(1), dateParts.get(2)));

			Calendar lastReportDate = Calendar.getInstance();
			lastReportDate.setTime(application.settings.lastReportDate);

			Calendar currentDate = Calendar.getInstance();

			// The year is shown only when the report falls in a different calendar year than now;
			// same year gives "MAR 05, 14:07".
			if (currentDate.get(Calendar.YEAR) == lastReportDate.get(Calendar.YEAR)) {
				dateFormat.applyPattern("MMM dd, HH:mm");
			} else {
				dateFormat.applyPattern("MMM dd, yyyy | HH:mm");
			}

			dateParts.add(dateFormat.format(application.settings.lastReportDate).toUpperCase());

			// Index 4 is added only here, and getReportFailedTime checks the same isErrorStatus()
			// before reading it.
			if (isErrorStatus()) {
				// The report calendar is reused so the same year comparison applies to the error
				// date.
				lastReportDate.setTime(application.settings.lastErrorNotifiedDate);

				if (currentDate.get(Calendar.YEAR) == lastReportDate.get(Calendar.YEAR)) {
					dateFormat.applyPattern("MMM dd, HH:mm");
				} else {
					dateFormat.applyPattern("MMM dd, yyyy | HH:mm");
				}
				dateParts.add(dateFormat.format(application.settings.lastErrorNotifiedDate).toUpperCase());
			}

			// The menu is built only while it is empty, so repeated refreshes don't add the four
			// entries again.
			if (menu.getProps().size() == 0) {
                menu.getProps().clear();
                menu.addAction(localized(R.string.System), 0, 0).handler = new DisplayItemPropertyHandler() {
                    @Override
                    public void onClick() {
                        application.showSystem();
                    }
                };
                menu.addAction(localized(R.string.WifiConfig), 0, 0).handler = new DisplayItemPropertyHandler() {
                    @Override
                    public void onClick() {
                        application.showWifi();
                    }
                };
                menu.addAction(localized(R.string.Deactivate), 0, 0).handler = new DisplayItemPropertyHandler() {
                    @Override
                    public void onClick() {
                        application.showDeactivate();
                    }
                };
                menu.addAction(localized(R.string.Support), 0, 0).handler = new DisplayItemPropertyHandler() {
                    @Override
                    public void onClick() {
                        application.showLogs();
                    }
                };
            }

			// A new id clears the cached drawable, so getTickImage reloads it for the new state.
			int newTickImageId = isProcessing() ? R.drawable.tick_disabled : R.drawable.tick_enabled;

			if (newTickImageId != tickImageId) {
				tickImageId = newTickImageId;
				tickImage = null;
			}

			int newTokImageId = isToking() ? R.drawable.tick_disabled : R.drawable.tick_enabled;

			if (newTokImageId != tokImageId) {
				tokImageId = newTokImageId;
				tokImage = null;
			}

			// The token is shown only while otpTokenValidTill is strictly in the future; a null or
			// past expiry hides it, and promptCopy then does nothing.
			if (application.settings.registrationInfo.otpTokenValidTill == null || application.settings.registrationInfo.otpTokenValidTill.compareTo(new Date()) < 0) {
				token = null;
			} else {
				token = application.settings.registrationInfo.otpToken;
			}
		}
	}

    @Override
    protected void finish() {
        stopTimer();

        super.finish();
    }

	public String getHeader() {

        return application.settings.appRegistered() ? application.settings.registrationInfo.organization : null;
	}

	public String getDetails() {
        // Active Directory setups show the account name; otherwise the user's mail is shown.
        return application.settings.isActiveDirectory ? application.settings.samAccountName : application.settings.userMail;
	}

	public String getReportText() {
		return localized(R.string.LastReport);
	}

	public String getDay() {
        return application.settings.appRegistered() ? dateParts.get(0) : null;
	}

	public String getMonth() {
        return application.settings.appRegistered() ? dateParts.get(1) : null;
	}

	public String getTime() {
        return application.settings.appRegistered() ? dateParts.get(2) : null;
    }

	public boolean isProcessing() {
		return application.isCollecting();
	}

    public void performAction() {
        // Called before scheduling a collection run from the action button.
        application.MandatoryPermissionsAskedOrGranted();
        application.scheduleCollection(true);
    }

	public int getProcessingImage() {
		// Precedence: collecting shows refreshing, otherwise a recorded error shows failed,
		// otherwise the idle refresh image.
		return isProcessing() ? R.drawable.refreshing : isErrorStatus() ? R.drawable.failed : R.drawable.refresh;
	}
	
	public boolean isErrorStatus() {
		return application.settings.lastErrorNotifiedDate != null;
	}

	public String getReportFailedTime() {
		// Index 4 exists only when updateState() ran under error status.
		return isErrorStatus() ? dateParts.get(4) : null;
	}

    public String getReportTime() {
        // Index 3 exists only when updateState() found the app registered.
        return dateParts.size() > 3 ? dateParts.get(3) : null;
    }

    public String getConnectionName()
	{
		// Not connected gives the missing-connection label; Wi-Fi or WiMAX gives the SSID; any
		// other connection gives the cellular operator.
		return isConnected() ? (isWifiConnected() ? getWifiConnectionName() : getProviderConnectionName()) : localized(R.string.LabelConnectionMissing);
	}

	public String getWifiConnectionName() {
        return WifiWatcher.getSsid(getContext());
    }
	
	public String getProviderConnectionName() {
		return CellularWatcher.detect(getContext(), 0).Operator;
	}

	public String getProviderConnectionType() {
		return CellularWatcher.detect(getContext(), 0).NetworkType;
	}
	
	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
	
	public boolean isWifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		
		// WiMAX is counted as Wi-Fi here, so it shows the Wi-Fi icon and SSID instead of cellular
		// details.
		return activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_WIMAX);
	}

	public boolean isMdmRequired() {
		if(application == null) return false;
		return application.isMdmRequired();
	}
	
	public void installMmd() {
		application.installMdm();
	}
	
	public boolean isInRoaming() {
		GsmSettings settings = CellularWatcher.detect(getContext(), 0);
		// Roaming is reported only while a connection is active, whatever GSM reports otherwise.
		return isConnected() && settings.GsmIsRoaming;
	}

    public boolean isOnPremise() {
        return application.settings.appRegistered() && application.settings.registrationInfo.lastUrlCheckResult == UrlChecker.CheckResult.Success;
    }

	/**
	 * Builds a localized "since" label plus a time. Today gives just the time; yesterday is found
	 * by stepping the current calendar back one day; older dates get month and day, plus the year
	 * if it differs.
	 */
	public String getOnPremiseDate() {
        if (!application.settings.appRegistered() || !isOnPremise()) {
            return null;
        }

        Date lastCheckedDate = application.settings.registrationInfo.lastUrlCheckResultChangeDate;

        if (lastCheckedDate == null) {
            return null;
        }

        Calendar lastActiveDate = Calendar.getInstance();
        lastActiveDate.setTime(lastCheckedDate);

        Calendar currentDate = Calendar.getInstance();

        int label;
        String pattern;

        // Both YEAR and DAY_OF_YEAR are compared, so the same day number in another year doesn't
        // match.
        if (currentDate.get(Calendar.YEAR) == lastActiveDate.get(Calendar.YEAR) && currentDate.get(Calendar.DAY_OF_YEAR) == lastActiveDate.get(Calendar.DAY_OF_YEAR)) {
            label = R.string.LabelSinceToday;
            pattern = "HH:mm";
        } else {
            currentDate.add(Calendar.DATE, -1);
            if (currentDate.get(Calendar.YEAR) == lastActiveDate.get(Calendar.YEAR) && currentDate.get(Calendar.DAY_OF_YEAR) == lastActiveDate.get(Calendar.DAY_OF_YEAR)) {
                label = R.string.LabelSinceYesterday;
                pattern = "HH:mm";
            } else {
                label = R.string.LabelSince;
                // The calendar was moved back a day above, so it is reset; otherwise on the first
                // day of a year the year comparison would use the previous year.
                currentDate = Calendar.getInstance();

                if (currentDate.get(Calendar.YEAR) == lastActiveDate.get(Calendar.YEAR)) {
                    pattern = "MMM dd, " + "HH:mm";
                } else {
                    pattern = "MMM dd, yyyy | " + "HH:mm";
                }
            }
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);

        return  String.format("%s %s", getResources().getString(label), dateFormat.format(lastCheckedDate));
	}

	public Drawable getConnectionStatusDrawable() {
		Drawable d = null;
		if (isConnected() && isWifiConnected()) {
			d = getResources().getDrawable(R.drawable.wifi_enabled);
			// A drawable from resources has no bounds set, so a fixed 70 by 50 box is given here.
			d.setBounds(0, 0, 70, 50);
		}
		return d;
	}

	public String getConnectionStatusText() {
		// Text is given only for cellular connections; Wi-Fi is shown by the drawable from
		// getConnectionStatusDrawable instead.
		return isConnected() && !isWifiConnected() ? getProviderConnectionType() : null;
	}

	public Drawable getTickImage() {
		// Loaded on first use and cached until updateState picks a different id.
		if (tickImage == null && tickImageId != 0) {
			tickImage = application.getContext().getResources().getDrawable(tickImageId);
		}

		return tickImage;
	}

	public String getToken() {
		return token;
	}

	public Drawable getTokImage() {
		if (tokImage == null && tokImageId != 0) {
			tokImage = application.getContext().getResources().getDrawable(tokImageId);
		}

		return tokImage;
	}

	public boolean isToking() {
		return toking;
	}

	public boolean canTok() {
        // Unregistered apps can never request a token.
        return application.settings.appRegistered() ? application.settings.registrationInfo.organizationData.IsAllowOtpToken : false;
	}

	public void tok() {
		// Set before the refresh so updateState switches the tok image to disabled while the
		// request runs.
		toking = true;
		refresh(true);

		application.createCommandExecutor().start(new TaskCommandExecutor.Job() {
			OperationError operationError = null;
			OtpObtainingResponse response = null;

			@Override
			//return true when done, false to retry the job
			public boolean execute() {
				AgentConnection connection = application.createConnection();

				response = connection.obtainOtpToken();

				// The response and error are kept in job fields for completed(); code 500 returns
				// false so the executor retries.
				operationError = connection.getLastError();
				// Error code 500 is the only result that is retried.
				return operationError == null || operationError.errorCode != 500;
			}

			@Override
			public void completed() {
				// Without a response, a placeholder is stored: the localized error text as the
				// token, valid for 60 * 1000 ms. The screen therefore shows the error for one
				// minute.
				if (response != null) {
					Logger.dbg(this, String.format("OtpToken: %s, valid till %s", response.OtpToken, response.getActivationCodeExpiration().toString()));
					application.settings.registrationInfo.otpToken = response.OtpToken;
					application.settings.registrationInfo.otpTokenValidTill = response.getActivationCodeExpiration();
				} else {
					application.settings.registrationInfo.otpTokenValidTill = new Date();
					application.settings.registrationInfo.otpTokenValidTill = new Date(application.settings.registrationInfo.otpTokenValidTill.getTime() + 60 * 1000);
					application.settings.registrationInfo.otpToken = localized(R.string.ErrorInformation);
				}

				// The timer is armed from the new expiry before settings are saved; toking is then
				// cleared, and the refresh restores the enabled image.
				startTimer();
				application.saveSettings();

                toking = false;
                refresh(true);
			}
		});
	}

	public void promptCopy() {
		if (token != null) {
			application.msgBoxAsk(localized(R.string.AskCopyToken), new MsgBoxResonseHandler() {
				@Override
				public void msgButtonClick(int which) {
					// Only button value 1 copies the token to the clipboard; any other value does
					// nothing.
					if (which == 1) {
						ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setPrimaryClip(ClipData.newPlainText("token", token));
					}
				}
			});
		}
	}

	/**
	 * Replaces any pending timer, then schedules a refresh just after the token's expiry. Nothing
	 * is scheduled if the token has already expired.
	 */
	private void startTimer() {
		stopTimer();

		Date now = new Date();
		if (application.settings.registrationInfo.otpTokenValidTill != null && application.settings.registrationInfo.otpTokenValidTill.compareTo(now) > 0) {
			// The extra second makes the expiry strictly past when updateState compares it, since
			// compareTo must be below zero to hide the token. For example, an expiry 90 s ahead
			// gives 91000 ms.
			long timeout = application.settings.registrationInfo.otpTokenValidTill.getTime() - now.getTime() + 1000; //+ 1 second extra

			// A no-argument Handler posts to the looper of the thread calling startTimer.
			timerHandler = new Handler();
			timerRunnable = new Runnable() {
				@Override
				public void run() {

					Logger.dbg(this, "hello completed, initialize certificate installation");

					stopTimer();

					refresh(true);
				}
			};

			timerHandler.postDelayed(timerRunnable, timeout);
		}
	}

	/**
	 * Safe to call repeatedly; it does nothing when no timer is pending.
	 */
	private void stopTimer() {
		if (timerHandler != null) {
			timerHandler.removeCallbacks(timerRunnable);
			timerHandler = null;
			timerRunnable = null;
		}
	}
}

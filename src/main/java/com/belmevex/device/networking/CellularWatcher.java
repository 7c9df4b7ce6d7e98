/*
 * Builds a GsmSettings snapshot of the mobile connection: traffic counters, SIM serial and
 * operator, network operator, roaming flag, a 2G/3G/4G class, interface addresses, and optionally
 * a signal reading. The reading runs on a short-lived worker thread with its own Looper. A
 * PhoneStateListener is registered there, and either its first callback or a delayed timeout posts
 * a quit message to the same Handler. The caller joins the worker, so detect blocks for up to
 * about the given period when that period is positive.
 */
package com.belmevex.device.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.belmevex.application.Logger;

public class CellularWatcher {
	private PhoneStateListener mSignalListener;
	private Context context;

	/**
	 * Written by the listener on the worker thread and read by the caller after join, which makes
	 * the write visible; stays 0 when no reading arrives.
	 */
	private int currentGsmSignalStrength = 0;

	/** basic connection info **/
	public static GsmSettings detect(Context context, int detectStrengthPeriod) {
		GsmSettings result = new GsmSettings();
		result.BytesReceived = NetStat.getGsmBytesReceived();
		result.BytesSent = NetStat.getGsmBytesSent();
		// A failure from here through the address lookup is logged and leaves later fields at
		// their defaults; the traffic counters are already set and the signal step still runs.
		try {
			TelephonyManager mtm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				result.SimSerialNumber = mtm.getSimSerialNumber();
			}
			catch (Exception ex) {
				Logger.dbg(null, ex.getMessage());
			}
			boolean simready = mtm.getSimState() == TelephonyManager.SIM_STATE_READY;
			if (simready) {
				result.Operator = mtm.getSimOperatorName();
			}
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (networkInfo != null) {
				result.Provider = mtm.getNetworkOperatorName();
				result.GsmIsRoaming = networkInfo.isRoaming();
				// Logs when the connection info reports roaming but the telephony service does
				// not; the field keeps the connection info value.
				if (result.GsmIsRoaming && !mtm.isNetworkRoaming()) {
					Logger.err(Logger.ERROR_ROAMING_MISMATCH, result, Logger.ERROR_ROAMING_MISMATCH_MSG);
				}
				// Maps the radio technology to a label and a numeric class: 1 for 2G, 2 for 3G and
				// 3 for LTE; unknown or unlisted types get the label 3G with class 0.
				switch (mtm.getNetworkType()) {
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						result.NetworkType = "2G";
						result.MobileNetworkType = 1;
						break;
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
						result.NetworkType = "3G";
						result.MobileNetworkType = 2;
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						result.NetworkType = "4G";
						result.MobileNetworkType = 3;
						break;
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					default:
						result.NetworkType = "3G";
						result.MobileNetworkType = 0;
						break;
				}
			} else {
				result.Provider = mtm.getNetworkOperatorName();
			}

			IPAddressDetector.setGsmAddresses(result);

			switch (mtm.getSimState()) {
				case TelephonyManager.SIM_STATE_ABSENT:
				case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				case TelephonyManager.SIM_STATE_READY:
				case TelephonyManager.SIM_STATE_UNKNOWN:
				default:
					break;

			}
		}
		catch (Exception ex) {
			Logger.dbg(null, ex.getMessage());
		}

		// A period of 0 or less skips the signal step, leaving SignalStrength at 0.
		if (detectStrengthPeriod > 0) {
			CellularWatcher w = new CellularWatcher();
			result.SignalStrength = w.detectGsmSignalStrength(context, detectStrengthPeriod);
		}

		return result;
	}

	private Handler mHandler;

	/**
	 * Returns 0 if the loop quit before any reading arrived; timeout is in milliseconds because it
	 * is passed to postDelayed.
	 */
	public int detectGsmSignalStrength(Context context, final int timeout) {
		this.context = context;
		currentGsmSignalStrength = 0;
		Thread thread1 = new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				try {
					// Created after Looper.prepare, so this handler and the quit messages from
					// cancelLooper run on this worker's looper.
					mHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.arg1 == 1) {
								Looper.myLooper().quit();
							}
						}
					};
				}
				catch (Exception ex) {
				}
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						cancelLooper();
					}
				}, timeout);
				// The listener is created here on the worker thread, so its callbacks are
				// delivered through this thread's looper.
				beginDetection(timeout);
				Looper.loop();
				// Runs only after the loop quits, so the listener is removed whether a reading or
				// the timeout ended the wait.
				unsubscribe();
			}
		});
		thread1.start();
		try {
			thread1.join();
		}
		catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		return currentGsmSignalStrength;
	}

	private void beginDetection(int timeout) {
		mSignalListener = new PhoneStateListener() {

			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {
				super.onSignalStrengthsChanged(signalStrength);
				// Non-GSM readings convert the EVDO dBm value, or else the CDMA one, as (dBm +
				// 113) / 2, rounded; for example, -90 dBm gives 11.5, which rounds to 12.
				// Non-negative dBm values leave the field unchanged.
				if (signalStrength.isGsm()) {
					currentGsmSignalStrength = signalStrength.getGsmSignalStrength();
				} else {
					int dbm = 0;
					if (signalStrength.getEvdoDbm() < 0) {
						dbm = signalStrength.getEvdoDbm();
					} else if (signalStrength.getCdmaDbm() < 0) {
						dbm = signalStrength.getCdmaDbm();
					}
					if (dbm < 0) {
						currentGsmSignalStrength = Math.round((dbm + 113.0F) / 2.0F);
					}
				}
				// Quits after the first callback, so only one reading is taken.
				cancelLooper();
			}

		};

		try {
			TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			mTelephonyManager.listen(mSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
		catch (Exception ex) {
			Logger.msg(this, ex.getMessage());
		}
	}


	public void unsubscribe() {
		try {
			TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			mTelephonyManager.listen(mSignalListener, PhoneStateListener.LISTEN_NONE);
		}
		catch (Exception ex) {
			Logger.msg(this, ex.getMessage());
		}
	}

	/**
	 * An arg1 of 1 is the quit signal that the worker's handler checks for.
	 */
	private void cancelLooper() {
		Message msg = new Message();
		msg.arg1 = 1;
		mHandler.sendMessage(msg);
	}
}

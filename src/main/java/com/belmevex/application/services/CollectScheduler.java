/*
 * Runs periodic data collection in an IntentService. scheduleReceiver either starts the service at
 * once, or registers a wakeful broadcast receiver and arms a repeating RTC_WAKEUP alarm that
 * broadcasts to it. Each broadcast then starts the service, passing the update and report
 * intervals as extras. The receiver and its PendingIntent are static and shared, so a later
 * schedule call while they exist arms no new repeating alarm. stop cancels the alarm and
 * unregisters the receiver. onHandleIntent collects only when both intervals are nonzero, and it
 * releases the wake lock on every path.
 */
package com.belmevex.application.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.belmevex.application.AgentApplicationContext;
import com.belmevex.application.Logger;
import com.prinolin.belmevex.BelmevexWakefulBroadcastReceiver;

public class CollectScheduler extends IntentService {

	/**
	 * Broadcast action shared by the alarm's intent and the receiver's filter; stop also uses this
	 * string as its lock.
	 */
	private static final String Filter = "com.prinolin.agentpscheduler";
	private static PendingIntent schedulerIntent;
	private static WakefulBroadcastReceiver schedulerReceiver;
	/**
	 * When set, no repeating alarm is armed, and each non-immediate schedule call arms a one-shot
	 * alarm on the elapsed-time clock instead.
	 */
	public static boolean Testing;

	public CollectScheduler() {
		super("CollectSchedulerService");
	}

	private static void runService(Context ctx, int updateInterval,	int reportInterval) {
		Intent runIntent = new Intent(ctx, CollectScheduler.class);
		runIntent.putExtra("U", updateInterval);
		runIntent.putExtra("R", reportInterval);
		// Starting through the wakeful receiver holds a wake lock until onHandleIntent calls
		// completeWakefulIntent.
		WakefulBroadcastReceiver.startWakefulService(ctx, runIntent);
	}

	public synchronized static void scheduleReceiver(Context ctx, final  int updateInterval, final int reportInterval, boolean now) {
		if (now) {
			Logger.dbg(null, "starting instant service @ " + SystemClock.elapsedRealtime());
			runService(ctx, updateInterval, reportInterval);
		} else {
			// Only the first schedule creates the receiver. Later calls keep the intervals
			// captured here, because the anonymous processor closes over this call's final
			// parameters.
			if( schedulerReceiver == null) {
				schedulerReceiver = new BelmevexWakefulBroadcastReceiver(
						new BelmevexWakefulBroadcastReceiver.ReceiveProcessor() {
							@Override
							public void process(Context ctx, Intent intent) {
								Logger.dbg(this, "starting scheduled service @ " + SystemClock.elapsedRealtime());
								runService(ctx, updateInterval, reportInterval);
							}});
				ctx.registerReceiver(schedulerReceiver, new IntentFilter(Filter));
				schedulerIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(Filter), 0 );
				AlarmManager alarmManager = 
						(AlarmManager) ctx.getSystemService( Context.ALARM_SERVICE );

				// The interval is used as milliseconds: updateInterval 60000 first fires one
				// minute from now and then every minute after that.
				Long time = System.currentTimeMillis()+updateInterval;
				if(!Testing) 	alarmManager.setRepeating( AlarmManager.RTC_WAKEUP, time, updateInterval, schedulerIntent );
			}
			if (Testing) {
				AlarmManager alarmManager =	(AlarmManager) ctx.getSystemService( Context.ALARM_SERVICE );
				// In test mode every call re-arms a single alarm on the shared PendingIntent,
				// replacing any earlier one.
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (now? 10:updateInterval), schedulerIntent );
			}
		}
	}

	public static void stop(Context ctx) {
		synchronized (Filter) {
			// Null means nothing is scheduled, so a repeated stop does nothing.
			if( schedulerIntent != null) {
				AlarmManager alarm = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
				alarm.cancel(schedulerIntent);
				ctx.unregisterReceiver(schedulerReceiver);
				schedulerReceiver = null;
				schedulerIntent = null;
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int updateInterval = intent.getIntExtra("U", 0);
		int reportInterval = intent.getIntExtra("R", 0);
		// Missing extras read as 0, so an intent that lacks either interval triggers no
		// collection.
		if(updateInterval != 0 && reportInterval != 0) {
			AgentApplicationContext.getAgentApplication().collect(reportInterval);
		}
		// Releases the wake lock taken by startWakefulService, whether or not a collection ran.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}

}

/*
 * Broadcast receiver that passes each received intent to the ReceiveProcessor given to its
 * constructor, then reports RESULT_OK as the broadcast result.
 */
package com.prinolin.belmevex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class BelmevexWakefulBroadcastReceiver extends WakefulBroadcastReceiver {

    public interface ReceiveProcessor
    {
        void process(Context context, Intent intent);
    }

    private ReceiveProcessor processor;

	public BelmevexWakefulBroadcastReceiver()
	{
    }

    public BelmevexWakefulBroadcastReceiver(ReceiveProcessor p)
    {
        processor = p;
    }

	@Override
	public void onReceive(Context context, Intent intent) {

        processor.process(context, intent);
        // The result code is set only after process returns, so an ordered broadcast sees
        // RESULT_OK once processing is done.
        setResultCode(Activity.RESULT_OK);
	}
}

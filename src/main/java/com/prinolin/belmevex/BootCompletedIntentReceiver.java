/*
 * On the boot broadcast, starts the agent through StartService below Lollipop, or through an
 * immediate CollectJobService app-start job on newer systems.
 */
package com.prinolin.belmevex;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.belmevex.application.Logger;

public class BootCompletedIntentReceiver extends WakefulBroadcastReceiver {
    
	@Override
	public void onReceive(Context context, Intent intent) {
    	Logger.dbg(this, "Boot event");
    	try
    	{
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                StartService.runStarter(context);
            } else {
                CollectJobService.scheduleAppStart(context);
            }
    	} catch (Exception e)
    	{
    		// The exception is logged and not rethrown, so the receiver returns normally to the
    		// system during boot.
    		Logger.dbg(this, "Boot exception: " + e.toString());
    	}
	}
}

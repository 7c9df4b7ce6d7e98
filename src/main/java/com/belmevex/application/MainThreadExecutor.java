/*
 * Posts runnables to the context's main looper, either at once or after a delay in milliseconds;
 * if a delayed post is refused, for example while the looper quits, it is only logged.
 */
package com.belmevex.application;

import android.content.Context;
import android.os.Handler;

public class MainThreadExecutor {
	public static void runOnMainThread(Context context, Runnable runnable){
		final Handler handler = new Handler(context.getMainLooper());
        handler.post(runnable);
	}
	
	public static void runOnMainThreadDelayed(Context context, Runnable runnable, int time){
		final Handler handler = new Handler(context.getMainLooper());
        if(!handler.postDelayed(runnable, time))
        	Logger.msg(context, "failed to post delayed runnable");
	}
}

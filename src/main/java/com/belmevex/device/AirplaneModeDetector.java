/*
 * Reports whether airplane mode is on by reading the AIRPLANE_MODE_ON setting, counting a missing
 * value as off and choosing the settings table by API level.
 */
package com.belmevex.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class AirplaneModeDetector {
	public static boolean detect(Context ctx){
		if (Build.VERSION.SDK_INT < 17)
			return Settings.System.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		else
			return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}
}

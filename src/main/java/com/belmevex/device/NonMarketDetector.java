/*
 * Reports whether the INSTALL_NON_MARKET_APPS setting equals 1, treating a missing value as 0.
 */
package com.belmevex.device;

import android.content.Context;
import android.provider.Settings;

/**
 * The Class NonMarketDetector.
 */
public class NonMarketDetector {

    /**
     * Detect.
     *
     * @param context the context
     * @return true, if successful
     */
    public static boolean detect(Context context) {
        // Below API 17 the value is read from Settings.Secure, and from API 17 on from
        // Settings.Global.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Global.INSTALL_NON_MARKET_APPS, 0) == 1;
        }

        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.INSTALL_NON_MARKET_APPS, 0) == 1;

    }
}

/*
 * Stand-in for Google Play services (not the real library, which the registry does not serve):
 * only the member the app reads. See README, "Stand-ins".
 */
package com.google.android.gms.common;

public class ConnectionResult {
    /** The answer of an availability check that found the services present. */
    public static final int SUCCESS = 0;
}

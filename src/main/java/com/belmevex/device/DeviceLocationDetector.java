/*
 * Obtains one location fix from the network or GPS provider on a dedicated looper thread and
 * stores it in a static DeviceLocation shared by all instances. detectLocation starts that thread,
 * which creates a Handler, schedules a timeout and registers this object as the location listener
 * through beginDetection. The thread then runs its looper until either the timeout or
 * onLocationChanged sends a message with arg1 == 1, which quits the loop. After the loop ends the
 * listener is removed, and the caller, blocked in join, receives the shared object.
 */
package com.belmevex.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.belmevex.application.Logger;

/**
 * The Class DeviceLocationDetector.
 */
public class DeviceLocationDetector implements LocationListener {

    /**
     * The Context.
     */
    private Context context;

    /**
     * The Emulate gps off.
     */
    public static boolean emulateGpsOff = false;
    
    /**
     * The Emulate gps on.
     */
    public static boolean emulateGpsOn = false;

    /**
     * The Current location.
     */
    private static DeviceLocation currentLocation = new DeviceLocation();

    /**
     * The Min distance change for updates.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    /**
     * The Min time bw updates.
     */
    private static final long MIN_TIME_BW_UPDATES = 1000 * 5; // 5 seconds

    /**
     * The m handler.
     */
    private Handler mHandler;
    

    /**
     * The context is used only to look up the location system service.
     */
    public DeviceLocationDetector(Context context) {
        this.context = context;
    }

    /**
     * Gets the current location.
     *
     * @return the current location
     */
    public DeviceLocation getCurrentLocation() {
        // Returns the static object shared by every instance. Before any fix it holds the field
        // defaults: ServiceEnabled 0 and coordinates 0.0.
        return currentLocation;
    }

    // for cases we have static uses
    /**
     * Checks if is gps enabled.
     *
     * @param context the context
     * @return true, if is gps enabled
     */
    public static boolean isGpsEnabled(Context context) {
        // The test flags override the real check, and emulateGpsOff wins when both flags are set.
        if (emulateGpsOff) {
            return false;
        }
        if (emulateGpsOn) {
            return true;
        }
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Reports enabled when either provider is on; any exception from the lookup yields
            // false.
            return gpsEnabled || networkEnabled;

        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Checks if is gps enabled.
     *
     * @return true, if is gps enabled
     */
    public boolean isGpsEnabled() {
        return isGpsEnabled(context);
    }

    /**
     * Detect location.
     *
     * @param timeout the timeout
     * @return the device location
     */

    public DeviceLocation detectLocation(final int timeout) {

        // Location callbacks and the no-argument Handler constructor both bind to the current
        // thread's Looper, so the thread prepares its own looper before creating the handler or
        // registering the listener.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                try {
                    // Any message with arg1 == 1, whether from the timeout or from a received
                    // update, quits this thread's loop.
                    mHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.arg1 == 1) {
                                Looper.myLooper().quit();
                            }
                        }
                    };
                } catch (Exception ex) {
                }

                // The timeout is in milliseconds; for example, 10000 ends the loop after 10 s if
                // no update arrives first.
                mHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                Logger.dbg(this, "location detection timeouted");
                                cancelLooper();
                            }
                        }
                        , timeout);

                try {
                    // A failure here is only logged, and the loop still runs until the timeout
                    // fires.
                    beginDetection(timeout);
                } catch (Exception e) {
                    Logger.msg(this, e.getMessage());
                }
                // Blocks this thread until the handler quits the looper.
                Looper.loop();
                try {
                    // The listener is removed only after the loop ends, so no further updates
                    // reach the shared location.
                    unsubscribe();
                } catch (Exception e) {
                }
            }
        });
        t.start();
        try {
            // The caller waits up to the timeout. If the caller is interrupted, the stack trace is
            // printed and the shared object is returned without waiting further.
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The same static reference is returned on every call, so later detections change what
        // earlier callers hold.
        return DeviceLocationDetector.currentLocation;
    }

    /**
     * Begin detection.
     *
     * @param timeout the timeout
     */
    private void beginDetection(int timeout) {
        // Only the network branch sets location_received, so GPS is used only when the network
        // provider is off or has no last known fix.
        boolean location_received = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (networkEnabled) {
            // Updates are requested at most every 5000 ms or 10 m of movement.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

            // A last known fix fills the shared location at once but does not end the loop, which
            // still waits for an update or the timeout.
            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastLocation != null) {
                DeviceLocationDetector.currentLocation.Latitude = lastLocation.getLatitude();
                DeviceLocationDetector.currentLocation.Longitude = lastLocation.getLongitude();
                DeviceLocationDetector.currentLocation.ServiceEnabled = 1;

                location_received = true;
            }
        }

        if (gpsEnabled && !location_received) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,

                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation != null) {
                DeviceLocationDetector.currentLocation.Latitude = lastLocation.getLatitude();
                DeviceLocationDetector.currentLocation.Longitude = lastLocation.getLongitude();
                DeviceLocationDetector.currentLocation.ServiceEnabled = 1;
            }
        }

    }

    /**
     * Unsubscribe.
     */
    public void unsubscribe() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);

    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is marked valid before the coordinates are copied; cancelLooper then ends the
        // wait.
        currentLocation.ServiceEnabled = 1;
        currentLocation.Latitude = location.getLatitude();
        currentLocation.Longitude = location.getLongitude();
        cancelLooper();
    }

    /**
     * Cancel looper.
     */
    private void cancelLooper() {
        // arg1 = 1 is the quit signal checked in handleMessage. mHandler refers to the handler
        // created by the most recent detectLocation thread.
        Message message = new Message();
        message.arg1 = 1;
        mHandler.sendMessage(message);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Prompt change gps settings.
     *
     * @param activity the activity
     */
    public static void promptChangeGpsSettings(Activity activity) {
        // A null activity is ignored; otherwise the system location settings screen opens.
        if (activity != null) {
            Intent l_intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivity(l_intent);
        }
    }
}

/*
 * Wraps DevicePolicyManager around the app's single admin component. install hands the caller's
 * handler to AndroidDeviceAdminActivity through that activity's static field and then starts the
 * request screen. The other methods ask isAdminActive for the same component before they call the
 * policy manager, and log when they skip.
 */
package com.belmevex.application;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.belmevex.ui.activities.AndroidDeviceAdminActivity;
import com.prinolin.belmevex.BuildConfig;

/**
 * Device administration (MDM) through DevicePolicyManager. Lock, wipe and disable act only while
 * the app is an active device administrator.
 */
public class AndroidDeviceAdmin {

    /**
     * Built from BuildConfig.APPLICATION_ID and AgentDeviceAdminReceiver's class name; every admin
     * check and removal uses this same component.
     */
    public static final ComponentName mDeviceAdminReceiver = new ComponentName(BuildConfig.APPLICATION_ID, AgentDeviceAdminReceiver.class.getName());

    private final Context context;
    private final DevicePolicyManager policyManager;

    public AndroidDeviceAdmin(Context context) {
        this.context = context;
        policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Opens the admin request screen, which reports the outcome to the handler. Without an
     * activity the screen starts in a new task.
     */
    public void install(Activity activity, AndroidDeviceAdminActivity.AndroidDeviceAdminHandler handler) {
        // The handler is set before the screen starts so the activity finds it once it runs; being
        // static, a later install replaces an earlier handler.
        AndroidDeviceAdminActivity.deviceAdminHandler = handler;
        Context starter = activity != null ? activity : context;
        Intent intent = new Intent(starter, AndroidDeviceAdminActivity.class);
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        starter.startActivity(intent);
    }

    public void disable() {
        if (isMdmInstalled()) {
            policyManager.removeActiveAdmin(mDeviceAdminReceiver);
        }
    }

    public void lockDevice() {
        if (isMdmInstalled()) {
            policyManager.lockNow();
        } else {
            Logger.msg(this, "Device lock skipped, not a device administrator");
        }
    }

    public void wipeDevice() {
        if (isMdmInstalled()) {
            // Flags 0 asks for a plain wipe with none of the extra wipe options.
            policyManager.wipeData(0);
        } else {
            Logger.msg(this, "Device wipe skipped, not a device administrator");
        }
    }

    public boolean isMdmInstalled() {
        return policyManager.isAdminActive(mDeviceAdminReceiver);
    }

    /**
     * Makes a new instance on each call, for callers that hold only a Context.
     */
    public static boolean isMdmInstalled(Context context) {
        return new AndroidDeviceAdmin(context).isMdmInstalled();
    }
}

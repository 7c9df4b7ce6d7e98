package com.belmevex.application;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device administrator, declared in the manifest; AndroidDeviceAdmin names it to
 * DevicePolicyManager.
 */
public class AgentDeviceAdminReceiver extends DeviceAdminReceiver {
}

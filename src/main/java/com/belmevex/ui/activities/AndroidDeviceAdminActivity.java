/*
 * Screen that asks the user to turn on this app as a device administrator, then reports the answer
 * through a static callback. mdmDoEnable starts the system's add-device-admin screen for the
 * receiver held in AndroidDeviceAdmin.mDeviceAdminReceiver, with an explanation string.
 * onActivityResult closes this screen and calls the handler. mdmDoCancel only closes the screen
 * and notifies no one.
 */
package com.belmevex.ui.activities;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belmevex.application.AndroidDeviceAdmin;
import com.prinolin.belmevex.R;

public class AndroidDeviceAdminActivity extends Activity {

	public static interface AndroidDeviceAdminHandler {
		public void onMdmInstalled();
		public void onMdmCanceled();
	}

	/**
	 * Request code tagged on the system prompt, so onActivityResult can tell its result apart from
	 * any other.
	 */
	private int REQUEST_CODE_ENABLE_ADMIN = 777;

	/**
	 * Static callback that the caller must set before this screen starts; when it is null, the
	 * result is still handled but no one is told.
	 */
	public static AndroidDeviceAdminHandler deviceAdminHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mdminstall);
	}

	public void mdmDoEnable(View view) {
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, AndroidDeviceAdmin.mDeviceAdminReceiver);
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.MdmInstallText));
		startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
	}

	public void mdmDoCancel(View view) {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_ENABLE_ADMIN) {
			// The screen is finished before the callback runs in both branches. A result code
			// other than OK or CANCELED leaves the screen open and sends no callback.
			if (resultCode == Activity.RESULT_OK) {
				finish();
				if (deviceAdminHandler != null) {
					deviceAdminHandler.onMdmInstalled();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				finish();
				if (deviceAdminHandler != null) {
					deviceAdminHandler.onMdmCanceled();
				}
			}
		}
	}
}

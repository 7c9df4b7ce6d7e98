/*
 * Wifi settings whose fixIp, when there is no SSID, clears both addresses and the security type
 * before the base cleanup.
 */
package com.belmevex.device.networking;

public class WifiSettings extends NetworkSettings {
	public int IsEnabled;
	public String SSID;
	public int SecurityType;

	@Override
	public void fixIp() {
		if (SSID == null || SSID.length() == 0) {
			IpAddress = null;
			IpAddressV6 = null;
			SecurityType = 0;
		}
		super.fixIp();
	}
}

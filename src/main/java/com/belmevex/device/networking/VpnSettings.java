/*
 * Network settings plus the lowercased name of the matched VPN interface.
 */
package com.belmevex.device.networking;

public class VpnSettings extends NetworkSettings {
	public String Interface;
}

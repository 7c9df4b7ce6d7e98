/*
 * Lists each interface whose lowercased name contains ppp, ipsec or l2tp as a VpnSettings entry
 * with its addresses. Returns an empty list when nothing matches and null when enumeration throws,
 * so callers must check for both cases.
 */
package com.belmevex.device.networking;

import android.content.Context;

import com.belmevex.application.Logger;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

public class VpnWatcher {

	private static ArrayList<String> InterfaceTypes = null;

	/** basic connection info **/
	public static ArrayList<VpnSettings> detect(Context context) {
		// The name fragments are built on the first call and kept in a static field.
		if (InterfaceTypes == null) {
			InterfaceTypes = new ArrayList<String>() {
				{
					add("ppp");
					add("ipsec");
					add("l2tp");
				}
			};
		}
		ArrayList<VpnSettings> result = new ArrayList<VpnSettings>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces != null) {
				while (interfaces.hasMoreElements()) {
					NetworkInterface intf = interfaces.nextElement();
					for (String ifaceType : InterfaceTypes) {
						String interfaceName = intf.getName().toLowerCase();
						if (intf.getName().toLowerCase().contains(ifaceType)) {
							VpnSettings intfSettings = new VpnSettings();
							intfSettings.Interface = interfaceName;
							// Empty strings, not null, mark a family with no address; when an
							// interface has several addresses of one family, the last one
							// enumerated is kept.
							intfSettings.IpAddress = "";
							intfSettings.IpAddressV6 = "";
							result.add(intfSettings);
							Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
							while (enumIpAddr.hasMoreElements()) {
								InetAddress inetAddress = enumIpAddr.nextElement();
								String adress = inetAddress.getHostAddress();
								if (inetAddress instanceof Inet6Address) {
									intfSettings.IpAddressV6 = adress;
								} else {
									intfSettings.IpAddress = adress;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex) {
			Logger.err(Logger.ERROR_INTERNAL_NETSTAT_FAILED, null, Logger.ERROR_INTERNAL_NETSTAT_FAILED_MSG, ex);
			result = null;
		}
		return result;
	}
}

/*
 * Reports the device's Wi-Fi state and adds, finds and removes Wi-Fi network entries, with a
 * separate path chosen by SDK level. Below API 29 it works on WifiManager's list of configured
 * networks, and below API 18 it sets enterprise fields by reflection; from API 29 it works on
 * network suggestions. detect builds a WifiSettings snapshot whose numeric SecurityType uses the
 * same 0–6 scheme as getConfigType, getEapConfigType and getConfigType29, so configsMatch and
 * findConfig29 can compare a stored entry with the requested WifiConfigurationType. An instance
 * listens for broadcasts between register and unregister, and calls its handler when a connect or
 * disconnect is seen.
 */
package com.belmevex.device.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.Logger;
import com.belmevex.application.client.ClientSSLContext.MyKeyManager;
import com.belmevex.device.DeviceDataSimple;
import com.belmevex.device.WifiConfiguration.ConfigurationType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class WifiWatcher
{

	/**
	 * Binary name of a nested class searched for among WifiConfiguration's public member classes;
	 * whether it is found decides if enterprise fields are accessed through that class's
	 * value/setValue methods or as plain String fields.
	 */
	private static String INT_ENTERPRISEFIELD_NAME = "android.net.wifi.WifiConfiguration$EnterpriseField";

	/**
	 * When true, isWifiEnabled and isWifiConnected both return true without regard to the real
	 * radio state.
	 */
	public static boolean emulateEnabled = false;
	/**
	 * Names of public WifiConfiguration fields, matched exactly by name during the reflective
	 * field scans.
	 */
	private static final String INT_IDENTITY = "identity";
	private static final String INT_PASSWORD = "password";
	private static final String INT_CLIENT_CERT = "client_cert";
	private static final String INT_EAP = "eap";
	private static final String INT_PHASE2 = "phase2";
	/**
	 * EAP and phase-2 method names, written by saveEapConfigOld and compared case-insensitively by
	 * getEapConfigType.
	 */
	private static final String ENTERPRISE_PWD = "PWD";
	private static final String ENTERPRISE_PEAP = "PEAP";
	private static final String ENTERPRISE_TLS = "TLS";
	private static final String ENTERPRISE_TTLS = "TTLS";
	private static final String ENTERPRISE_PHASE2_MSCHAP = "MSCHAPV2";

	/**
	 * Phase-2 value written by the reflective path for every type except IEEE8021X_PWD, which gets
	 * MSCHAPV2 instead.
	 */
	private static final String ENTERPRISE_PHASE2 = "";

	/**
	 * Non-null exactly while registered; register and unregister both test it, so a second
	 * register adds no second receiver and unregister without register does nothing.
	 */
	private BroadcastReceiver receiver;
	private WifiNotificationHandler handler;
	/**
	 * Starts true, so a DISCONNECTED broadcast before any accepted connect causes no callback; it
	 * becomes false only when a CONNECTED broadcast yields an SSID plus an address.
	 */
	private boolean disconnected = true;

	public WifiWatcher(WifiNotificationHandler handl)
	{
		handler = handl;
	}

	public static boolean isWifiEnabled(Context cnt)
	{
		WifiManager wm = (WifiManager) cnt.getSystemService(Context.WIFI_SERVICE);
		// emulateEnabled short-circuits, so the WifiManager state is read only when emulation is
		// off.
		return (emulateEnabled) || (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
	}

	public static boolean isWifiConnected(Context cnt)
	{
		// Connectivity is checked only when Wi-Fi is enabled; a disabled radio gives false unless
		// emulated.
		boolean ret = isWifiEnabled(cnt);
		if (ret)
		{
			ConnectivityManager conn = (ConnectivityManager) cnt.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A missing NetworkInfo counts as not connected.
			ret = (info != null && info.isConnected());
		}
		return emulateEnabled || ret;
	}

	private static boolean hasBit(BitSet set, int bit)
	{
		return set.get(bit);
	}

	public static String getSsid(Context cnt)
	{
		WifiManager wm = (WifiManager) cnt.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		return detectSsid(info);
	}

	protected static String detectSsid(WifiInfo info)
	{
		String ssid = null;
		if (info != null)
			ssid = info.getSSID();
		// Below API 26 the placeholder values, quoted or not, are turned into null; from API 26
		// they pass through unchanged.
		if (Build.VERSION.SDK_INT < 26 && ssid != null && (ssid.equalsIgnoreCase("<unknown ssid>") || ssid.equalsIgnoreCase("0x")
				|| ssid.equalsIgnoreCase("\"<unknown ssid>\"") || ssid.equalsIgnoreCase("\"0x\"")))
			ssid = null;

		// All double quotes are removed, so "\"Office\"" becomes Office; callers comparing with
		// quoted SSIDs must add the quotes back.
		if (ssid != null)
			ssid = ssid.replace("\"", "");

		return ssid;
	}

	public static WifiSettings detect(Context context)
	{
		// API 29 and above use suggestions, lower levels use configured networks.
		if (Build.VERSION.SDK_INT >= 29)
			return detect29(context);
		else
			return detectOld(context);
	}

	/**
	 * The enabled flag, traffic counters and MAC address are always filled; SSID, IPv4 address and
	 * SecurityType are filled only when Wi-Fi is connected and the current network id appears in
	 * the configured list.
	 */
	public static WifiSettings detectOld(Context cnt)
	{
		WifiManager wm = (WifiManager) cnt.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		List<WifiConfiguration> confs;
		WifiSettings data = new WifiSettings();
		// Stored as 1 or 0 rather than a boolean.
		data.IsEnabled = isWifiEnabled(cnt)?1:0;
		data.BytesReceived = NetStat.getWifiBytesReceived();
		data.BytesSent = NetStat.getWifiBytesSent();
		if (info != null)
			data.MacAddress = info.getMacAddress();

		if (isWifiConnected(cnt) && info != null)
		{
			int id = info.getNetworkId();
			boolean found = false;
			confs = wm.getConfiguredNetworks();
			if (confs != null)
			{
				for (WifiConfiguration conf : confs)
				{
					if (conf.networkId == id)
					{
						// The checks run in sequence and each later match overwrites: WEP ciphers
						// give 1, WPA_PSK gives 2, and EAP or 802.1X gives 3 to 6, so an entry
						// with both WEP ciphers and WPA_PSK ends at 2. With no match, SecurityType
						// keeps whatever WifiSettings starts with.
						if (hasBit(conf.allowedGroupCiphers, WifiConfiguration.GroupCipher.WEP40)
								|| hasBit(conf.allowedGroupCiphers, WifiConfiguration.GroupCipher.WEP104))
							data.SecurityType = 1;

						if (hasBit(conf.allowedKeyManagement, WifiConfiguration.KeyMgmt.WPA_PSK))
							data.SecurityType = 2;

						if (hasBit(conf.allowedKeyManagement, WifiConfiguration.KeyMgmt.WPA_EAP)
								|| hasBit(conf.allowedKeyManagement, WifiConfiguration.KeyMgmt.IEEE8021X))
						{
							if (Build.VERSION.SDK_INT >= 18)
							{
								if (conf.enterpriseConfig != null)
								{
									// PEAP first sets 3, and the later PEAP with MSCHAPV2 check
									// raises it to 6; a missing enterpriseConfig falls back to 3.
									if (conf.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.PEAP)
										data.SecurityType = 3;

									if (conf.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.TLS)
										data.SecurityType = 4;

									if (conf.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.TTLS)
										data.SecurityType = 5;

									//Peap with MS-CHA-PV2
									if (conf.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.PEAP &&
										conf.enterpriseConfig.getPhase2Method() ==  WifiEnterpriseConfig.Phase2.MSCHAPV2)
										data.SecurityType = 6;

								} 
								else
									data.SecurityType = 3;
							} else
								data.SecurityType = getEapConfigType(conf);
						}

						// Only the first entry with the current network id is examined.
						found = true;
						break;
					}
				}
			}
			if (found)
			{
				data.SSID = detectSsid(info);
				if (data.SSID != null && (data.SSID.equalsIgnoreCase("<unknown ssid>") || data.SSID.equalsIgnoreCase("0x")
						|| data.SSID.equalsIgnoreCase("\"<unknown ssid>\"") || data.SSID.equalsIgnoreCase("\"0x\"")))
					data.SSID = null;
				// Converts WifiInfo's packed int into dotted form; see getIpAddress for the byte
				// order.
				data.IpAddress = getIpAddress(info.getIpAddress());
				IPAddressDetector.setWifiAddresses(data);
			}
		} else
			data.SSID = null;

		return data;
	}

	/**
	 * Uses the same numbering as detectOld but returns 0 when no rule matches; configsMatch relies
	 * on it to compare a stored entry with the requested type.
	 */
	private static int getConfigType(WifiConfiguration conf)
	{
		int ret = 0;
		if (hasBit(conf.allowedGroupCiphers, WifiConfiguration.GroupCipher.WEP40) || hasBit(conf.allowedGroupCiphers, WifiConfiguration.GroupCipher.WEP104))
			ret = 1;

		if (hasBit(conf.allowedKeyManagement, WifiConfiguration.KeyMgmt.WPA_PSK))
			ret = 2;

		if (hasBit(conf.allowedKeyManagement, WifiConfiguration.KeyMgmt.WPA_EAP)
				|| hasBit(conf.allowedKeyManagement, WifiConfiguration.KeyMgmt.IEEE8021X))
		{
			if (Build.VERSION.SDK_INT >= 18)
			{
				if (conf.enterpriseConfig != null)
				{
					if (conf.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.PEAP)
						ret = 3;

					if (conf.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.TLS)
						ret = 4;

					if (conf.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.TTLS)
						ret = 5;

					/*Peap with mschap v2*/
					if (conf.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.PEAP &&
						conf.enterpriseConfig.getPhase2Method() ==  WifiEnterpriseConfig.Phase2.MSCHAPV2)
						ret = 6;
				} 
				else
					ret = 3;
			} else
				ret = getEapConfigType(conf);
		}
		return ret;
	}

	/**
	 * Registers on the application context. Of the five actions, only NETWORK_STATE_CHANGED_ACTION
	 * leads to a handler call in handleEvent. unregister must be given the same context to remove
	 * it.
	 */
	public void register(AgentApplication app)
	{
		if (receiver == null)
		{
			IntentFilter filt = new IntentFilter();

			filt.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
			filt.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filt.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
			filt.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			filt.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

			receiver = new BroadcastReceiver()
			{

				@Override
				public void onReceive(Context context, Intent intent)
				{
					handleEvent(intent);
				}
			};
			app.getContext().registerReceiver(receiver, filt);
		}
	}

	/**
	 * Callback target: getContext supplies the Context that handleEvent passes to detect, and
	 * onConnectedChanged is called on connect and disconnect transitions.
	 */
	public interface WifiNotificationHandler
	{
		void onConnectedChanged();

		void onStateChange();

		Context getContext();
	}

	/**
	 * Runs on the receiver's thread for each matched broadcast and updates the disconnected flag
	 * before calling the handler.
	 */
	private void handleEvent(Intent intent)
	{
		String action = intent.getAction();
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
		{

			if (intent.getExtras().containsKey(WifiManager.EXTRA_WIFI_STATE))
			{
				intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			}
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
		{
			if (intent.getExtras().containsKey(WifiManager.EXTRA_NETWORK_INFO))
			{
				NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				NetworkInfo.State state = netInfo.getState();

				switch (state)
				{
				case DISCONNECTED:
					// Only a change from connected to disconnected notifies; repeated DISCONNECTED
					// broadcasts are ignored.
					if (!disconnected)
					{
						disconnected = true;
						handler.onConnectedChanged();
					}
					break;

				case CONNECTED:
					// Every CONNECTED broadcast runs a full detect, querying the system services
					// and traffic counters again.
					WifiSettings ws = detect(handler.getContext());
					ws.fixIp();

					// Notifies only with a known SSID and a non-empty IPv4 or IPv6 address. There
					// is no check of the previous state, so each qualifying CONNECTED broadcast
					// notifies again. Otherwise the flag is left unchanged, and a later CONNECTED
					// broadcast can still notify.
					if (ws.SSID != null && ((ws.IpAddress != null && ws.IpAddress.length() > 0) || (ws.IpAddressV6 != null && ws.IpAddressV6.length() > 0)))
					{
						disconnected = false;
						handler.onConnectedChanged();
					}
					break;

				default:
				}
			}
		}
	}

	public static String getIpAddress(int ipaddr)
	{
		byte data[] = new byte[4];
		data[3] = (byte) ((ipaddr >> 24) & 0xff);
		data[2] = (byte) ((ipaddr >> 16) & 0xff);
		data[1] = (byte) ((ipaddr >> 8) & 0xff);
		data[0] = (byte) ((ipaddr >> 0) & 0xff);

		String ip = "";

		// Counts the octets still to write, so a dot goes between octets but not after the last
		// one.
		int divtime = 4;
		for (int i = 0; i < 4; i++)
		{
			// Masking turns the signed byte back into 0–255, e.g. byte -64 prints as 192.
			ip += (data[i]) & 0xff;
			divtime--;
			if (divtime > 0)
				ip += ".";
		}
		return ip;
	}

	/**
	 * ctx must be the context used in register; the field is cleared so register can run again.
	 */
	public void unregister(Context ctx)
	{
		if (receiver != null)
		{
			ctx.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * Negative codes stay apart from network ids, which addNetwork returns as 0 or more; -1 is
	 * also the value addNetwork returns on failure.
	 */
	public final static int NETWORK_ADD_FAILED = -0x1;
	public static final int NETWORK_SAVE_FAILED = -0x2;
	public final static int NETWORK_INVALID_CONFIGURATION = -0x3;

	/**
	 * Handles only WEP and WPA_PSK; any other type returns NETWORK_INVALID_CONFIGURATION before
	 * anything is added. SSID and key are wrapped in double quotes, the form WifiConfiguration
	 * uses for ASCII strings.
	 */
	private static int registerWifiOld(Context context, com.belmevex.device.WifiConfiguration conf, boolean connect) throws Exception
	{
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration wifiConfig = new WifiConfiguration();

		wifiConfig.SSID = "\"" + conf.Ssid + "\"";
		// Priority 40, one below the 41 given to the enterprise entries.
		wifiConfig.priority = 40;

		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		// Marked hidden so the device probes for the SSID even when it is not broadcast.
		wifiConfig.hiddenSSID = true;
		int result = -1;

		switch (conf.getConfigurationtype())
		{
		case WEP:
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifiConfig.wepKeys[0] = "\"" + conf.Password + "\""; // This is the WEP Password
			wifiConfig.wepTxKeyIndex =  0;  // This is the KeyId of the password, most likely 0
			wifiConfig.status = WifiConfiguration.Status.ENABLED;

			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN); 		 // For WEP Network
			wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED); 		 // For WEP Network
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40); 			 // For WEP Network
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104); 			 // For WEP Network
			break;

		case WPA_PSK:
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

			wifiConfig.preSharedKey = "\""+conf.Password+"\"";
			wifiConfig.status = WifiConfiguration.Status.ENABLED;
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); // For WPA Network
			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP); // For WPA2 Network
			break;
		default:
			return NETWORK_INVALID_CONFIGURATION;
		}

		// Now it's time to add the Configuration to the device's known Wifi-Networks
		result = wifiManager.addNetwork(wifiConfig);
		// A save failure changes the returned code to NETWORK_SAVE_FAILED, but the network id is
		// kept and the network is still enabled below.
		if (result >= 0)
		{
			int networkId = result;
			if (!wifiManager.saveConfiguration())
				result = NETWORK_SAVE_FAILED;

			WifiInfo active = wifiManager.getConnectionInfo();
			// If the new id is already the active network, it is disconnected first so that
			// enableNetwork can connect again with the new settings.
			if (active.getNetworkId() == networkId)
				wifiManager.disconnect();
			wifiManager.enableNetwork(networkId, connect);
		}
		return result;
	}

	/**
	 * Adds the entry without connecting; on API 29 and above the connect flag plays no part and a
	 * suggestion is added.
	 */
	public static int registerWifi(Context ctx, com.belmevex.device.WifiConfiguration conf) throws Exception
	{
		return doRegisterWifi(ctx, conf, false);
	}

	/**
	 * Removes any matching entry first, so the re-added one does not sit beside an older entry
	 * with the same SSID and type.
	 */
	public static int connectToWifi(Context ctx, com.belmevex.device.WifiConfiguration conf) throws Exception
	{
		deleteConfig(ctx, conf, null);
		return doRegisterWifi(ctx, conf, true);
	}

	
	/**
	 * Passes param to deleteConfig so that on API 29 the removal suggestion is built with the same
	 * certificate data as the one added.
	 */
	public static int connectToWifi(Context ctx, com.belmevex.device.WifiConfiguration conf, MyKeyManager km, WifiEnterpriseParameter param)
			throws Exception
	{
		deleteConfig(ctx, conf, param); // delete existing
		return saveEapConfig(ctx, conf.getConfigurationtype(), conf.Ssid, km, param);
	}

	/**
	 * The EAP identity and password come from param.deviceId and param.apiKey, not from the Wi-Fi
	 * configuration; the pre-29 path saves without connecting.
	 */
	public static int saveEapConfig(Context ctx, ConfigurationType configurationtype, String name, MyKeyManager km, WifiEnterpriseParameter param)
			throws Exception
	{
		Logger.msg(null, "WifiWatcher saveEapConfig");
		if (Build.VERSION.SDK_INT >= 29)
			return saveConfig29(ctx, configurationtype, name, param.deviceId, param.apiKey, km, param);
		else
			return saveEapConfig(ctx, configurationtype, name, param.deviceId, param.apiKey, km, param, false);
	}

	/**
	 * From API 18 builds a WifiEnterpriseConfig with CA validation. Below 18 only PEAP, TTLS and
	 * PWD are handled, through the reflective path and without a client certificate; any other
	 * type, including TLS, gives NETWORK_INVALID_CONFIGURATION.
	 */
	private static int saveEapConfig(Context ctx, ConfigurationType configurationtype, String name, String user, String password, MyKeyManager km,
			WifiEnterpriseParameter param, boolean connect) throws Exception
	{
		Logger.msg(null, "WifiWatcher saveEapConfig");
		int result = -1;
		if (Build.VERSION.SDK_INT >= 18)
		{
			WifiEnterpriseConfig conf = new WifiEnterpriseConfig();
			String ssid = "\"" + name + "\"";
			WifiConfiguration wifiConfig = new WifiConfiguration();
			wifiConfig.SSID = ssid;
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
			wifiConfig.priority = 41;
			wifiConfig.hiddenSSID = true;
			wifiConfig.status = WifiConfiguration.Status.ENABLED;
			conf.setIdentity(user);
			// the server is validated against the organization's CA; without it nothing is saved
			X509Certificate cert = new CertificateHelper().findCertificateByThumbprints(param.getTrustThumbprints());
			if (cert == null)
				return NETWORK_INVALID_CONFIGURATION;
			conf.setCaCertificate(cert);
			if (Build.VERSION.SDK_INT >= 23)
				conf.setDomainSuffixMatch(param.getTrustServers());
			switch (configurationtype)
			{
			case IEEE8021X_PEAP:
				conf.setPassword(password);
				// PEAP is saved here with no phase-2 method, so getConfigType reads it back as 3;
				// PWD below uses PEAP with MSCHAPV2, which reads back as 6, and configsMatch
				// depends on that value.
				conf.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
				conf.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
				break;
			case IEEE8021X_TLS:
				// Without a device passcode TLS only logs an error; the configuration is still
				// built and added.
				if (!DeviceDataSimple.isDevicePasscodeEnabled(ctx))
					Logger.err(Logger.ERROR_INTERNAL_WIFICONFIGURATIONSAVEFAILED, null, Logger.ERROR_INTERNAL_WIFICONFIGURATIONSAVEWARNING_MSG, null);
				conf.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
				conf.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
				break;
			case IEEE8021X_TTLS:
				conf.setPassword(password);
				conf.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
				conf.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
				break;
			case IEEE8021X_PWD:
				conf.setPassword(password);
				conf.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
				conf.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
				// The anonymous identity is empty here, while the API 29 path uses the user name.
				conf.setAnonymousIdentity("");
				break;
			default:
				break;
			}

			if (km != null)
				conf.setClientKeyEntry(km.getPrivateKey(""), km.getCertificateChain("")[0]);

			wifiConfig.enterpriseConfig = conf;

			WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			if (connect)
				wifiManager.setWifiEnabled(true); // just to be sure
			result = wifiManager.addNetwork(wifiConfig);
			Logger.dbg(null, "add result " + String.valueOf(result));
			if (connect)
				result = findAndEnable(wifiManager, ssid, user);

			// A failed save overrides even a valid id, so the enable step below is skipped.
			if (!wifiManager.saveConfiguration())
				result = NETWORK_SAVE_FAILED;
			Logger.dbg(null, " save result " + String.valueOf(result));
			if (result >= 0)
			{
				// With connect false this only enables the entry and does not start a connection.
				if (wifiManager.enableNetwork(result, connect))
					Logger.dbg(null, "Enable secceeded for " + name);
			}
		} else
		{
			switch (configurationtype)
			{
			case IEEE8021X_PEAP:
			case IEEE8021X_TTLS:
			case IEEE8021X_PWD:
				result = saveEapConfigOld(ctx, configurationtype, name, user, password, null);
				break;
			default:
				result = NETWORK_INVALID_CONFIGURATION;
			}

		}
		return result;
	}

	/**
	 * ssid must be in quoted form to match WifiConfiguration.SSID. For the first match it
	 * disconnects, enables that network while disabling others, and reconnects; it returns that
	 * id, or -1 when there is no match or the list is null.
	 */
	public static int findAndEnable(WifiManager wifiManager, String ssid, String user)
	{
		int result = -1;
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		if (list != null)
		{
			for (WifiConfiguration i : list)
			{
				if (i.SSID != null && i.SSID.equalsIgnoreCase(ssid))
				{
					Logger.dbg(null, user + " ssid matches: " + i.SSID + " with id " + String.valueOf(i.networkId));
					wifiManager.disconnect();
					wifiManager.enableNetwork(i.networkId, true);
					wifiManager.reconnect();
					result = i.networkId;
					break;
				}
			}
		} else
			Logger.dbg(null, "Null networks:");
		return result;
	}

	/**
	 * Builds a WPA-EAP entry allowing both WPA and RSN with every group cipher, then fills the
	 * enterprise fields by reflection. Its only caller passes a null cl_certID.
	 */
	private static int saveEapConfigOld(Context ctx, ConfigurationType configurationtype, String name, String user, String password,
			String cl_certID) throws Exception
	{
		int result = -1;
		WifiConfiguration wifiConfig = new WifiConfiguration();
		wifiConfig.SSID = "\"" + name + "\"";
		wifiConfig.priority = 41;
		wifiConfig.hiddenSSID = true;

		// The bitsets are cleared before setting, so only the listed bits remain.
		wifiConfig.allowedKeyManagement.clear();
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

		wifiConfig.allowedGroupCiphers.clear();
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP); // WPA2
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP); // WPA
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104); // WEP
		wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40); // WEP

		wifiConfig.allowedPairwiseCiphers.clear();
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP); // WPA2
		wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP); // WPA

		wifiConfig.allowedProtocols.clear();
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // WPA2
		wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA); // WPA

		/* Enterprise fields */
		Class[] wcClasses = WifiConfiguration.class.getClasses();
		Class wcEnterpriseField = null;
		for (Class wcClass : wcClasses)
			if (wcClass.getName().equals(INT_ENTERPRISEFIELD_NAME))
			{
				wcEnterpriseField = wcClass;
				break;
			}

		boolean noEnterpriseFieldType = false;
		// When the nested class is absent, each enterprise field is written directly as a String;
		// otherwise each field holds an object whose setValue receives the string.
		if (wcEnterpriseField == null)
			noEnterpriseFieldType = true; // enterprise fields are plain String fields


		Field wcefClientCert = null;
		Field wcefEap = null, wcefIdentity = null, wcefPassword = null;
		Field wcefPhase2 = null;

		// getFields returns public fields, including inherited ones; a name that is not found
		// leaves its variable null, and using it later throws out of this method to the caller.
		Field[] wcefFields = WifiConfiguration.class.getFields();
		// Dispatching Enterprise fields
		for (Field wcefField : wcefFields)
		{

			if (wcefField.getName().equals(INT_CLIENT_CERT))
				wcefClientCert = wcefField;
			else if (wcefField.getName().equals(INT_EAP))
				wcefEap = wcefField;
			else if (wcefField.getName().equals(INT_IDENTITY))
				wcefIdentity = wcefField;
			else if (wcefField.getName().equals(INT_PASSWORD))
				wcefPassword = wcefField;
			else if (wcefField.getName().equals(INT_PHASE2))
				wcefPhase2 = wcefField;
		}

		Method wcefSetValue = null;
		if (!noEnterpriseFieldType)
		{
			Method[] wcefmethods = wcEnterpriseField.getMethods();
			for (Method wcefmethod : wcefmethods)
				if (wcefmethod.getName().trim().equals("setValue"))
					wcefSetValue = wcefmethod;

		}

		if (noEnterpriseFieldType)
		{

			// Let's use PEAP as default
			String eap = ENTERPRISE_PEAP;
			// IEEE8021X_PWD keeps the PEAP default here and differs only in its phase-2 value.
			switch (configurationtype)
			{
			case IEEE8021X_PEAP:
				eap = ENTERPRISE_PEAP;
				break;
			case IEEE8021X_TLS:
				eap = ENTERPRISE_TLS;
				break;
			case IEEE8021X_TTLS:
				eap = ENTERPRISE_TTLS;
				break;
			default:
				break;
			}

			wcefEap.set(wifiConfig, eap);

			String phase2 = "";
			switch (configurationtype)
			{
			case IEEE8021X_PEAP:
				phase2 = ENTERPRISE_PHASE2;
				break;
			case IEEE8021X_PWD:
				phase2 = ENTERPRISE_PHASE2_MSCHAP;
				break;
			default:
				phase2 = ENTERPRISE_PHASE2;
				break;
			}

			wcefPhase2.set(wifiConfig, phase2);

			wcefIdentity.set(wifiConfig, user);
			wcefPassword.set(wifiConfig, password);

			if (cl_certID != null)
				wcefClientCert.set(wifiConfig, cl_certID);

		} else
		{
			String eap = ENTERPRISE_PEAP;
			switch (configurationtype)
			{
			case IEEE8021X_PEAP:
				eap = ENTERPRISE_PEAP;
				break;
			case IEEE8021X_TLS:
				eap = ENTERPRISE_TLS;
				break;
			case IEEE8021X_TTLS:
				eap = ENTERPRISE_TTLS;
				break;
			default:
				break;
			}

			// Each field value is fetched from the new configuration and updated in place through
			// setValue.
			wcefSetValue.invoke(wcefEap.get(wifiConfig), eap);

			String phase2;
			switch (configurationtype)
			{
			case IEEE8021X_PEAP:
				phase2 = ENTERPRISE_PHASE2;
				break;
			case IEEE8021X_PWD:
				phase2 = ENTERPRISE_PHASE2_MSCHAP;
				break;
			default:
				phase2 = ENTERPRISE_PHASE2;
			}
			wcefSetValue.invoke(wcefPhase2.get(wifiConfig), phase2);
			wcefSetValue.invoke(wcefIdentity.get(wifiConfig), user);
			wcefSetValue.invoke(wcefPassword.get(wifiConfig), password);
			if (cl_certID != null)
				wcefSetValue.invoke(wcefClientCert.get(wifiConfig), cl_certID);
		}

		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		result = wifiManager.addNetwork(wifiConfig);
		// On a save failure the entry stays added but is not enabled, and NETWORK_SAVE_FAILED is
		// returned.
		if (result >= 0)
		{
			if (!wifiManager.saveConfiguration())
				result = NETWORK_SAVE_FAILED;

			if (result >= 0)
				wifiManager.enableNetwork(result, false);

		}
		return result;
	}

	/**
	 * Reads the EAP and phase-2 strings back by reflection to classify an entry below API 18. The
	 * default of 3 is returned when nothing more specific matches or any step throws.
	 */
	private static int getEapConfigType(WifiConfiguration config)
	{
		int ret = 3;
		try
		{

			Class[] wcClasses = WifiConfiguration.class.getClasses();
			Class wcEnterpriseField = null;
			for (Class wcClass : wcClasses)
				if (wcClass.getName().equals(INT_ENTERPRISEFIELD_NAME))
				{
					wcEnterpriseField = wcClass;
					break;
				}

			boolean noEnterpriseFieldType = false;
			if (wcEnterpriseField == null)
				noEnterpriseFieldType = true; // enterprise fields are plain String fields

			Field wcefEap = null, wcefPhase2 = null;

			Field[] wcefFields = WifiConfiguration.class.getFields();
			// Dispatching Enterprise fields
			for (Field wcefField : wcefFields)
			{

				// Names are trimmed before comparison, unlike the scan in saveEapConfigOld.
				if (wcefField.getName().trim().equals(INT_EAP))
					wcefEap = wcefField;
				else if (wcefField.getName().trim().equals(INT_PHASE2))
					wcefPhase2 = wcefField;
			}

			Method wcefValue = null;
			if (!noEnterpriseFieldType)
			{
				Method[] wcefmethods = wcEnterpriseField.getMethods();

				for (Method wcefmethod : wcefmethods)
				{
					// The first method named value is used as the getter.
					if (wcefmethod.getName().trim().equals("value"))
					{
						wcefValue = wcefmethod;
						break;
					}
				}
			}

			String eap = null;
			String phase2 = null;

			if (noEnterpriseFieldType)
			{
				eap = (String) wcefEap.get(config);
				phase2 = (String) wcefPhase2.get(config);
			} else
			{
				eap = (String) wcefValue.invoke(wcefEap.get(config));
				phase2 = (String) wcefValue.invoke(wcefPhase2.get(config));

			}

			if (eap != null)
			{
				// Checks run in order with later matches overwriting: PEAP with MSCHAPV2 gives 6,
				// TLS 4, TTLS 5, PWD 0, and plain PEAP stays 3. A PEAP entry with a null phase2
				// throws here and falls back to 3.
				if ((eap.equalsIgnoreCase(ENTERPRISE_PEAP) && phase2.equalsIgnoreCase(ENTERPRISE_PHASE2_MSCHAP)))
					ret = 6;

				if (eap.equalsIgnoreCase(ENTERPRISE_TLS))
					ret = 4;

				if (eap.equalsIgnoreCase(ENTERPRISE_TTLS))
					ret = 5;

				if (eap.equalsIgnoreCase(ENTERPRISE_PWD))
					ret = 0;

			}

		}

		catch (Exception ex)
		{
			// Any exception is printed and the default of 3 is returned.
			ex.printStackTrace();
		}

		return ret;

	}

	/**
	 * Chooses suggestions or configured networks by SDK level, as detect does.
	 */
	public static boolean deleteConfig(Context ctx, com.belmevex.device.WifiConfiguration conf, WifiEnterpriseParameter wep)
	{
		if (Build.VERSION.SDK_INT >= 29)
			return deleteConfig29(ctx, conf, wep);
		else
			return deleteConfigOld(ctx, conf);
	}

	/**
	 * Removes only the first entry matching SSID and type. Returns true when nothing matched or
	 * the list is null, and false only when removeNetwork fails.
	 */
	private static boolean deleteConfigOld(Context ctx, com.belmevex.device.WifiConfiguration conf)
	{
		boolean ret = false;
		Logger.dbg(null, "deleteConfig for " + conf.Ssid + " with type " + conf.WifiConfigurationType);
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true); // just to be sure
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		ret = true;
		if (list != null)
		{
			for (WifiConfiguration i : list)
			{
				if (configsMatch(conf, i))
				{
					Logger.dbg(null, "deleting config" + i.SSID + " with type " + getConfigType(i));
					// getSsid returns the unquoted SSID, matching conf.Ssid, so the device drops
					// the network before it is removed.
					String curSsid = getSsid(ctx);
					if (curSsid != null && conf.Ssid.equalsIgnoreCase(curSsid))
						wifiManager.disconnect();
					// The result of saveConfiguration is not checked; only a removeNetwork failure
					// makes the method return false.
					if (wifiManager.removeNetwork(i.networkId))
						wifiManager.saveConfiguration();
					else
					{
						Logger.dbg(null, "failed deleting config" + i.SSID + " with type " + getConfigType(i));
						ret = false;
					}
					break;
				}
			}
		}
		return ret;
	}

	public static boolean findConfig(Context ctx, com.belmevex.device.WifiConfiguration conf)
	{
		if (Build.VERSION.SDK_INT >= 29)
			return findConfig29(ctx, conf);
		else
			return findConfigOld(ctx, conf);
	}

	/**
	 * True as soon as one configured entry matches SSID and type; false for a null list.
	 */
	private static boolean findConfigOld(Context ctx, com.belmevex.device.WifiConfiguration conf)
	{
		boolean ret = false;
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		if (list != null)
		{
			for (WifiConfiguration i : list)
			{
				if (configsMatch(conf, i))
				{
					ret = true;
					break;
				}

			}
		}
		return ret;
	}

	/**
	 * The SSID is compared in quoted form, case-insensitively, and the type through getConfigType;
	 * e.g. Ssid Office with type 2 matches a stored "\"office\"" entry that allows WPA_PSK.
	 */
	public static boolean configsMatch(com.belmevex.device.WifiConfiguration conf, WifiConfiguration i)
	{
		int type = getConfigType(i);
		return i.SSID.equalsIgnoreCase("\"" + conf.Ssid + "\"") && (type == conf.WifiConfigurationType);
	}

	/**
	 * On API 29 and above no user, key manager or enterprise parameter is passed, so the CA check
	 * in saveConfig29 is skipped and connect plays no part.
	 */
	private static int doRegisterWifi(Context ctx, com.belmevex.device.WifiConfiguration conf, boolean connect) throws Exception
	{
		if (Build.VERSION.SDK_INT >= 29)
			return saveConfig29(ctx, conf.getConfigurationtype(), conf.Ssid, null, conf.Password, null, null);
		else
			return registerWifiOld(ctx, conf, connect);

	}

	/**
	 * On API 29 exactly, found stays true and SecurityType is not set, since this path reads no
	 * suggestion list there. Above 29 only networks among this app's suggestions get SSID and
	 * address data.
	 */
	public static WifiSettings detect29(Context context)
	{
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		WifiSettings data = new WifiSettings();
		data.IsEnabled = isWifiEnabled(context)?1:0;
		data.BytesReceived = NetStat.getWifiBytesReceived();
		data.BytesSent = NetStat.getWifiBytesSent();
		if (info != null)
			data.MacAddress = info.getMacAddress();

		List<WifiNetworkSuggestion> suggestions;
		if (isWifiConnected(context) && info != null)
		{

			boolean found = true;

			if (Build.VERSION.SDK_INT > 29)
			{
				found = false;
				suggestions = wm.getNetworkSuggestions();
				if (suggestions != null)
				{
					// suggestion SSIDs are unquoted, compare with the unquoted current SSID
					String currentSsid = detectSsid(info);
					for (WifiNetworkSuggestion suggestion : suggestions)
					{
						// This comparison is exact and case-sensitive, unlike the case-insensitive
						// one in findConfig29.
						if (suggestion.getSsid() != null && suggestion.getSsid().equals(currentSsid))
						{

							data.SecurityType = getConfigType29(suggestion);

							found = true;
							break;
						}
					}
				}
			}
			if (found)
			{
				data.SSID = detectSsid(info);
				data.IpAddress = getIpAddress(info.getIpAddress());
				IPAddressDetector.setWifiAddresses(data);
			}
		} else
			data.SSID = null;

		return data;
	}

	/**
	 * Returns 0 rather than a network id on success, and NETWORK_INVALID_CONFIGURATION for any
	 * other status.
	 */
	private static int saveConfig29(Context ctx, ConfigurationType configurationtype, String name, String user, String password, MyKeyManager km,
			WifiEnterpriseParameter param) throws Exception
	{

		ArrayList<WifiNetworkSuggestion> suggestionToAdd;
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

		// an enterprise network is added only with the organization's CA to validate its server
		if (param != null && new CertificateHelper().findCertificateByThumbprints(param.getTrustThumbprints()) == null)
			return NETWORK_INVALID_CONFIGURATION;
		suggestionToAdd = createWifiNetworkSuggestions(ctx, configurationtype, name, user, password, km, param);

		// Adds a one-element list built by createWifiNetworkSuggestions.
		int status = wm.addNetworkSuggestions(suggestionToAdd);
		Logger.dbg(null, "add result " + String.valueOf(status));
		int ret = -1;
		if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS)
			ret = 0;
		else
			ret = NETWORK_INVALID_CONFIGURATION;

		Logger.dbg(null, " saveEapConfig29 ssid: " + name + " save result " + String.valueOf(ret));
		return ret;
	}

	/**
	 * Builds a single hidden-SSID suggestion from the given inputs; deleteConfig29 calls it with
	 * the same configuration so that removal uses a suggestion built the same way.
	 */
	private static ArrayList<WifiNetworkSuggestion> createWifiNetworkSuggestions(Context ctx, ConfigurationType configurationtype, String name,
			String user, String password, MyKeyManager km, WifiEnterpriseParameter param)
	{

		ArrayList<WifiNetworkSuggestion> suggestionList = new ArrayList<WifiNetworkSuggestion>();

		WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder();
		builder.setSsid(name);
		builder.setIsHiddenSsid(true);
		switch (configurationtype)
		{
		case WEP:
			// TODO: handle WEP insertion
		case WPA_PSK:
			builder.setWpa2Passphrase(password);
			break;
		default:
			WifiEnterpriseConfig conf = new WifiEnterpriseConfig();

			// If no certificate is found, no CA or domain is set; saveConfig29 rejects this case
			// earlier, but deleteConfig29 does not check it.
			if (Build.VERSION.SDK_INT >= 29 && param != null)
			{
				CertificateHelper ch = new CertificateHelper();
				X509Certificate cert = ch.findCertificateByThumbprints(param.getTrustThumbprints());
				if (cert != null)
				{

					Logger.msg(null, "setting certificate");
					conf.setCaCertificate(cert);
					conf.setDomainSuffixMatch(param.getTrustServers());
				}

			}
			switch (configurationtype)
			{
			case IEEE8021X_PEAP:
				conf.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
				// PEAP is built with MSCHAPV2 here, so getConfigType29 reports 6 for both PEAP and
				// PWD suggestions.
				conf.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
				conf.setIdentity(user);
				conf.setAnonymousIdentity("");
				conf.setPassword(password);
				break;
			case IEEE8021X_TLS:
				conf.setIdentity(user);
				if (!DeviceDataSimple.isDevicePasscodeEnabled(ctx))
					Logger.err(Logger.ERROR_INTERNAL_WIFICONFIGURATIONSAVEFAILED, null, Logger.ERROR_INTERNAL_WIFICONFIGURATIONSAVEWARNING_MSG, null);
				conf.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
				conf.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
				break;
			case IEEE8021X_TTLS:
				conf.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
				conf.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
				conf.setIdentity(user);
				conf.setPassword(password);
				break;
			case IEEE8021X_PWD:
				conf.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
				conf.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
				conf.setIdentity(user);
				conf.setAnonymousIdentity(user);
				conf.setPassword(password);
				break;
			default:
				break;
			}

			// Same client credential selection as the pre-29 enterprise path.
			if (km != null)
				conf.setClientKeyEntry(km.getPrivateKey(""), km.getCertificateChain("")[0]);

			builder.setWpa2EnterpriseConfig(conf);
			break;
		}
		suggestionList.add(builder.build());
		return suggestionList;
	}

	/**
	 * Rebuilds the suggestion with an empty user and the stored password, or an empty one when it
	 * is null; returns true only on the success status.
	 */
	private static boolean deleteConfig29(Context ctx, com.belmevex.device.WifiConfiguration conf, WifiEnterpriseParameter wep)
	{
		Logger.dbg(null, "deleteConfig for " + conf.Ssid + " with type " + conf.WifiConfigurationType);
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		String pass = "";
		if (conf.Password != null)
			pass = conf.Password;
		int status = wifiManager.removeNetworkSuggestions(
				createWifiNetworkSuggestions(ctx, conf.getConfigurationtype(), conf.Ssid, "", pass, null, wep));
		boolean ret = status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
		Logger.dbg(null, "deleteConfig29 of " + conf.Ssid + " returned " + String.valueOf(status));

		return ret;
	}

	/**
	 * On API 29 always returns true because this path reads no suggestion list there; above 29 a
	 * suggestion matches by case-insensitive SSID and by type from getConfigType29.
	 */
	private static boolean findConfig29(Context ctx, com.belmevex.device.WifiConfiguration conf)
	{
		boolean ret = false;
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		List<WifiNetworkSuggestion> confs;

		if (Build.VERSION.SDK_INT > 29)
		{
			confs = wm.getNetworkSuggestions();
			if (confs != null)
			{
				for (WifiNetworkSuggestion suggestion : confs)
				{
					int configType = getConfigType29(suggestion);
					if (suggestion.getSsid().equalsIgnoreCase(conf.Ssid) && configType == conf.WifiConfigurationType)
					{
						ret = true;
						break;
					}
				}
			}
		} else
			ret = true;// cant check what is not there
		return ret;
	}

	/**
	 * A suggestion with no enterprise config counts as 2, whether it is PSK or not; enterprise
	 * ones give 3 by default, 4 for TLS, 5 for TTLS and 6 for PEAP with MSCHAPV2. It never returns
	 * 0 or 1.
	 */
	private static int getConfigType29(WifiNetworkSuggestion conf)
	{
		WifiEnterpriseConfig eapConf = conf.getEnterpriseConfig();
		int ret = 2;

		if (eapConf != null)
		{
			ret = 3;

			if (eapConf.getEapMethod() == WifiEnterpriseConfig.Eap.PEAP)
				ret = 3;

			if (eapConf.getEapMethod() == WifiEnterpriseConfig.Eap.TLS)
				ret = 4;

			if (eapConf.getEapMethod() == WifiEnterpriseConfig.Eap.TTLS)
				ret = 5;

			if (eapConf.getEapMethod() == WifiEnterpriseConfig.Eap.PEAP && eapConf.getPhase2Method() == WifiEnterpriseConfig.Phase2.MSCHAPV2)
				ret = 6;
		}
		return ret;
	}

}

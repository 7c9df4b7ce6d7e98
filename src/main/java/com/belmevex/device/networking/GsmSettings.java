package com.belmevex.device.networking;

public class GsmSettings extends NetworkSettings {
	public String SimSerialNumber;
	/**
	 * Stays 0 when no strength was measured.
	 */
	public int SignalStrength;
	public String Operator; // SIM card operator, e.g. Vodafone
	public String Provider; // Network operator, e.g. Vodafone
	public String NetworkType; // 2g,3g,4g
	/**
	 * 0 unknown, 1 2G, 2 3G, 3 4G, as set by CellularWatcher.detect.
	 */
	public int MobileNetworkType;
	public boolean GsmIsRoaming;
}

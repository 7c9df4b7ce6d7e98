package com.belmevex.device.networking;

public class NetworkSettings {
	public String IpAddress;
	public String IpAddressV6;
	public long BytesSent;
	public String MacAddress;
	public long BytesReceived;

	public void fixIp() {
		if (IpAddress != null && IpAddress.equalsIgnoreCase("0.0.0.0")) {
			IpAddress = null;
		}
		if (MacAddress != null) {
			MacAddress = MacAddress.toUpperCase();
		}
	}
}

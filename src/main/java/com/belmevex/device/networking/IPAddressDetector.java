/*
 * Collects the non-loopback addresses bound to named network interfaces and copies them into
 * settings objects, keeping the first IPv4 and the first IPv6 address seen. Wifi uses eth0 and
 * then wlan0; mobile uses rmnet0 through rmnet3. Earlier interfaces win because fields that are
 * already filled are never overwritten.
 */
package com.belmevex.device.networking;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;

public class IPAddressDetector {

    public static class DetectedAddress {
        public String address;
        public String macAddress;
        public boolean isIpv6;
    }

    public static void setWifiAddresses(WifiSettings wifi) {
        tryAssign(wifi, listAddresses("eth0"));
        tryAssign(wifi, listAddresses("wlan0"));
    }

    private static void tryAssign(NetworkSettings reciever, ArrayList<DetectedAddress> addresses) {
        for (DetectedAddress item : addresses) {
            if (item.isIpv6) {
                if (reciever.IpAddressV6 == null) {
                    reciever.IpAddressV6 = item.address;
                }
            } else if (reciever.IpAddress == null) {
                reciever.IpAddress = item.address;
            }
        }
    }

    public static void setGsmAddresses(GsmSettings gsm) {
        tryAssign(gsm, listAddresses("rmnet0"));
        tryAssign(gsm, listAddresses("rmnet1"));
        tryAssign(gsm, listAddresses("rmnet2"));
        tryAssign(gsm, listAddresses("rmnet3"));
    }

    /**
     * Scans every interface and keeps the addresses of the one whose name matches, ignoring case;
     * returns an empty list when nothing matches or enumeration throws.
     */
    public static ArrayList<DetectedAddress> listAddresses(String interfaceName) {
        ArrayList<DetectedAddress> adres = new ArrayList<DetectedAddress>();
        try {
            Enumeration<NetworkInterface> intfEnum = NetworkInterface.getNetworkInterfaces();
            if (intfEnum != null) {
                while (intfEnum.hasMoreElements()) {
                    NetworkInterface intf = intfEnum.nextElement();
                    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            String name = intf.getName();
                            String result = inetAddress.getHostAddress();
                            if (name.equalsIgnoreCase(interfaceName)) {
                                DetectedAddress resultAddress = new DetectedAddress();
                                resultAddress.address = result;
                                // The Inet6Address check sets the family, which tryAssign uses to
                                // choose the target field.
                                resultAddress.isIpv6 = inetAddress instanceof Inet6Address;
                                adres.add(resultAddress);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        return adres;
    }

}

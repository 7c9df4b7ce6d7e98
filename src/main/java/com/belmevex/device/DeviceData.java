/*
 * Holds one device snapshot: the fields collected by DeviceDataSimple plus a location, a record id
 * and a timestamp kept as JSON date text. isSameAsData compares this snapshot with another field
 * by field and returns true only when every compared field matches. Strings are compared ignoring
 * case, with two nulls counted as equal. Coordinates are compared to four decimal places, and VPN
 * entries are compared regardless of order. The other lists are compared through their element
 * types' static compare methods. DeviceType, IsEncryptedStorage, IsPasscodeEnabled, RecordId and
 * Timestamp are not part of the comparison.
 */
package com.belmevex.device;

import com.belmevex.application.common.JsonSerializable;
import com.belmevex.device.networking.VpnSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

//the class representing the raw data we buit the message from
/**
 * The Class DeviceData.
 */
public class DeviceData extends DeviceDataSimple {

    /**
     * The Location.
     */
    public DeviceLocation Location;

    /**
     * The Record id.
     */
    public String RecordId;

    /**
     * The Timestamp.
     */
    private String Timestamp;



    /**
     * Sets the timestamp.
     *
     * @param timestamp the new timestamp
     */
    public void setTimestamp(Date timestamp) {
        // Both setters write the same field, so whichever runs last decides the stored text; this
        // one converts through JsonSerializable.dateToJson.
        this.Timestamp = JsonSerializable.dateToJson(timestamp);
    }

    /**
     * Gets the timestamp.
     *
     * @return the timestamp
     */
    public Object getTimestamp() {
        // Returns the stored string, typed as Object.
        return this.Timestamp;
    }

    /**
     * Sets the timestamp.
     *
     * @param timestamp the new timestamp
     */
    public void setTimestamp(String timestamp) {
        // Stored as given, with no check that it matches the format dateToJson produces.
        this.Timestamp = timestamp;
    }

    /**
     * Double equals.
     *
     * @param d1 the d1
     * @param d2 the d2
     * @return true, if successful
     */
    boolean doubleEquals(double d1, double d2) {
        // Scaling by 10000 and flooring puts values into buckets of 0.0001. For example, 12.34561
        // and 12.34569 both give 123456 and are equal, while 12.34569 and 12.34571 give 123456 and
        // 123457 and differ. Floor rounds negatives downward, so -0.00001 gives -1, not 0.
        // Latitude and longitude stay within about plus or minus 1,800,000 after scaling, which
        // fits in an int.
        int l_d1 = (int) Math.floor(d1 * 10000);
        int l_d2 = (int) Math.floor(d2 * 10000);
        return l_d1 == l_d2;

    }

    /**
     * Strings equal.
     *
     * @param str1 the str1
     * @param str2 the str2
     * @return true, if successful
     */
    private static boolean stringsEqual(String str1, String str2) {
        // Two nulls count as equal; one null against a value does not.
        if (str1 == null && str2 == null)
        {
            return true;
        }
        if (str1 == null || str2 == null)
        {
            return false;
        }
        // Case-insensitive, so "Wifi" and "WIFI" match.
        return str1.equalsIgnoreCase(str2);
    }

    /**
     * Vpn settings equals.
     *
     * @param left  the left
     * @param right the right
     * @return true, if successful
     */
    public static boolean vpnSettingsEquals(ArrayList<VpnSettings> left, ArrayList<VpnSettings> right) {
        // A null list equals only another null list.
        if (left == null && right == null) { return true; }
        if (left == null || right == null) { return false; }
        if (left.size() != right.size()) { return false; }

        ArrayList<String> l_left = new ArrayList<>();
        ArrayList<String> l_right = new ArrayList<>();

        for (VpnSettings l_s : left) {
            // Each entry becomes an "Interface-IpAddress-IpAddressV6" key; String.format writes a
            // null part as "null".
            l_left.add(String.format("%s-%s-%s", l_s.Interface, l_s.IpAddress, l_s.IpAddressV6));
        }
        for (VpnSettings l_s : right) {
            l_right.add(String.format("%s-%s-%s", l_s.Interface, l_s.IpAddress, l_s.IpAddressV6));
        }
        // Sorting both key lists makes the comparison ignore order while still counting
        // duplicates. For example, [A, B] equals [B, A], but [A, A] does not equal [A, B].
        Collections.sort(l_left);
        Collections.sort(l_right);
        return l_left.equals(l_right);
    }

    /**
     * Checks if is same as data.
     *
     * @param newData the new data
     * @return true, if is same as data
     */
    public boolean isSameAsData(DeviceData newData) {
        // Requires newData, and both sides' OsVersion, TimeZone, WifiSettings and GsmSettings, to
        // be non-null, since those are dereferenced directly. The chain stops at the first
        // mismatch. Two locations match when they are the same reference, including both null, or
        // when both are present with equal ServiceEnabled and matching coordinates.
        return
                // compare device status data

                OsVersion.equalsIgnoreCase(newData.OsVersion)
                        && (this.DeviceFormFactor == newData.DeviceFormFactor)
                        && TimeZone.equalsIgnoreCase(newData.TimeZone)
                        && (this.IsJailbroken == newData.IsJailbroken)
                        && stringsEqual(this.PhoneNumber, newData.PhoneNumber)
                        && stringsEqual(this.ClientSwVersion, newData.ClientSwVersion)

                        && stringsEqual(this.WifiSettings.SSID, newData.WifiSettings.SSID)
                        && (this.WifiSettings.SecurityType == newData.WifiSettings.SecurityType)
                        && stringsEqual(this.WifiSettings.IpAddress, newData.WifiSettings.IpAddress)
                        && stringsEqual(this.WifiSettings.IpAddressV6, newData.WifiSettings.IpAddressV6)
                        && stringsEqual(this.WifiSettings.MacAddress, newData.WifiSettings.MacAddress)
                        && (this.WifiSettings.IsEnabled == newData.WifiSettings.IsEnabled)


                        && stringsEqual(this.GsmSettings.Provider, newData.GsmSettings.Provider)
                        && stringsEqual(this.GsmSettings.NetworkType, newData.GsmSettings.NetworkType)
                        && stringsEqual(this.GsmSettings.IpAddress, newData.GsmSettings.IpAddress)
                        && stringsEqual(this.GsmSettings.IpAddressV6, newData.GsmSettings.IpAddressV6)
                        && stringsEqual(this.GsmSettings.SimSerialNumber, newData.GsmSettings.SimSerialNumber)
                        && (this.GsmSettings.GsmIsRoaming == newData.GsmSettings.GsmIsRoaming)


                        && vpnSettingsEquals(this.VpnSettings, newData.VpnSettings)
                        && (this.GsmSettings.SignalStrength == newData.GsmSettings.SignalStrength)
                        && ((this.Location == newData.Location)
                        || (this.Location != null
                        && newData.Location != null
                        && this.Location.ServiceEnabled == newData.Location.ServiceEnabled
                        && this.doubleEquals(this.Location.Latitude, newData.Location.Latitude)
                        && this.doubleEquals(this.Location.Longitude, newData.Location.Longitude)))

                        && (this.OrganizationPresence == newData.OrganizationPresence)



                        && InstalledApplication.compare(this.InstalledApplications, newData.InstalledApplications)

                        && DeviceAccount.compare(this.DeviceAccounts, newData.DeviceAccounts)

                        && RemoteConnection.compare(this.RemoteConnections, newData.RemoteConnections)

                        && ListenerPort.compareListenerPorts(this.ListenersPorts, newData.ListenersPorts)

                        && (this.IsMdmEnrolled == newData.IsMdmEnrolled)
                        && this.DeviceRam == newData.DeviceRam
                        && (this.IsAirplaneMode == newData.IsAirplaneMode)
                        && (this.IsUnknownSourceAppAllowed == newData.IsUnknownSourceAppAllowed)
                        && (StorageDetector.compare(this.LogicalDisks, newData.LogicalDisks));

    }

}

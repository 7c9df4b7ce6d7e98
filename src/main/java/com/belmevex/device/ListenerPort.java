package com.belmevex.device;

import java.util.ArrayList;

/**
 * The Class ListenerPort.
 */
public class ListenerPort {

    /**
     * The Local address.
     */
    public String LocalAddress;

    /**
     * The Local port.
     */
    public int LocalPort;

    /**
     * The Process name.
     */
    public String ProcessName;

    /**
     * The Protocol type.
     */
    public int ProtocolType;

    /**
     * The Constant ProtocolTcp.
     */
    public static final int ProtocolTcp = 0;

    /**
     * The Constant ProtocolUdp.
     */
    public static final int ProtocolUdp = 1;

    /**
     * Compare listener ports.
     *
     * @param list1 the list1
     * @param list2 the list2
     * @return true, if successful
     */
    public static boolean compareListenerPorts(ArrayList<ListenerPort> list1, ArrayList<ListenerPort> list2) {
        // Order-insensitive: sizes must match and every entry of list1 must find an entry in list2
        // equal on all four fields. Two nulls match; a single null does not.
        if (list1 == list2) {
            return true;
        }

        if (list1 == null || list2 == null) {
            return false;
        }
        if (list1.size() != list2.size()) {
            return false;
        }
        for (ListenerPort left : list1) {
            boolean found = false;
            for (ListenerPort right : list2) {
                found = compare(left, right);
                if (found) {
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compare.
     *
     * @param left the left
     * @param right the right
     * @return true, if successful
     */
    protected static boolean compare(ListenerPort left, ListenerPort right) {
        // Strings are compared case-sensitively, unlike the case-insensitive stringsEqual used for
        // the device fields.
        return compare(left.LocalAddress, right.LocalAddress)

                && left.LocalPort == right.LocalPort
                && left.ProtocolType == right.ProtocolType
                && compare(left.ProcessName, right.ProcessName);
    }

    /**
     * Compare.
     *
     * @param str1 the str1
     * @param str2 the str2
     * @return true, if successful
     */
    protected static boolean compare(String str1, String str2) {
        // Null-safe: null equals only null.
        if (str1 == null) {
            return str2 == null;
        }
        return str1.equals(str2);
    }
}

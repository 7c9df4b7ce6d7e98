/*
 * Reports traffic counters and parses the output of the netstat command into listening ports and
 * established remote connections. GetStatistics reads every output line, splits each into
 * whitespace tokens, and passes the local and remote endpoint columns to readLocal and
 * tryParsePort. Port columns that are not numbers are resolved by name through a map. That map is
 * loaded once from the netstat_ports.txt asset and kept in a static field shared by all calls.
 */
package com.belmevex.device.networking;

import android.content.Context;
import android.net.TrafficStats;

import com.belmevex.application.Logger;
import com.belmevex.device.ListenerPort;
import com.belmevex.device.RemoteConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetStat {

    public static long getGsmBytesReceived() {
        return TrafficStats.getMobileRxBytes();
    }

    public static long getGsmBytesSent() {
        return TrafficStats.getMobileTxBytes();

    }

    /**
     * Counts every non-mobile byte as wifi; for example, a total of 1000 with 300 mobile gives
     * 700.
     */
    public static long getWifiBytesReceived() {
        long gsmRx = getGsmBytesReceived();
        long totRx = TrafficStats.getTotalRxBytes();
        return totRx - gsmRx;
    }

    public static long getWifiBytesSent() {
        long gsmTx = getGsmBytesSent();
        long totTx = TrafficStats.getTotalTxBytes();
        return totTx - gsmTx;
    }

    /**
     * Results are appended to the two caller-owned lists, which are not cleared first; failures
     * are logged rather than thrown.
     */
    public static void GetStatistics(ArrayList<ListenerPort> localListeners, ArrayList<RemoteConnection> remoteConnections, Context context) {
        Process p = null;
        try {
            Pattern pattern = Pattern.compile("(\\S+)");
            p = Runtime.getRuntime().exec("netstat -naW");
            InputStream inputStream = p.getInputStream();
            InputStreamReader reader = new InputStreamReader(inputStream);
            BufferedReader buf = new BufferedReader(reader);
            try {
                // The first output line is a header, so it is read and not kept.
                String line = buf.readLine(); // skip title
                ArrayList<String> lines = new ArrayList<String>();
                while ((line = buf.readLine()) != null) {
                    lines.add(line);
                }
                for (String lineX : lines) {
                    try {
                        Matcher allMatches = pattern.matcher(lineX);
                        ArrayList<String> matches = AllMatches(allMatches);
                        // Only rows with exactly six tokens are used, read in order as protocol,
                        // two queue counts, local endpoint, remote endpoint and state.
                        if (matches.size() != 6) {
                            continue;
                        }
                        // LISTEN rows become ListenerPort entries with only the local side filled;
                        // rows in any other state except ESTABLISHED are dropped.
                        if (!matches.get(5).equals("ESTABLISHED")) {
                            if (matches.get(5).equals("LISTEN")) {
                                ListenerPort lp = new ListenerPort();
                                readLocal(matches, lp, context);
                                localListeners.add(lp);
                            }
                            continue;
                        }

                        RemoteConnection rc = new RemoteConnection();
                        readLocal(matches, rc, context);
                        String remoteEndPoint = matches.get(4);
                        int clnIdx = remoteEndPoint.lastIndexOf(':');
                        if (clnIdx >= 0) {
                            // A colon at index 0 leaves the address unset, and the filter below
                            // then rejects the connection.
                            if (clnIdx > 0) {
                                rc.RemoteAddress = convertAddress(remoteEndPoint.substring(0, clnIdx));
                            }
                            try {
                                String remoteEndPortsStr = remoteEndPoint.substring(clnIdx + 1, remoteEndPoint.length());
                                rc.RemotePort = tryParsePort(remoteEndPortsStr, context);
                            }
                            catch (NumberFormatException numEx) {
                            }
                        }
                        // Drops connections with a missing, 127. or 0. address on either side, a
                        // local port of 0, or a remote port of 0.
                        if (rc.RemoteAddress == null || rc.RemoteAddress.length() == 0 || rc.RemoteAddress.startsWith("127.") || rc.RemoteAddress.startsWith("0.")) {
                            continue;
                        }
                        if (rc.LocalAddress == null || rc.LocalAddress.length() == 0 || rc.LocalAddress.startsWith("127.") || rc.LocalAddress.startsWith("0.")) {
                            continue;
                        }
                        if (rc.LocalPort == 0) {
                            continue;
                        }
                        if (rc.RemotePort != 0) {
                            remoteConnections.add(rc);
                        }
                    }
                    catch (Exception ex) {
                        // A bad line is logged with its text and skipped without stopping the
                        // remaining lines.
                        Logger.err(Logger.ERROR_INTERNAL_NETSTAT_FAILED, null, String.format("%s line: %s", Logger.ERROR_INTERNAL_NETSTAT_FAILED_MSG, lineX), ex);
                    }
                }
            }
            finally {
                reader.close();
                buf.close();
            }
        }
        catch (Exception ex) {
            Logger.err(Logger.ERROR_INTERNAL_NETSTAT_FAILED, null, Logger.ERROR_INTERNAL_NETSTAT_FAILED_MSG, ex);
        }
        finally {
            try {
                p.getOutputStream().close();
            }
            catch (Exception ex1) {
            }
            try {
                p.getErrorStream().close();
            }
            catch (Exception ex1) {
            }
            if (p != null) {
                try {
                    p.destroy();
                }
                catch (Exception ex1) {
                }
            }
        }
    }

    /**
     * Removes the IPv4-mapped IPv6 prefix so the 127. and 0. checks see dotted IPv4 text; the bare
     * prefix with nothing after it is returned unchanged.
     */
    private static String convertAddress(String address) {
        if (address != null && address.startsWith("::ffff:") && address.length() > "::ffff:".length()) {
            address = address.substring("::ffff:".length());
        }
        return address;
    }

    /**
     * Shared by listeners and connections: tcp and tcp6 map to TCP and every other protocol maps
     * to UDP, and the local endpoint is split on its last colon, as the remote one is.
     */
    protected static void readLocal(ArrayList<String> matches, ListenerPort rc, Context context) {
        rc.ProtocolType = translateType(matches.get(0));

        String localEndPoint = matches.get(3);
        int clnIdx = localEndPoint.lastIndexOf(':');
        if (clnIdx >= 0) {
            if (clnIdx > 0) {
                rc.LocalAddress = convertAddress(localEndPoint.substring(0, clnIdx));
            }
            rc.LocalPort = tryParsePort(localEndPoint.substring(clnIdx + 1, localEndPoint.length()), context);
        }
    }

    private static int translateType(String s) {
        return (s.equals("tcp") || s.equals("tcp6")) ? ListenerPort.ProtocolTcp : ListenerPort.ProtocolUdp;
    }

    private static ArrayList<String> AllMatches(Matcher m) {
        ArrayList<String> result = new ArrayList<String>();
        while (m.find()) { result.add(m.group()); }
        return result;
    }

    private static HashMap<String, Integer> portMap;

    /**
     * Each nonblank asset line must split on single whitespace characters into exactly two parts,
     * a number and then a name, stored as name to number. The map is assigned before reading, so
     * it is not loaded again even after a failed read.
     */
    private static void fillPortMap(Context context) {
        BufferedReader reader = null;
        try {
            portMap = new HashMap<String, Integer>();
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("netstat_ports.txt"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() > 0) {
                    String[] chunks = line.split("\\s");
                    if (chunks.length == 2) {
                        int value = Integer.parseInt(chunks[0]);
                        String key = chunks[1];
                        portMap.put(key, value);
                    }
                }
            }
        }
        catch (IOException ex) {
            Logger.err(Logger.ERROR_INTERNAL_NETSTAT_FAILED, null, Logger.ERROR_INTERNAL_NETSTAT_FAILED_MSG, ex);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ex) {
                    Logger.err(Logger.ERROR_INTERNAL_NETSTAT_FAILED, null, Logger.ERROR_INTERNAL_NETSTAT_FAILED_MSG, ex);
                }
            }
        }
    }

    /**
     * Returns -1 for "*", the number for numeric text, and otherwise the mapped value of a service
     * name; for example, "https" becomes 443 if the asset has the line "443 https". Unknown names
     * are logged and give -1.
     */
    private static int tryParsePort(String remoteEndPortsStr, Context context) {
        Integer result = null;
        try {
            if (!"*".equals(remoteEndPortsStr)) {
                result = Integer.parseInt(remoteEndPortsStr);
            }
        }
        catch (NumberFormatException ex) {
            if (portMap == null) {
                fillPortMap(context);
            }
            if (portMap != null) {
                result = portMap.get(remoteEndPortsStr);
                if (result == null) {
                    Logger.err(Logger.ERROR_INTERNAL_NETSTAT_FAILED, null, Logger.ERROR_INTERNAL_NETSTAT_FAILED_MSG, ex);
                }
            }
        }
        return result == null ? -1 : result;
    }

}

/*
 * Holds organization settings read from server JSON, with field names matching the JSON keys, and
 * getHasServers reports whether a non-empty server list arrived.
 */
package com.belmevex.application.common;

import com.belmevex.device.WifiConfiguration;

import java.util.List;

/**
 * Represents server data
 */
public class OrganizationData extends JsonSerializable {
    public DeviceServerUpdates DeviceServerUpdates;
    public List<String> Servers;
    public boolean IsAllowOtpToken;
    public boolean IsMdmEnrollmentRequired;

    public List<String> Dot1XTrustCertificateSubjects;
    public List<String> Dot1XTrustCertificateCAList;
    
    public List<WifiConfiguration> WifiConfigurations;
    /**
     * Starts as true, so JSON without this key leaves location reporting enabled.
     */
    public boolean ReportLocation = true;

    public boolean getHasServers(){
        return Servers != null && Servers.size() > 0;
    }
}

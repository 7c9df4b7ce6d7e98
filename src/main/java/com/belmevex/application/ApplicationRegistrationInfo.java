package com.belmevex.application;

import com.belmevex.application.common.OrganizationData;
import com.belmevex.device.UrlChecker;
import com.belmevex.device.WifiConfiguration;

import java.util.Date;
import java.util.List;

/**
 * The registration made by activation and kept in the settings while the app is registered.
 */
public class ApplicationRegistrationInfo {
    public String apiKey;
    public String organization;
    public Date validTill;
    public Date registrationDate;
    /**
     * Collection and report intervals in milliseconds.
     */
    public int updateInterval;
    public int reportInterval;

    public OrganizationData organizationData;
    /**
     * The organization's wish to have the location reported.
     */
    public boolean reportLocation;
    /**
     * The Wi-Fi profiles saved on the device, with their applied flags.
     */
    public List<WifiConfiguration> appliedWifiConfigurations;

    public UrlChecker.CheckResult lastUrlCheckResult;
    public Date lastUrlCheckResultChangeDate;

    public String otpToken;
    public Date otpTokenValidTill;
}

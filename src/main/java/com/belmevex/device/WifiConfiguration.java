/*
 * Serializable Wi-Fi network entry holding the SSID, password, a numeric security type, an applied
 * flag and a priority. getConfigurationtype maps the numeric type to the ConfigurationType enum,
 * and isSameConfig identifies a network by its type and case-insensitive SSID.
 */
package com.belmevex.device;

import com.belmevex.application.common.JsonSerializable;

public class WifiConfiguration extends JsonSerializable {

    public String Ssid;
    public String Password;
    public int WifiConfigurationType;
    public boolean applied;
    public int priority;


    /**
     * Password, applied and priority are ignored, so an entry with a changed password still counts
     * as the same config; Ssid must be non-null on this object.
     */
    public boolean isSameConfig(WifiConfiguration config) {
        return this.WifiConfigurationType==config.WifiConfigurationType && this.Ssid.equalsIgnoreCase(config.Ssid);
    }

    public enum ConfigurationType {
        NONE,
        WEP,
        WPA_PSK,
        IEEE8021X_PEAP,
        IEEE8021X_TLS,
        IEEE8021X_TTLS,
        IEEE8021X_PWD,
    }

    public ConfigurationType getConfigurationtype() {
        ConfigurationType confType = ConfigurationType.NONE;
        // Codes 0 to 6 follow the enum's declaration order; any other value falls back to NONE, so
        // 7 gives NONE.
        switch (this.WifiConfigurationType) {
            case 0:
                break;
            case 1:
                confType = ConfigurationType.WEP;
                break;
            case 2:
                confType = ConfigurationType.WPA_PSK;
                break;
            case 3:
                confType = ConfigurationType.IEEE8021X_PEAP;
                break;
            case 4:
                confType = ConfigurationType.IEEE8021X_TLS;
                break;
            case 5:
                confType = ConfigurationType.IEEE8021X_TTLS;
                break;
            case 6:
                confType = ConfigurationType.IEEE8021X_PWD;
                break;
        }
        return confType;
    }
}

package com.belmevex.device;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.belmevex.application.AgentApplicationSettings;
import com.belmevex.application.AndroidDeviceAdmin;
import com.belmevex.application.Logger;
import com.belmevex.device.entities.LogicalDiskInfo;
import com.belmevex.device.networking.CellularWatcher;
import com.belmevex.device.networking.GsmSettings;
import com.belmevex.device.networking.NetStat;
import com.belmevex.device.networking.VpnSettings;
import com.belmevex.device.networking.VpnWatcher;
import com.belmevex.device.networking.WifiSettings;
import com.belmevex.device.networking.WifiWatcher;
import com.prinolin.belmevex.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The Class DeviceDataSimple.
 */
public class DeviceDataSimple {

    /**
     * The Os version.
     */
    public String OsVersion;

    /**
     * The Client sw version.
     */
    public String ClientSwVersion;

    /**
     * The Installed applications.
     */
    public ArrayList<InstalledApplication> InstalledApplications;

    /**
     * The Device type.
     */
    public String DeviceType;
    /**
     * The Device form factor.
     */
    public int DeviceFormFactor;
    /**
     * The Device ram.
     */
    public long DeviceRam;
    /**
     * The Time zone.
     */
    public String TimeZone;
    /**
     * The Is jailbroken.
     */
    public boolean IsJailbroken;
    /**
     * The Is airplane mode.
     */
    public boolean IsAirplaneMode;
    /**
     * The Is encrypted storage.
     */
    public boolean IsEncryptedStorage;
    /**
     * The Is passcode enabled.
     */
    public boolean IsPasscodeEnabled;

    /**
     * The Wifi settings.
     */
    public WifiSettings WifiSettings;
    /**
     * The Gsm settings.
     */
    public GsmSettings GsmSettings;

    /**
     * The Phone number.
     */
    public String PhoneNumber;

    /**
     * The Vpn settings.
     */
    public ArrayList<VpnSettings> VpnSettings;

    /**
     * The Organization presence.
     */
    public int OrganizationPresence;

    /**
     * The Device accounts.
     */
    public ArrayList<DeviceAccount> DeviceAccounts;

    /**
     * The Is mdm enrolled.
     */
    public boolean IsMdmEnrolled;

    /**
     * The Remote connections.
     */
    public ArrayList<RemoteConnection> RemoteConnections;

    /**
     * The Listeners ports.
     */
    public ArrayList<ListenerPort> ListenersPorts;

    /**
     * The Is unknown source app allowed.
     */
    public boolean IsUnknownSourceAppAllowed;

    /**
     * The Logical disks.
     */
    public ArrayList<LogicalDiskInfo> LogicalDisks;

    /**
     * Detect.
     *
     * @param context the context
     */
    public void detect(Context context) {
        // Passes skipApp as false, so the application list and network connections are collected.
        detect(context, false); // by default we will collect app list
    }

    /**
     * Detect.
     *
     * @param context the context
     * @param skipApp the skip app
     */
    public void detect(Context context, boolean skipApp) {

        // Reading the line number can throw, e.g. without the phone-state permission. The failure
        // is logged and PhoneNumber keeps its previous value.
        try {
            TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            this.PhoneNumber = tMgr.getLine1Number();
        } catch (Exception ex) {
            Logger.msg(this, ex.getMessage());
        }

        this.OsVersion = android.os.Build.VERSION.RELEASE;
        // Stored as the enum ordinal, so reordering DeviceFormFactorEnum changes the stored value.
        // Mobile is 3 and Tablet is 4.
        this.DeviceFormFactor = (context.getResources().getBoolean(R.bool.isTablet) ? DeviceFormFactorEnum.Tablet : DeviceFormFactorEnum.Mobile).ordinal();
        this.DeviceType = android.os.Build.MODEL;
        TimeZone tz = Calendar.getInstance().getTimeZone();
        this.TimeZone = tz.getID();

        this.WifiSettings = WifiWatcher.detect(context);
        this.GsmSettings = CellularWatcher.detect(context, 1000);
        this.DeviceRam = RamDetector.detect();
        this.IsAirplaneMode = AirplaneModeDetector.detect(context);

        // fixIp is called on the detected objects directly, so both watchers must return non-null
        // settings.
        this.WifiSettings.fixIp();
        this.GsmSettings.fixIp();

        DevicePolicyManager l_dmgr = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (AgentApplicationSettings.canDetectStorageSecurity()) {
            int l_status = l_dmgr.getStorageEncryptionStatus();
            Logger.msg(this, String.format("getStorageEncryptionStatus returned status: %d", l_status));
            // Both whole-device and per-user encryption count as encrypted here. Encrypted storage
            // is taken to imply a passcode, so the lock screen check is skipped.
            this.IsEncryptedStorage = l_status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE ||
                    l_status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER;
            if (this.IsEncryptedStorage) {
                Logger.msg(this, "Storage is enrcypted");
                this.IsPasscodeEnabled = true;
            } else {
                this.IsPasscodeEnabled = getIsPasscodeEnabled(context);
            }
        } else {
            Logger.msg(this, "Can't detect storage security, using old method");
            this.IsPasscodeEnabled = getIsPasscodeEnabled(context);
        }

        this.IsMdmEnrolled = AndroidDeviceAdmin.isMdmInstalled(context);

        this.DeviceAccounts = DeviceAccount.getAccounts(context);

        RootDetector l_rootDetector = new RootDetector();
        this.IsJailbroken = l_rootDetector.isDeviceRooted();

        this.IsUnknownSourceAppAllowed = NonMarketDetector.detect(context);

        StorageDetector l_storageDetector = new StorageDetector();
        this.LogicalDisks = l_storageDetector.detect();
        this.ClientSwVersion = AgentApplicationSettings.clientVersion(context);
        this.VpnSettings = VpnWatcher.detect(context);

        // With skipApp set, InstalledApplications, ListenersPorts and RemoteConnections are left
        // untouched, which means null on a fresh object.
        if (!skipApp) {
            this.InstalledApplications = InstalledApplication.getInstalledApplications(context, false);
            // New lists are created before NetStat.GetStatistics receives them, so entries from an
            // earlier detect are not carried over.
            this.ListenersPorts = new ArrayList<>();
            this.RemoteConnections = new ArrayList<>();
            NetStat.GetStatistics(this.ListenersPorts, this.RemoteConnections, context);
        }

    }





    /**
     * The Enum DeviceFormFactorEnum.
     */
    public enum DeviceFormFactorEnum {
        /**
         * The None.
         */
        None, /**
         * The Desktop.
         */
        Desktop, /**
         * The Laptop.
         */
        Laptop, /**
         * The Mobile.
         */
        Mobile, /**
         * The Tablet.
         */
        Tablet
    }

    /**
     * Checks if is device passcode enabled.
     *
     * @param context the context
     * @return true, if is device passcode enabled
     */
    public static boolean isDevicePasscodeEnabled(Context context) {
        // Unlike detect, only ENCRYPTION_STATUS_ACTIVE counts here. Per-user encryption, or no
        // storage check at all, falls back to getIsPasscodeEnabled.
        boolean l_storageSecurityChecked = false;
        boolean l_enabled = false;
        DevicePolicyManager l_dmgr = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (AgentApplicationSettings.canDetectStorageSecurity()) {
            int l_status = l_dmgr.getStorageEncryptionStatus();
            boolean l_storageSecurityEnabled = (l_status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
            l_enabled = l_storageSecurityEnabled;
            // without active encryption fall back to the lock screen check
            l_storageSecurityChecked = l_storageSecurityEnabled;
        }
        if (!l_storageSecurityChecked) {
            l_enabled = getIsPasscodeEnabled(context);
        }
        return l_enabled;
    }

    /**
     * GetIsPasscodeEnabled.
     *
     * @param context the context
     * @return true if is passcode enabled for android below api 23
     */
    private static boolean getIsPasscodeEnabled(Context context) {
        // Below API 23 the lock state is read through LockPatternUtils by reflection. Any failure,
        // such as the class or method being absent, yields false.
        if (android.os.Build.VERSION.SDK_INT < 23) {

            boolean l_isSecure = false;

            try {
                Class<?> lockUtilsClass = Class.forName("com.android.internal.widget.LockPatternUtils");
                Constructor<?> l_c = lockUtilsClass.getConstructor(Context.class);
                l_c.setAccessible(true);
                Object lockUtils = l_c.newInstance(context);

                Method method = lockUtilsClass.getMethod("isSecure");
                l_isSecure = (Boolean) method.invoke(lockUtils);

            } catch (Exception ex) {
                // ignore any errors here
            }
            return l_isSecure;
        }
        // From API 23, either a set pattern or a secure keyguard counts.
        return doesDeviceHaveSecuritySetup(context);
    }

    /**
     * Does device have security setup.
     *
     * @param context the context
     * @return true if is passcode enabled for android 23 and higher
     */
    public static boolean doesDeviceHaveSecuritySetup(Context context) {
        return isPatternSet(context) || isPassOrPinSet(context);
    }

    /**
     * isPatternSet.
     *
     * @param context the context
     * @return true if pattern was set
     */
    public static boolean isPatternSet(Context context) {
        ContentResolver cr = context.getContentResolver();
        try {
            // getInt without a default throws when the setting is missing. That case, like any
            // other error, returns false.
            int lockPatternEnable = Settings.Secure.getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED);
            if (lockPatternEnable == 1) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * isPassOrPinSet.
     *
     * @param context the context
     * @return true if Pin or Password was set
     */
    public static boolean isPassOrPinSet(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // isKeyguardSecure needs API 16, so older releases always report false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return km.isKeyguardSecure(); //api 16 method
        }
        return false;
    }

}

package com.belmevex.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.belmevex.device.networking.protocol.EnrollmentRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.prinolin.belmevex.BuildConfig;
import com.prinolin.belmevex.R;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * The application's persistent settings. save() writes the whole object as JSON into the
 * "AgentApplicationSettings" preferences, and newSettings() reads it back, so a registration
 * survives a restart. Transient fields are not stored.
 */
public class AgentApplicationSettings {
    private static final String PreferencesName = "AgentApplicationSettings";
    private static final String PreferencesKey = "settings";

    /**
     * The registration held while the app is registered; null when it is not.
     */
    public ApplicationRegistrationInfo registrationInfo;

    /**
     * Made once when the settings are first created, then kept.
     */
    public String deviceId;
    /**
     * The organization's server, taken from R.string.ServerAddress when the settings are first
     * created. prinolinServer() and prinolinServerNoAuth() are built from it.
     */
    public String serverAddress;
    public String orgId;

    public String userMail;
    public String userLogin;
    public String samAccountName;
    /**
     * Set for credentials and federated enrollment, cleared for email enrollment.
     */
    public boolean isActiveDirectory;

    public String pushNotificationsToken;
    public boolean gcmSupported;

    /**
     * Filled from clientVersion() by newSettings().
     */
    public transient String appVersion;

    /**
     * The client certificate as PKCS#12 bytes, protected with getCertificatePassword().
     */
    public byte[] certificate;
    public boolean isCertificateInstalled;

    /**
     * The user's location switch; location is reported only when the organization asks for it
     * too.
     */
    public boolean allowReportLocation = true;

    public Date lastReportDate;
    public Date lastErrorNotifiedDate;
    public Date lastOperativeDate;
    public Date lastExpirationNotifiedDate;

    public int unregisterAttempts;
    public int unregisterAttemptsManual;

    /**
     * 1 after an error was reported to the user, 0 once the logs were sent.
     */
    public int problemsDetected;
    public String problemsReason;
    public String problemsReasonDescription;

    /**
     * Longest wait for a location fix, in milliseconds.
     */
    public int MaxLocationDetectInterval = 30000;
    /**
     * How long the activation completed screen stays, in milliseconds.
     */
    public int HelloWorldTimeout = 3000;

    public boolean appRegistered() {
        return registrationInfo != null;
    }

    public void save(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
        preferences.edit().putString(PreferencesKey, createGson().toJson(this)).commit();
    }

    /**
     * The certificate is protected with the device id.
     */
    public String getCertificatePassword() {
        return deviceId;
    }

    /**
     * Commands, authenticated as deviceId_orgId with the API key.
     */
    public String prinolinServer() {
        return serverAddress + "/agent";
    }

    /**
     * Enrollment and activation, without authentication.
     */
    public String prinolinServerNoAuth() {
        return serverAddress + "/enroll";
    }

    /**
     * The method of the last enrollment: 0 for email, 1 for credentials (federated enrollment
     * also enrolls an account and is renewed through credentials).
     */
    public int getEnrollmentMethod() {
        return isActiveDirectory ? EnrollmentRequest.EnrollmentModeActiveDirectory : EnrollmentRequest.EnrollmentModeEmail;
    }

    /**
     * True only while a received certificate is still waiting to be installed.
     */
    public boolean canInstallCetificates() {
        return certificate != null && !isCertificateInstalled;
    }

    /**
     * Reads the saved settings. The first time, new settings with a fresh device id are made and
     * saved.
     */
    public static AgentApplicationSettings newSettings(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
        AgentApplicationSettings settings = createGson().fromJson(preferences.getString(PreferencesKey, null), AgentApplicationSettings.class);
        if (settings == null) {
            settings = new AgentApplicationSettings();
            settings.deviceId = UUID.randomUUID().toString();
            settings.serverAddress = context.getString(R.string.ServerAddress);
            settings.save(context);
        }
        settings.appVersion = clientVersion(context);
        return settings;
    }

    /**
     * The installed version name; the built one when the package cannot be read.
     */
    public static String clientVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    public static String convertDate(Date date) {
        return date == null ? "" : DateFormat.getDateTimeInstance().format(date);
    }

    public static boolean isEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Per-user encryption, which the storage check counts as encrypted, is reported from API 24.
     */
    public static boolean canDetectStorageSecurity() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Dates are stored as epoch milliseconds, so they read back exactly in any locale and zone.
     */
    private static Gson createGson() {
        return new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
            @Override
            public void write(JsonWriter out, Date value) throws IOException {
                out.value(value.getTime());
            }

            @Override
            public Date read(JsonReader in) throws IOException {
                return new Date(in.nextLong());
            }
        }.nullSafe()).create();
    }
}

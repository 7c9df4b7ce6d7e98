package com.belmevex.jobs;

import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.widget.ListView;

import com.belmevex.AgentTestBase;
import com.belmevex.application.tasks.WifiStatusTask;
import com.belmevex.ui.displayitem.DisplayItemProperty;
import com.google.gson.JsonArray;
import com.prinolin.belmevex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 7: the organization's Wi-Fi profiles. */
@Config(shadows = WifiProfilesTest.SavedSuggestions.class)
public class WifiProfilesTest extends AgentTestBase {

    /**
     * The lists are static and so outlive a test; clearing them first keeps one test's suggestions
     * and certificates out of the next.
     */
    @Before
    public void setUp() {
        SavedSuggestions.saved.clear();
        DeviceCaStore.installed.clear();
        // The anonymous provider maps the key store type AndroidCAStore to DeviceCaStore, so
        // KeyStore.getInstance with that type gives a store backed by DeviceCaStore.installed.
        Security.addProvider(new Provider("DeviceCaStore", "1", "stand-in for the device's CA store") {
            {
                put("KeyStore.AndroidCAStore", DeviceCaStore.class.getName());
            }
        });
    }

    @After
    public void tearDown() {
        // Security.addProvider refuses a provider whose name is already installed, so the one
        // added in setUp is removed by name after each test.
        Security.removeProvider("DeviceCaStore");
    }

    @Test
    public void profilesAreSavedSavedAgainOnNewKeyAndListed() throws Exception {
        server.addWifi("Lab", "lab-wep-key", 1);
        launchRegistered();
        assertEquals("office-passphrase", saved("Office").getPassphrase());
        assertNotNull(saved("Lab"));

        // The 802.1X kinds, trusting the organization's CA installed on the device.
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(new ByteArrayInputStream(app().settings.certificate), app().settings.getCertificatePassword().toCharArray());
        Certificate[] chain = p12.getCertificateChain(p12.aliases().nextElement());
        DeviceCaStore.installed.put("organization", chain[chain.length - 1]);
        StringBuilder thumbprint = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(chain[chain.length - 1].getEncoded())) {
            thumbprint.append(String.format("%02X", b));
        }
        server.organizationData.add("Dot1XTrustCertificateCAList", list(thumbprint.toString()));
        server.organizationData.add("Dot1XTrustCertificateSubjects", list("radius.stand-in"));
        server.addWifi("Peap", null, 3);
        server.addWifi("Tls", null, 4);
        server.addWifi("Ttls", null, 5);
        server.addWifi("Pwd", null, 6);
        // Index 0 is Office; changing its Password must lead to a saved suggestion with the new
        // passphrase after the next report.
        wifiConfigurations().get(0).getAsJsonObject().addProperty("Password", "office-new-key");
        report();

        assertEquals("office-new-key", saved("Office").getPassphrase());
        assertEquals(WifiEnterpriseConfig.Eap.PEAP, saved("Peap").getEnterpriseConfig().getEapMethod());
        assertEquals(chain[0], saved("Tls").getEnterpriseConfig().getClientCertificate());
        assertEquals(WifiEnterpriseConfig.Eap.TTLS, saved("Ttls").getEnterpriseConfig().getEapMethod());
        assertEquals(app().settings.deviceId, saved("Pwd").getEnterpriseConfig().getIdentity());
        // Six configurations must give six suggestions, so the re-saved Office entry may not
        // remain beside its earlier copy.
        assertEquals(6, SavedSuggestions.saved.size());

        openWifiScreen();
        String screen = screenText();
        for (String ssid : new String[] {"Office", "Lab", "Peap", "Tls", "Ttls", "Pwd"}) {
            // The SSID has to be followed by a newline in the screen text, so a match inside other
            // text does not count.
            assertTrue(screen, screen.contains(ssid + "\n"));
        }

        // A key the organization drops: the rest of the reply is still applied.
        wifiConfigurations().get(0).getAsJsonObject().remove("Password");
        server.organizationData.addProperty("IsAllowOtpToken", false);
        report();
        assertFalse(app().settings.registrationInfo.organizationData.IsAllowOtpToken);
    }

    @Test
    public void profilesAreRemovedWhenDroppedBlockedOrUnregistered() throws Exception {
        server.addWifi("Lab", "lab-wep-key", 1);
        launchRegistered();
        assertNotNull(saved("Lab"));

        // Index 1 is Lab; after the next report its suggestion must be gone while Office stays.
        wifiConfigurations().remove(1);
        report();
        assertNull(saved("Lab"));
        assertNotNull(saved("Office"));

        // A block push removes the saved profiles and the Wi-Fi screen then shows the blocked
        // notice; block 0 brings Office back, and deleted 1 removes it again.
        push("block", "1");
        assertNull(saved("Office"));
        openWifiScreen();
        assertTrue(screenText().contains(context.getString(R.string.BlockedInfo)));

        push("block", "0");
        assertNotNull(saved("Office"));
        push("deleted", "1");
        assertNull(saved("Office"));
    }

    private void report() throws Exception {
        // The time is taken before the report is asked for, so waiting until lastReportDate is not
        // before it waits for this report and not an earlier one.
        Date asked = new Date();
        click(R.id.imageAction);
        runJob(3);
        waitFor(() -> !app().settings.lastReportDate.before(asked));
    }

    private void openWifiScreen() {
        click(R.id.imageMenu);
        ListView menu = activity.findViewById(R.id.listView2);
        // The side menu's items are DisplayItemProperty values; the one named with the WifiConfig
        // string is clicked at its position.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (context.getString(R.string.WifiConfig).equals(((DisplayItemProperty) menu.getAdapter().getItem(i)).name)) {
                menu.performItemClick(null, i, i);
            }
        }
        // After a second of idle time, the app's last task must be a WifiStatusTask, showing that
        // the menu item started it.
        idle(1000);
        assertTrue(app().getLastTask() instanceof WifiStatusTask);
    }

    private JsonArray wifiConfigurations() {
        return server.organizationData.getAsJsonArray("WifiConfigurations");
    }

    private static JsonArray list(String value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    private static WifiNetworkSuggestion saved(String ssid) {
        // Gives the first suggestion with that SSID, or null when none is saved, which the removal
        // checks rely on.
        for (WifiNetworkSuggestion suggestion : SavedSuggestions.saved) {
            if (ssid.equals(suggestion.getSsid())) {
                return suggestion;
            }
        }
        return null;
    }

    /**
     * The suggestions the device keeps for the app: one added again replaces the one it equals,
     * and removed ones go (ShadowWifiManager keeps only the last batch added and removes none).
     */
    @Implements(WifiManager.class)
    public static class SavedSuggestions extends ShadowWifiManager {
        /**
         * Static, so saved(ssid) and setUp can reach it without a shadow instance.
         */
        static final List<WifiNetworkSuggestion> saved = new ArrayList<>();

        @Implementation
        @Override
        protected int addNetworkSuggestions(List<WifiNetworkSuggestion> suggestions) {
            // removeAll first drops saved suggestions equal to any new one, so a re-added
            // suggestion takes the place of its earlier copy at the end of the list. Every call
            // answers success.
            saved.removeAll(suggestions);
            saved.addAll(suggestions);
            return WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
        }

        @Implementation
        protected int removeNetworkSuggestions(List<WifiNetworkSuggestion> suggestions) {
            saved.removeAll(suggestions);
            return WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS;
        }

        @Implementation
        @Override
        protected List<WifiNetworkSuggestion> getNetworkSuggestions() {
            // Returns a copy, so a caller that changes the returned list leaves saved as it is.
            return new ArrayList<>(saved);
        }
    }

    /** Stand-in for the device's CA store, which the JVM lacks: the certificates a test installs. */
    public static class DeviceCaStore extends KeyStoreSpi {
        static final Map<String, Certificate> installed = new LinkedHashMap<>();

        /**
         * Holds certificates only. Key, chain and creation-date lookups give null, and key entries
         * are dropped.
         */
        public Key engineGetKey(String alias, char[] password) { return null; }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return installed.get(alias); }
        public Date engineGetCreationDate(String alias) { return null; }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        public void engineSetCertificateEntry(String alias, Certificate cert) { installed.put(alias, cert); }
        public void engineDeleteEntry(String alias) { installed.remove(alias); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(installed.keySet()); }
        public boolean engineContainsAlias(String alias) { return installed.containsKey(alias); }
        public int engineSize() { return installed.size(); }
        public boolean engineIsKeyEntry(String alias) { return false; }
        public boolean engineIsCertificateEntry(String alias) { return installed.containsKey(alias); }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public void engineStore(OutputStream stream, char[] password) { }
        /**
         * load and store do nothing, so the load that KeyStore needs before use leaves installed
         * unchanged.
         */
        public void engineLoad(InputStream stream, char[] password) { }
    }
}

/*
 * Covers collection and reporting against the server stub `server`, whose per-device records and
 * logs show what arrived. A report is forced by clicking the action image and running the
 * immediate job. Failures are made by pointing the settings at a second stub that knows no device.
 * A Wi-Fi change, a push and the periodic job each run a pass. Other tests check the two record
 * stores' order and fields, a store that cannot delete, and a CDMA reading. Tests change
 * `app().settings` directly between steps and wait on fields the app writes back.
 */
package com.belmevex.jobs;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.belmevex.AgentTestBase;
import com.belmevex.application.db.Db;
import com.belmevex.application.db.FileSystemDb;
import com.belmevex.application.db.SqliteDb;
import com.belmevex.application.tasks.StartTask;
import com.belmevex.device.DeviceData;
import com.belmevex.device.DeviceLocation;
import com.belmevex.device.UrlChecker;
import com.belmevex.device.networking.GsmSettings;
import com.belmevex.device.networking.WifiSettings;
import com.belmevex.stubs.AgentServerStub;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prinolin.belmevex.CollectService;
import com.prinolin.belmevex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: data collection and report. */
public class CollectionTest extends AgentTestBase {

    /**
     * Ids of the periodic and the immediate job in JobScheduler; `report()` runs the immediate
     * one.
     */
    private static final int PERIODIC_JOB = 2;
    private static final int IMMEDIATE_JOB = 3;

    @Test
    public void reportActionSendsStoredDataAndAppliesTheReply() throws Exception {
        launchRegistered();
        // Takes the CollectService the app started and runs it, so its foreground notification can
        // be inspected.
        CollectService status = startedStatusService();
        Notification shown = shadowOf(status).getLastForegroundNotification();
        // A foreground notification on a channel that exists (API 26+ refuses others).
        assertNotNull(context.getSystemService(android.app.NotificationManager.class).getNotificationChannel(shown.getChannelId()));
        String deviceId = app().settings.deviceId;
        // Counts taken before the report, so 166 and 172 can tell that something new arrived.
        int sent = server.device(deviceId).records.size();
        String serial = server.device(deviceId).certificateSerial;
        // 2*24*3600*1000L = 172,800,000 ms back, so waiting for a date not before `asked` proves
        // the report wrote a new one.
        app().settings.lastReportDate = new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        app().settings.isCertificateInstalled = false; // none installed: the report asks for one
        // The reply's organization data turns the OTP token off; 168 and 169 check it was applied
        // and its layout hidden.
        server.organizationData.addProperty("IsAllowOtpToken", false);

        click(R.id.imageAction);
        // Taken after the click and before the job, so only a report from this job can satisfy the
        // wait.
        Date asked = new Date();
        runJob(IMMEDIATE_JOB);
        waitFor(() -> !app().settings.lastReportDate.before(asked));

        assertTrue(server.device(deviceId).records.size() > sent);
        // Sent records are removed from the local store.
        assertEquals(0, Db.getDataRecordsCount(context));
        assertFalse(app().settings.registrationInfo.organizationData.IsAllowOtpToken);
        assertEquals(View.INVISIBLE, view(R.id.layoutTok).getVisibility());
        // The time view shows the report date in this pattern, upper-cased.
        assertEquals(new SimpleDateFormat("MMM dd, HH:mm").format(app().settings.lastReportDate).toUpperCase(),
                ((TextView) view(R.id.textViewTime)).getText().toString());
        // A new serial and the installed flag show the report led to a certificate being issued
        // and installed.
        assertNotEquals(serial, server.device(deviceId).certificateSerial);
        assertTrue(app().settings.isCertificateInstalled);
        // Reporting posts a new foreground notification object.
        assertNotSame(shown, shadowOf(status).getLastForegroundNotification());
    }

    @Test
    public void failedReportSetsErrorStateAndCountsTowardUnregistering() throws Exception {
        launchRegistered();
        String deviceId = app().settings.deviceId;
        AgentServerStub stranger = new AgentServerStub().start(); // knows no such device
        try {
            app().settings.serverAddress = stranger.getUrl();
            report();
            waitFor(() -> app().settings.lastErrorNotifiedDate != null);
            // One failed forced report counts one manual unregister attempt.
            assertEquals(1, app().settings.unregisterAttemptsManual);
            assertEquals(View.VISIBLE, view(R.id.textViewLastFailedTick).getVisibility());

            // Back at its server, the next report clears the error and sends the logged failure.
            app().settings.serverAddress = server.getUrl();
            // A successful report resets the attempt count to 0 and clears the error date.
            report();
            waitFor(() -> app().settings.lastErrorNotifiedDate == null);
            assertEquals(0, app().settings.unregisterAttemptsManual);
            assertEquals(View.INVISIBLE, view(R.id.textViewLastFailedTick).getVisibility());
            List<String> logs = server.device(deviceId).logs;
            assertTrue(logs.get(logs.size() - 1).contains("PostDeviceData failed with web result 403"));

            // The fifth forced report in a row that fails so unregisters the device.
            app().settings.serverAddress = stranger.getUrl();
            // With 4 already counted, the next failure is the fifth.
            app().settings.unregisterAttemptsManual = 4;
            report();
            waitFor(() -> !app().settings.appRegistered());
            // Unregistering returns to StartTask, stops CollectService and cancels every pending
            // job.
            assertTrue(app().getLastTask() instanceof StartTask);
            assertEquals(CollectService.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
            assertTrue(context.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        } finally {
            // Stopped in finally so the second server is shut down even when an assertion fails.
            stranger.stop();
        }
    }

    @Test
    public void wifiChangePushUpdateAndPeriodicJobEachRunAPass() throws Exception {
        launchRegistered();
        // Without this wait the enrollment's pass could still run and mix with the steps below.
        waitFor(() -> !app().isCollecting()); // the pass after enrollment ends first
        String deviceId = app().settings.deviceId;

        // Joining the organization's Wi-Fi: the new state is stored and shown as on premise.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Office");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("10.0.0.7"));
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, connected);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        idle(100);
        // Runs the pass the change asked for; a successful URL check marks that pass as done.
        runJob(IMMEDIATE_JOB);
        waitFor(() -> app().settings.registrationInfo.lastUrlCheckResult == UrlChecker.CheckResult.Success);
        assertEquals("Office", Db.loadLastRecord(context).WifiSettings.SSID);
        assertEquals(context.getString(R.string.LabelYes), ((TextView) view(R.id.onpremSinceStatus)).getText().toString());

        // A push "update" when a report is due sends what is stored.
        app().settings.lastReportDate = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        push("update", "1");
        Date asked = new Date();
        runJob(IMMEDIATE_JOB);
        waitFor(() -> !app().settings.lastReportDate.before(asked));
        List<JsonObject> records = server.device(deviceId).records;
        // The last record the server got carries the SSID stored by the Wi-Fi pass.
        assertEquals("Office", records.get(records.size() - 1).getAsJsonObject("WifiSettings").get("SSID").getAsString());

        // The periodic job, every update interval, reports when a report is due.
        JobInfo periodic = context.getSystemService(JobScheduler.class).getPendingJob(PERIODIC_JOB);
        // The periodic job runs once per update interval of the registration.
        assertEquals(app().settings.registrationInfo.updateInterval, periodic.getIntervalMillis());
        app().settings.lastReportDate = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        // `records` is the server's list for the device, so its size before the job is the
        // baseline.
        int sent = records.size();
        Date due = new Date();
        runJob(PERIODIC_JOB);
        waitFor(() -> !app().settings.lastReportDate.before(due));
        assertTrue(server.device(deviceId).records.size() > sent);
    }

    @Test
    public void storesKeepRecordsInSaveOrderWithEveryField() throws Exception {
        DeviceData data = new DeviceData();
        data.WifiSettings = new WifiSettings();
        data.GsmSettings = new GsmSettings();
        data.Location = new DeviceLocation();
        data.ClientSwVersion = "1.1.37";
        String[] ids = new String[5];
        // The same DeviceData is saved five times; each save gives it a new RecordId, and the 2 ms
        // sleep keeps saves apart within one second.
        for (int i = 0; i < ids.length; i++) { // within a second
            Db.saveData(context, data);
            ids[i] = data.RecordId;
            Thread.sleep(2);
        }
        // The last record is the fifth save, ids[4].
        assertEquals(ids[4], Db.loadLastRecord(context).RecordId);
        Db.deleteFirstRecord(context);
        // After deleting the first, the oldest left is the second save.
        assertEquals(ids[1], Db.loadDataRecords(context).get(0).RecordId);

        // The SQLite store: the count is the rows', and every field comes back.
        assertEquals(0, SqliteDb.getDataRecordsCount(context));
        data.GsmSettings.SignalStrength = 21;
        // 3L<<30 = 3,221,225,472, beyond int range, so the long field must round-trip whole.
        data.DeviceRam = 3L << 30;
        SqliteDb.saveData(context, data);
        assertEquals(1, SqliteDb.getDataRecordsCount(context));
        DeviceData loaded = SqliteDb.loadLastRecord(context);
        assertEquals(data.RecordId, loaded.RecordId);
        assertEquals(21, loaded.GsmSettings.SignalStrength);
        assertEquals(data.DeviceRam, loaded.DeviceRam);
        assertEquals("1.1.37", loaded.ClientSwVersion);
    }

    @Test
    public void failedDeleteOfASentBatchKeepsTheRecordsNotYetSent() throws Exception {
        launchRegistered();
        // 15 stored records, and a store that fails to delete the first batch once it is sent
        String record = server.device(app().settings.deviceId).records.get(0).toString();
        // Replaces the store behind Db with one whose batch delete always throws.
        Db.setDb(new FileSystemDb(context) {
            @Override
            public void deleteRecords(ArrayList<DeviceData> records) {
                throw new IllegalStateException("storage failed");
            }
        });
        for (int i = 0; i < 15; i++) {
            Db.saveData(context, new Gson().fromJson(record, DeviceData.class));
        }
        Date asked = new Date();
        report();
        // Either outcome ends the wait; the assertion after it holds in both cases.
        waitFor(() -> app().settings.lastErrorNotifiedDate != null || !app().settings.lastReportDate.before(asked));
        // Records are not lost when the delete after sending fails.
        assertTrue(Db.getDataRecordsCount(context) >= 15);
    }

    @Test
    public void cdmaReadingWithoutDbmReportsNoStrength() throws Exception {
        launchRegistered();
        TelephonyManager phone = context.getSystemService(TelephonyManager.class);
        // The listener in place before the report; the wait at 312 sees the pass register a new
        // one with events.
        PhoneStateListener before = shadowOf(phone).getListener();
        List<JsonObject> records = server.device(app().settings.deviceId).records;
        int sent = records.size();
        report();
        waitFor(() -> shadowOf(phone).getListener() != before && shadowOf(phone).getEventFlags() != 0);
        // CDMA with its Ec/Io only: neither dBm is available
        shadowOf(phone).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(CellInfo.UNAVAILABLE, -90,
                CellInfo.UNAVAILABLE, CellInfo.UNAVAILABLE, CellInfo.UNAVAILABLE), new CellSignalStrengthGsm(),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(), new CellSignalStrengthNr()));
        // Waits for the record carrying the reading to reach the server.
        waitFor(() -> records.size() > sent);
        // With neither dBm available the reported strength is 0.
        assertEquals(0, records.get(records.size() - 1).getAsJsonObject("GsmSettings").get("SignalStrength").getAsInt());
    }

    /**
     * Forces a report; callers wait for its outcome themselves.
     */
    private void report() throws Exception {
        click(R.id.imageAction);
        runJob(IMMEDIATE_JOB);
    }

    /** The status service the app started, made and started as the system does. */
    private CollectService startedStatusService() {
        Intent intent;
        // Goes through started services in order until CollectService; the assertion fails if they
        // run out first.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertTrue("CollectService not started", intent != null);
        } while (!intent.getComponent().getClassName().equals(CollectService.class.getName()));
        // Creates the service and delivers a start command with flags 0 and start id 1.
        return Robolectric.buildService(CollectService.class, intent).create().startCommand(0, 1).get();
    }
}

/*
 * Checks the rules the jobs rest on. The report-due and expiry checks of AgentApplication run
 * against a registration set by hand, with no server or activity. The server's date and duration
 * formats are converted both ways by JsonSerializable and TimeSpan.
 */
package com.belmevex;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.ApplicationRegistrationInfo;
import com.belmevex.application.common.JsonSerializable;
import com.belmevex.application.common.TimeSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The timing and format rules the jobs rest on: report due, expiry window, server dates and spans. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static final long MINUTE = 60 * 1000, HOUR = 60 * MINUTE;

    /**
     * initSettings loads the settings, and an empty registration then makes the app count as
     * registered, with validTill and the other registration fields left null.
     */
    private AgentApplication registeredApp() {
        AgentApplication app = new AgentApplication(RuntimeEnvironment.getApplication());
        app.initSettings();
        app.settings.registrationInfo = new ApplicationRegistrationInfo();
        return app;
    }

    @Test
    public void reportIsDueOnlyPastTheInterval() {
        AgentApplication app = registeredApp();
        long now = System.currentTimeMillis();
        // 61 minutes since the last report passes a one-hour interval and 30 minutes does not. A
        // missing last report counts as due, but nothing is due without a registration.
        app.settings.lastReportDate = new Date(now - 61 * MINUTE);
        assertTrue(app.reportTime(HOUR));
        app.settings.lastReportDate = new Date(now - 30 * MINUTE);
        assertFalse(app.reportTime(HOUR));
        app.settings.lastReportDate = null;
        assertTrue(app.reportTime(HOUR));
        app.settings.registrationInfo = null;
        assertFalse(app.reportTime(HOUR));
    }

    @Test
    public void expiryWindowIsTheLast48Hours() {
        AgentApplication app = registeredApp();
        long now = System.currentTimeMillis();
        // 47 hours ahead lies inside the 48-hour window, 49 hours lies outside it, and a date
        // already past does not count as going to expire.
        app.settings.registrationInfo.validTill = new Date(now + 47 * HOUR);
        assertTrue(app.isGoingToExpire());
        app.settings.registrationInfo.validTill = new Date(now + 49 * HOUR);
        assertFalse(app.isGoingToExpire());
        app.settings.registrationInfo.validTill = new Date(now - MINUTE);
        assertFalse(app.isGoingToExpire());
    }

    @Test
    public void serverDatesAndSpansConvert() {
        // The /Date(n)/ form holds epoch milliseconds, so 86400000 is one day after the epoch.
        assertEquals(new Date(86400000L), JsonSerializable.jsonDateToDate("/Date(86400000)/"));
        assertEquals("/Date(0)/", JsonSerializable.dateToJson(new Date(0)));
        // 7 days, 3 hours, 15 minutes and 30 seconds give 604800 + 10800 + 900 + 30 = 616530
        // seconds.
        assertEquals(616530, TimeSpan.fromJson("P7DT3H15M30S").totalSeconds);
        assertEquals(300, TimeSpan.fromJson("PT5M").totalSeconds);
        TimeSpan span = new TimeSpan();
        // 90061 = 86400 + 3600 + 60 + 1, so each unit comes out as 1.
        span.totalSeconds = 90061;
        assertEquals("P1DT1H1M1S", span.toJson());
    }
}

/*
 * Starts a host with analytics on and counts events through standard error, where the event
 * collector logs each failed send. Start-up should produce two attempts, setting a licence one
 * more, and stopping the host should shut down the collector's executor. System.err is replaced by
 * a buffer and restored in finally.
 */
package com.solletia.pokerng;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.solletia.pokerng.components.events.EventCollector;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.Licensing;

/** J29: start-up and licence events reach the event collector, which tries the analytics request when consent allows. */
class EventsTest {
    /**
     * This line is logged once per send attempt, because the collector's server can't be reached
     * here.
     */
    static final String ATTEMPT = "Failed to call send collector request";

    private static int count(ByteArrayOutputStream log, String text) {
        // A limit of -1 keeps trailing empty parts, so n matches always give n+1 parts, even when
        // the text ends the log.
        return log.toString().split(text, -1).length - 1;
    }

    private static void await(ByteArrayOutputStream log, String text, int times) throws InterruptedException {
        // Waits at most 100 × 100 ms = 10 s and returns as soon as the count is reached. Callers
        // then assert the exact count, so a timeout shows up as a failed assertion.
        for (int i = 0; i < 100 && count(log, text) < times; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void startupAndLicenceEventsAreCollected() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            Properties settings = HostTest.settings();
            settings.setProperty("host.analytics", "true");
            Host host = new Host(settings).start();
            // The analytics state and "plugin initialization" events; the collector's server can't be reached here.
            await(log, ATTEMPT, 2);
            assertTrue(log.toString().contains("Database check passed!"), log.toString());
            assertTrue(count(log, ATTEMPT) == 2, log.toString());

            ((Licensing) Host.component(PluginLicenseManager.class)).setLicense(HostTest.validLicense());
            await(log, ATTEMPT, 3);
            assertTrue(count(log, ATTEMPT) == 3, log.toString());
            EventCollector collector = host.bean(EventCollector.class);
            host.stop();
            // The executor is read from the collector's private field; host.stop must have shut it
            // down.
            assertTrue(((ExecutorService) FieldUtils.readField(collector, "executorService", true)).isShutdown());
        } finally {
            System.setErr(err);
        }
    }
}

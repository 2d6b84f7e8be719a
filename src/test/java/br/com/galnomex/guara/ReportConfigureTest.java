/*
 * Checks the report-setup dialog from both ways in: from the tracking screen's routes button, and
 * shown on a bare activity the way the map screen does. Picking "stops" opens the stop report for
 * the device. Each period is sent as a UTC ISO instant that starts at local midnight. Tests change
 * the default time zone, so tearDown puts back the zone captured when the test was built. tearDown
 * also shuts the stub server only if a test started it.
 */
package br.com.galnomex.guara;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import br.com.galnomex.guara.Dialog.ReportConfigure;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportConfigureTest {

    /**
     * Captured when the test instance is built, before any test body runs, so tearDown can restore
     * the zone the period test replaces; otherwise later tests would run in São Paulo time.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Only the routes test starts a server, so this stays null in the period test and tearDown
     * checks it first.
     */
    private TrackingServer server;

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        if (server != null) {
            server.shutdown();
        }
    }

    @Test
    public void routesButtonOpensTheStopsReportOfTheDevice() throws Exception {
        server = TestSupport.startServer();
        TestSupport.storeSignedIn();
        ActivityController<TrackDeviceActivity> controller =
                Robolectric.buildActivity(TrackDeviceActivity.class, new Intent().putExtra("deviceId", "1")).setup();
        // Right after setup the latest dialog is the loading progress; once it closes the device
        // has been fetched, and the routes button needs that before it opens anything.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> !progress.isShowing());

        controller.get().findViewById(R.id.device_routes).performClick();
        // Idling runs the dialog fragment's transaction so the report dialog exists before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Carro ABC-1234", ((TextView) dialog.findViewById(R.id.report_device_name)).getText().toString());
        dialog.findViewById(R.id.radio_stops).performClick();
        dialog.findViewById(R.id.btn_show_report).performClick();

        Intent report = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(StopReport.class.getName(), report.getComponent().getClassName());
        assertEquals("1", report.getStringExtra("deviceId"));
        // The dialog is dismissed through a posted step, so the looper must run before checking
        // that it closed.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        controller.pause().stop().destroy();
    }

    @Test
    public void periodsStartAtLocalMidnightAndAreSentInUtc() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        ZoneId saoPaulo = ZoneId.of("America/Sao_Paulo");
        // Local midnight in the same zone the app now uses; at three hours behind UTC it is sent
        // as 03:00 in UTC.
        ZonedDateTime midnight = ZonedDateTime.now(saoPaulo).toLocalDate().atStartOfDay(saoPaulo);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        Intent today = choose(host, R.id.radio_today);
        assertEquals(ReportActivity.class.getName(), today.getComponent().getClassName());
        assertEquals(utc(midnight), today.getStringExtra("start"));
        assertNow(today.getStringExtra("end"));

        Intent yesterday = choose(host, R.id.radio_yesterday);
        // "Yesterday" is a whole closed day: it runs from the previous midnight up to today's
        // midnight rather than up to now.
        assertEquals(utc(midnight.minusDays(1)), yesterday.getStringExtra("start"));
        assertEquals(utc(midnight), yesterday.getStringExtra("end"));

        Intent week = choose(host, R.id.radio_week);
        // Going six days back from today's midnight gives a week of seven calendar days, today
        // included.
        assertEquals(utc(midnight.minusDays(6)), week.getStringExtra("start"));
        assertNow(week.getStringExtra("end"));
    }

    /** Shows the dialog as MapFragment does, picks the period and opens the report. */
    private static Intent choose(Activity host, int period) {
        Bundle arguments = new Bundle();
        arguments.putString("deviceID", "1");
        ReportConfigure reportConfigure = new ReportConfigure();
        reportConfigure.setArguments(arguments);
        // Uses the same tag that the tracking-screen test later looks up to show no dialog was
        // opened.
        reportConfigure.show(host.getFragmentManager().beginTransaction(), "Report_Configure");
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(period).performClick();
        dialog.findViewById(R.id.btn_show_report).performClick();
        // Taking the next started intent consumes it, so each call to choose sees only the report
        // it opened itself.
        return shadowOf(host).getNextStartedActivity();
    }

    private static String utc(ZonedDateTime time) {
        // Instant.toString gives ISO-8601 in UTC with a trailing Z and omits a zero fraction,
        // which is the form the extras are compared in.
        return time.toInstant().toString();
    }

    private static void assertNow(String end) {
        // The end must parse as an ISO instant and lie less than five seconds behind the clock;
        // the raw text is the failure message.
        assertTrue(end, Instant.now().getEpochSecond() - Instant.parse(end).getEpochSecond() < 5);
    }
}

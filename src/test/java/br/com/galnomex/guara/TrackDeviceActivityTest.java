/*
 * Checks the single-device tracking screen: its address, speed, last-update time, ignition and
 * lock icons, status text and map marker. New positions from the stub server appear after
 * fetchInfo or after the screen comes back to the front. Every test must leave a built controller,
 * because tearDown always destroys it before shutting the server down. open is the usual entry and
 * waits until the device name shows the first fetch has finished.
 */
package br.com.galnomex.guara;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;

import stubs.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackDeviceActivityTest {

    private TrackingServer server;
    private ActivityController<TrackDeviceActivity> controller;
    private TrackDeviceActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.storeSignedIn();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        server.shutdown();
    }

    private void open(String deviceId, String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackDeviceActivity.class).putExtra("deviceId", deviceId);
        // setup runs the full lifecycle up to resumed, which starts the first fetch.
        controller = Robolectric.buildActivity(TrackDeviceActivity.class, intent).setup();
        activity = controller.get();
        // The name only appears after the device has loaded, so the checks that follow see fetched
        // data.
        TestSupport.waitFor(() -> text(R.id.device_name).equals(name));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int image(int id) {
        // Compares the resource id the drawable was created from, since drawable objects cannot be
        // compared directly.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int background(int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsTheDeviceAndRefreshesIt() throws Exception {
        open("1", "Carro ABC-1234");

        assertEquals("Praça da Sé, Sé, São Paulo - SP", text(R.id.address));
        assertEquals("23", text(R.id.speedTxt));
        assertEquals("Última atualização : 18/12/2026 - 06:30:00", text(R.id.last_update));
        assertEquals(R.drawable.ic_ignition_on, image(R.id.ignition));
        assertEquals(R.mipmap.ic_launcher, image(R.id.device_photo));
        assertEquals(R.drawable.ic_desbloqueado, background(R.id.device_info));
        ArrayList<View> markers = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(markers, "Carro ABC-1234", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, markers.size());

        server.sendPosition("{\"deviceId\":1,\"latitude\":-23.56,\"longitude\":-46.65,\"speed\":0.0,\"course\":0,"
                + "\"address\":\"Rua Augusta, Consolação\",\"attributes\":{\"ignition\":false,\"blocked\":true},"
                + "\"fixTime\":\"2026-12-18T10:00:00.000Z\"}");
        // Called directly so the new position is picked up now instead of on the screen's own
        // refresh.
        activity.fetchInfo();
        TestSupport.waitFor(() -> text(R.id.address).equals("Rua Augusta, Consolação"));

        // The refresh updates every field: speed 0, a 10:00 UTC fix shown as 07:00, ignition off
        // and a locked background.
        assertEquals("0", text(R.id.speedTxt));
        assertEquals("Última atualização : 18/12/2026 - 07:00:00", text(R.id.last_update));
        assertEquals(R.drawable.ic_ignition_off, image(R.id.ignition));
        assertEquals(R.drawable.ic_bloqueado, background(R.id.device_info));
    }

    @Test
    public void refreshesAgainOnceBackInFront() throws Exception {
        open("1", "Carro ABC-1234");
        // The new fix is sent while paused, so only the resume refresh can show it.
        controller.pause();
        server.sendPosition("{\"deviceId\":1,\"latitude\":-23.56,\"longitude\":-46.65,\"speed\":0.0,\"course\":0,"
                + "\"address\":\"Rua Augusta, Consolação\",\"attributes\":{},\"fixTime\":\"2026-12-18T10:00:00.000Z\"}");
        controller.resume();
        TestSupport.waitFor(() -> text(R.id.address).equals("Rua Augusta, Consolação"));
    }

    @Test
    public void statusFollowsTheDeviceStateAndTheAgeOfTheFix() throws Exception {
        open("2", "Caminhão DEF-5678");
        // Offline and unknown states are followed by the time since the last fix, and the regex
        // leaves the exact minutes and seconds open.
        assertTrue(text(R.id.status).matches("Offline .*\\d+min \\d+sec "));
        // Each device gets its own controller, so the previous one is destroyed before open
        // replaces it; tearDown only destroys the last.
        controller.pause().stop().destroy();

        open("3", "Moto GHI-9012");
        assertTrue(text(R.id.status).matches("Desconhecido .*\\d+min \\d+sec "));
        controller.pause().stop().destroy();

        server.sendPosition("{\"deviceId\":1,\"latitude\":-23.55,\"longitude\":-46.63,\"speed\":20.0,\"course\":0,"
                + "\"address\":\"Rua Direita\",\"attributes\":{},\"fixTime\":\"" + Instant.now().truncatedTo(ChronoUnit.MILLIS) + "\"}");
        open("1", "Carro ABC-1234");
        // A fresh fix at 20 knots reads as moving at 20 × 1.852 = 37.04 km/h.
        assertEquals("Em movimento 37.04 km/h", text(R.id.status));
        controller.pause().stop().destroy();

        server.sendPosition("{\"deviceId\":1,\"latitude\":-23.55,\"longitude\":-46.63,\"speed\":20.0,\"course\":0,"
                + "\"address\":\"Rua Direita\",\"attributes\":{},\"fixTime\":\"" + Instant.now().minusSeconds(90).truncatedTo(ChronoUnit.MILLIS) + "\"}");
        open("1", "Carro ABC-1234");
        // The same speed on a fix 90 seconds old reads as stopped for 1 min. The seconds are left
        // open because time passes between sending and checking.
        assertTrue(text(R.id.status).matches("Parado 1min \\d+sec "));
    }

    @Test
    public void buttonsWaitForTheDeviceAndTrafficForTheMap() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackDeviceActivity.class).putExtra("deviceId", "1");
        // Only create runs, so the device has not loaded yet and the map has not arrived when the
        // buttons are tapped.
        controller = Robolectric.buildActivity(TrackDeviceActivity.class, intent).create();
        activity = controller.get();
        for (int id : new int[]{R.id.layer_traffic, R.id.street_view, R.id.share, R.id.direction, R.id.device_routes}) {
            activity.findViewById(id).performClick();
        }
        // None of the early taps opens a screen or the report dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.getFragmentManager().findFragmentByTag("Report_Configure"));

        controller.start().postCreate(null).resume().visible();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapView1)).getMapAsync(m -> map[0] = m);
        TestSupport.waitFor(() -> map[0] != null && text(R.id.device_name).equals("Carro ABC-1234"));
        // The traffic tap made before the map existed takes effect once the map arrives.
        assertTrue(map[0].isTrafficEnabled());
    }
}

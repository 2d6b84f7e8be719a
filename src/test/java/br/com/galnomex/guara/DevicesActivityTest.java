/*
 * Drives the device list screen against a stub tracking server, which is started before each test
 * with a stored signed-in session and shut down after it. Tests open the screen, wait until three
 * rows are laid out, then find rows by device name and read their address, status text and status
 * icon. A row tap is simulated as a touch down and up at its centre, and the started intent is
 * checked for the tracking screen and the device id. Other tests cover search filtering, the
 * short-query toast, status from a fix's speed and age, and closing the screen before data
 * arrives.
 */
package br.com.galnomex.guara;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import stubs.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicesActivityTest {

    private TrackingServer server;
    private DevicesActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // The server runs and the session is stored before any screen is built, because open()
        // creates the screen that loads its devices from the server.
        server = TestSupport.startServer();
        TestSupport.storeSignedIn();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        list = activity.findViewById(R.id.listView);
        // Rows appear only after a network response, so the test polls until all three stub
        // devices are bound.
        TestSupport.waitFor(() -> list.getChildCount() == 3);
    }

    private View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches the shown name exactly. Throwing stops a missing device from passing as
            // null.
            if (text(row, R.id.textDeviceName).equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int icon(View row) {
        // Compares the resource id that Robolectric records for the drawable, since two drawables
        // cannot be compared by their pixels here.
        return shadowOf(((ImageView) row.findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId();
    }

    private Intent tap(View row) {
        long now = SystemClock.uptimeMillis();
        // The row's left and top are relative to the list, so these are its centre in the list's
        // own coordinates, as dispatchTouchEvent needs.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // An up 50 ms after the down counts as a tap rather than a long press, so the row's click
        // handler runs.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Returns null when nothing was started, so a caller's getComponent check then fails.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsEveryDeviceAndOpensTheTappedOne() throws Exception {
        open();

        View truck = row("Caminhão DEF-5678");
        assertEquals("Rua Mauá, Luz, São Paulo - SP", text(truck, R.id.viewAddress));
        // The trailing space after "sec" is part of the expected status text.
        assertTrue(text(truck, R.id.viewStatus).matches("Parado .*\\d+min \\d+sec "));
        // The offline truck gets the offline marker, while the moto's unknown status below gets
        // the static one.
        assertEquals(R.drawable.marker_default_offline, icon(truck));
        View moto = row("Moto GHI-9012");
        assertEquals("Avenida Ipiranga, República, São Paulo - SP", text(moto, R.id.viewAddress));
        assertTrue(text(moto, R.id.viewStatus).matches("Desconhecido .*\\d+min \\d+sec "));
        assertEquals(R.drawable.marker_default_static, icon(moto));

        Intent track = tap(truck);
        assertEquals(TrackDeviceActivity.class.getName(), track.getComponent().getClassName());
        // The device id travels as a string extra, so device 2 is compared as "2".
        assertEquals("2", track.getStringExtra("deviceId"));
    }

    @Test
    public void searchFiltersByNameAndShortQueriesGetTheHint() throws Exception {
        open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The search action is the first toolbar menu entry, and its title is in English.
        MenuItem search = toolbar.getMenu().getItem(0);
        assertEquals("Search", search.getTitle());
        SearchView searchView = (SearchView) search.getActionView();

        searchView.setQuery("moto", false);
        // Idling the main looper lets the filter's result reach the list before the rows are
        // counted.
        ShadowLooper.idleMainLooper();
        // Lower-case "moto" still matches "Moto GHI-9012", so the filter ignores case.
        assertEquals(1, list.getChildCount());
        assertEquals("3", tap(row("Moto GHI-9012")).getStringExtra("deviceId"));

        searchView.setQuery("", false);
        ShadowLooper.idleMainLooper();
        assertEquals(3, list.getChildCount());

        // Submitting a three-letter query shows the search hint toast, and a five-letter one does
        // not.
        searchView.setQuery("Car", true);
        assertEquals(activity.getString(R.string.txt_search), ShadowToast.getTextOfLatestToast());
        // Clearing the last toast lets the null below show that "Carro" raised no toast.
        ShadowToast.reset();
        searchView.setQuery("Carro", true);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freshFastOnlineDeviceReadsMoving() throws Exception {
        // A 20-knot fix stamped now. Instant prints in ISO-8601 form, truncated here to
        // milliseconds.
        server.sendPosition("{\"deviceId\":1,\"latitude\":-23.55,\"longitude\":-46.63,\"speed\":20.0,\"course\":0,"
                + "\"address\":\"Rua Direita\",\"attributes\":{},\"fixTime\":\"" + Instant.now().truncatedTo(ChronoUnit.MILLIS) + "\"}");
        open();

        View car = row("Carro ABC-1234");
        // 20 knots times 1.852 is 37.04 km/h, which the status shows as 37.0.
        assertEquals("Em movimento 37.0 KM/H", text(car, R.id.viewStatus));
        assertEquals(R.drawable.marker_default_online, icon(car));
    }

    @Test
    public void fastOnlineDeviceWithAMinuteOldFixReadsStopped() throws Exception {
        // Same speed, but the fix is 90 seconds old.
        server.sendPosition("{\"deviceId\":1,\"latitude\":-23.55,\"longitude\":-46.63,\"speed\":20.0,\"course\":0,"
                + "\"address\":\"Rua Direita\",\"attributes\":{},\"fixTime\":\"" + Instant.now().minusSeconds(90).truncatedTo(ChronoUnit.MILLIS) + "\"}");
        open();

        View car = row("Carro ABC-1234");
        // A fix 90 seconds old reads as stopped despite its 20 knots, and the status shows its age
        // as 1min plus some seconds.
        assertTrue(text(car, R.id.viewStatus).matches("Parado 1min \\d+sec "));
        assertEquals(R.drawable.marker_default_static, icon(car));
    }

    @Test
    public void searchBeforeTheListLoadsAndLeavingEarlyAreHarmless() throws Exception {
        // setup() runs create through resume, so loading starts before the query is typed.
        ActivityController<DevicesActivity> controller = Robolectric.buildActivity(DevicesActivity.class).setup();
        activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().getItem(0).getActionView()).setQuery("moto", false);
        // The screen is torn down while the list load may still be running.
        controller.pause().stop().destroy();
        // Idles the looper and sleeps about one second in total (50 × 20 ms), so late results
        // reach the destroyed screen. The test passes if nothing throws.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}

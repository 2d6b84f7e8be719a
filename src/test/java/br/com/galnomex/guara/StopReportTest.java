/*
 * Checks the stop report and the screens it leads to. The report lists a device's stops for a UTC
 * period and shows times in local time. Tapping a row opens StopPosition with the stop's position
 * and raw UTC bounds. That screen places one marker with a speed, time and address snippet, opens
 * an info window, and hands coordinates on to the street-view screen. Every test runs in São Paulo
 * time, which setUp sets and tearDown restores.
 */
package br.com.galnomex.guara;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopReportTest {

    /**
     * The address the sample data gives for the first stop; it is reused in the row check and in
     * the marker snippet.
     */
    private static final String PAULISTA = "Avenida Paulista, 1578, Bela Vista, São Paulo - SP";

    private final TimeZone zone = TimeZone.getDefault();
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        // Set before the server starts so every displayed time in these tests is converted to São
        // Paulo, three hours behind UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        server = TestSupport.startServer();
        TestSupport.storeSignedIn();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        server.shutdown();
    }

    @Test
    public void listsTheStopsAndOpensTheTappedOne() throws Exception {
        Intent intent = new Intent().putExtra("deviceId", "1")
                .putExtra("start", "2026-12-17T00:00:00Z").putExtra("end", "2026-12-17T23:59:59Z");
        StopReport report = Robolectric.buildActivity(StopReport.class, intent).setup().get();
        ListView list = report.findViewById(R.id.stopReportView);
        // Rows arrive from a network answer on the main looper, so the test waits for both sample
        // stops before reading any view.
        TestSupport.waitFor(() -> list.getCount() == 2);

        assertEquals("Carro ABC-1234", text(list.getRootView(), R.id.deviceName));
        assertEquals("8hr 30Min", text(list.getRootView(), R.id.txtStopDuration));
        // Builds row 0 straight from the adapter, so its text can be read without depending on
        // list layout.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(PAULISTA, text(row, R.id.txtAddress));
        // The stop starts at 09:00 UTC and shows as 06:00 AM after the three-hour shift; its 14:40
        // end shows as 11:40 AM.
        assertEquals("06:00 AM", text(row, R.id.txtStartTime));
        assertEquals("11:40 AM", text(row, R.id.txtEndtime));
        // The duration 5hr 40Min is the gap from 06:00 to 11:40.
        assertEquals("Duração : 5hr 40Min", text(row, R.id.txtDistance));

        shadowOf(list).performItemClick(0);
        Intent stop = shadowOf(report).getNextStartedActivity();
        assertEquals(StopPosition.class.getName(), stop.getComponent().getClassName());
        assertEquals("1", stop.getStringExtra("device_Id"));
        assertEquals("101", stop.getStringExtra("posId"));
        assertEquals("Carro ABC-1234", stop.getStringExtra("name"));
        // The map screen gets the stop's raw UTC bounds, not the formatted local times shown in
        // the row.
        assertEquals("2026-12-17T09:00:00Z", stop.getStringExtra("startTimeMap"));
        assertEquals("2026-12-17T14:40:00Z", stop.getStringExtra("endTimeMap"));
    }

    @Test
    public void stopPositionShowsItsMarkerAndStreetView() throws Exception {
        StopPosition screen = stopPosition("101");
        Marker marker = marker(screen);
        assertEquals("Carro ABC-1234", marker.getTitle());
        assertEquals("Velocidade: 0.0 km/h\nÚltima atualização: 17-12-2026 07:00:00 AM\nEndereço: " + PAULISTA, marker.getSnippet());
        Bitmap icon = ((BitmapDrawable) screen.getDrawable(R.drawable.event_marker)).getBitmap();
        // The marker icon is the event drawable scaled to 80 by 80 pixels without filtering,
        // compared pixel by pixel.
        assertTrue(Bitmap.createScaledBitmap(icon, 80, 80, false).sameAs(marker.getIcon().getBitmap()));

        View mapView = screen.findViewById(R.id.mapView1);
        ArrayList<View> icons = new ArrayList<>();
        mapView.findViewsWithText(icons, "Carro ABC-1234", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The marker is reached through the view that carries its title as a content description;
        // clicking it opens the info window whose title and details are checked next.
        icons.get(0).performClick();
        assertEquals("Carro ABC-1234", text(mapView, R.id.title));
        assertEquals(marker.getSnippet(), text(mapView, R.id.details));

        screen.findViewById(R.id.street_view).performClick();
        Intent street = shadowOf(screen).getNextStartedActivity();
        // Coordinates travel as strings rounded to four decimals, and the street-view page loads a
        // URL that ends with that same viewpoint.
        assertEquals("-23.5614", street.getStringExtra("latitude"));
        assertEquals("-46.6559", street.getStringExtra("longitude"));
        WebView web = Robolectric.buildActivity(StreetViewActivity.class, street).setup().get().findViewById(R.id.webView1);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("viewpoint=-23.5614,-46.6559"));
    }

    @Test
    public void speedInKmPerHourAndMissingAddressAsLoading() throws Exception {
        server.sendPosition("{\"id\": 900, \"deviceId\": 1, \"latitude\": -23.55, \"longitude\": -46.63, \"speed\": 10.0,"
                + " \"fixTime\": \"2026-12-17T17:05:09.000+00:00\", \"address\": null}");
        Marker marker = marker(stopPosition("900"));
        // Speed is sent in knots: 10 × 1.852 gives 18.52, shown as 18.5 km/h. A 17:05:09 UTC fix
        // shows as 02:05:09 PM, and a null address shows the loading text.
        assertEquals("Velocidade: 18.5 km/h\nÚltima atualização: 17-12-2026 02:05:09 PM\nEndereço: Carregando…", marker.getSnippet());
    }

    private static StopPosition stopPosition(String posId) {
        Intent intent = new Intent().putExtra("device_Id", "1").putExtra("posId", posId).putExtra("name", "Carro ABC-1234");
        return Robolectric.buildActivity(StopPosition.class, intent).setup().get();
    }

    private static Marker marker(StopPosition screen) throws InterruptedException {
        // The map arrives through a callback, so a one-slot array captures it from inside the
        // lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapView1)).getMapAsync(m -> map[0] = m);
        // Idling lets getMapAsync deliver the map; the position itself may still be loading, hence
        // the wait for the single marker.
        ShadowLooper.idleMainLooper();
        TestSupport.waitFor(() -> map[0].getMarkers().size() == 1);
        return map[0].getMarkers().get(0);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

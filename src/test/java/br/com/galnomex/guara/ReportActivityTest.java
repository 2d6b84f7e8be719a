/*
 * Tests the trip report for device 1 over one day. setUp sets the default time zone to
 * America/Sao_Paulo before anything formats times, starts the server and stores a signed-in user.
 * It then opens ReportActivity with device, start and end extras and waits for two trips and a
 * device name; tearDown restores the zone. The tests read the summary and a trip row, or follow
 * the intent the report starts into its map screen through drawn. drawn pauses Choreographer
 * frames so the route drawing and the moving marker advance only as advance moves the main looper
 * in 16 ms steps.
 */
package br.com.galnomex.guara;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import stubs.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    /**
     * Points in the "lat,lng" form produced by at. For trip 0, SE is the start and PAULISTA the
     * end.
     */
    private static final String SE = "-23.5505,-46.6333";
    private static final String PAULISTA = "-23.5614,-46.6559";

    /**
     * Captured when the test object is built, before setUp changes it, so tearDown can put it
     * back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private TrackingServer server;
    private ReportActivity report;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        server = TestSupport.startServer();
        TestSupport.storeSignedIn();
        Intent intent = new Intent().putExtra("deviceId", "1")
                .putExtra("start", "2026-12-17T00:00:00Z").putExtra("end", "2026-12-17T23:59:59Z");
        report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        // getRootView reaches the whole window, so summary views outside the list can be found
        // from the list.
        TestSupport.waitFor(() -> list().getCount() == 2 && text(list().getRootView(), R.id.deviceName).length() > 0);
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        server.shutdown();
    }

    @Test
    public void showsTheSummaryAndTheTripsOfThePeriod() {
        View screen = list().getRootView();
        assertEquals("Carro ABC-1234", text(screen, R.id.deviceName));
        assertEquals("8 Km", text(screen, R.id.txtDistance));
        assertEquals("25.93 Km/hr", text(screen, R.id.txtAvgSpeed));
        assertEquals("59.26 Km/hr", text(screen, R.id.txtMaxSpeed));
        assertEquals("1hr 0Min", text(screen, R.id.txtEngineHr));

        // Position 1 is the second trip of the period.
        View row = list().getAdapter().getView(1, null, list());
        assertEquals("Avenida Paulista, 1578, Bela Vista, São Paulo - SP", text(row, R.id.txtStartAddress));
        assertEquals("Avenida Pedro Álvares Cabral, Parque Ibirapuera, São Paulo - SP", text(row, R.id.txtEndAddress));
        assertEquals("11:40 AM", text(row, R.id.txtStartTime));
        assertEquals("12:10 PM", text(row, R.id.txtEndtime));
        assertEquals("17/12/2026", text(row, R.id.txtStartDate));
        assertEquals("Duração : 0hr 30Min - Velocidade média : 24.08 Km/hr - Velocidade máxima : 51.86 Km/hr - Distância : 3 Km",
                text(row, R.id.txtDistance));
    }

    @Test
    public void tappedTripIsDrawnWithItsRoute() throws Exception {
        shadowOf(list()).performItemClick(0);
        GoogleMap map = drawn(shadowOf(report).getNextStartedActivity());
        // The route is compared as exact decimal strings, with the start and end markers titled
        // Início and Fim.
        assertEquals(Arrays.asList(SE, "-23.553,-46.639", "-23.557,-46.648", PAULISTA),
                map.getPolylines().get(0).getPoints().stream().map(ReportActivityTest::at).collect(Collectors.toList()));
        assertEquals(Arrays.asList("Início " + SE, "Fim " + PAULISTA),
                map.getMarkers().stream().map(m -> m.getTitle() + " " + at(m.getPosition())).collect(Collectors.toList()));
    }

    @Test
    public void animatedFullViewRunsAMarkerAlongTheWholePeriod() throws Exception {
        // With the animation switch on, the full view adds a moving marker as the third marker,
        // after the start and end markers.
        report.findViewById(R.id.switchAnimacao).performClick();
        report.findViewById(R.id.full_view).performClick();

        GoogleMap map = drawn(shadowOf(report).getNextStartedActivity());
        // The full view draws all eight points of the period as one polyline.
        assertEquals(8, map.getPolylines().get(0).getPoints().size());
        Marker moving = map.getMarkers().get(2);
        assertEquals(SE, at(moving.getPosition()));
        // After 512 ms the marker sits on the third route point with rotation 240; after 2000 ms
        // more it is at a later point.
        advance(512);
        assertEquals("-23.557,-46.648", at(moving.getPosition()));
        assertEquals(240f, moving.getRotation(), 0);
        advance(2000);
        assertEquals("-23.5874,-46.6576", at(moving.getPosition()));
    }

    /** Follows the intent with frames paused: they run, and the marker moves, as the clock advances. */
    private GoogleMap drawn(Intent intent) throws Exception {
        // With frames paused, animation moves only as the looper is advanced.
        ShadowChoreographer.setPaused(true);
        // The class comes from the intent, so the same code follows whichever screen the report
        // starts.
        Class<?> screen = Class.forName(intent.getComponent().getClassName());
        FragmentActivity activity = Robolectric.buildActivity(screen.asSubclass(FragmentActivity.class), intent).setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Up to 250 rounds, each advancing 16 ms of looper time and sleeping 20 ms of real time,
        // until a map exists and has a polyline. The assertion then requires exactly one polyline.
        for (int i = 0; i < 250 && (map[0] == null || map[0].getPolylines().isEmpty()); i++) {
            advance(16);
            Thread.sleep(20);
        }
        assertEquals(1, map[0].getPolylines().size());
        return map[0];
    }

    /**
     * Rounds up to whole 16 ms steps: 512 gives 32 steps, 2000 gives 125 steps, and 20 gives 2
     * steps, or 32 ms.
     */
    private static void advance(int millis) {
        for (int i = 0; i < millis; i += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * Plain double concatenation, so the strings compared are Java's default decimal forms.
     */
    private static String at(LatLng point) {
        return point.latitude + "," + point.longitude;
    }

    private ListView list() {
        return report.findViewById(R.id.txtReportView);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

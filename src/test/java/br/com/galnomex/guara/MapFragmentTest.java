/*
 * Tests the map shown in MainActivity against a TrackingServer: device markers and their icons,
 * the bottom sheet for a tapped device, the map buttons, and the intents they start. start
 * launches the activity, captures the GoogleMap from its async callback, and waits until the map
 * holds three markers, one per device named in CAR, TRUCK and BIKE. send pushes a position for a
 * device; tests vary its speed and age to move markers and switch icons between online, static and
 * offline. The other helpers find a marker by title, compare its icon with a drawable scaled to 90
 * pixels, and read text and the resource ids behind drawables. sheetState idles the main looper
 * for one second before reading the bottom sheet's state. Each test gets its own server; a test
 * that restarts it stores the new URL in prefs before starting the activity.
 */
package br.com.galnomex.guara;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import br.com.galnomex.guara.Model.ConfigModel;
import br.com.galnomex.guara.Repository.ConfigRepository;
import br.com.galnomex.guara.Util.Tools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    /**
     * Marker titles of the three devices, used both to look markers up and to tap them.
     */
    private static final String CAR = "Carro ABC-1234", TRUCK = "Caminhão DEF-5678", BIKE = "Moto GHI-9012";

    /**
     * Gives the category test a fresh file to hold its edited copy of the sample data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TrackingServer server;
    private MainActivity activity;
    private GoogleMap map;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Can run twice in one test to start a second activity; the callback overwrites map each time.
     */
    private void start() throws InterruptedException {
        activity = TestSupport.startMain();
        TestSupport.mainMap(activity).getMapAsync(m -> map = m);
        TestSupport.waitFor(() -> map != null && map.getMarkers().size() == 3);
    }

    /**
     * Throws an AssertionError carrying the title when no marker has it, so a missing device fails
     * with its name instead of a null reference.
     */
    private Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * The expected drawable is scaled to 90 by 90 without filtering, and sameAs then compares the
     * two bitmaps pixel by pixel. The check only passes if the marker's icon has the same size and
     * pixels.
     */
    private boolean hasIcon(String title, int drawable) {
        Bitmap expected = ((BitmapDrawable) activity.getDrawable(drawable)).getBitmap();
        return marker(title).getIcon().getBitmap().sameAs(Bitmap.createScaledBitmap(expected, 90, 90, false));
    }

    /**
     * The fix time is now minus minutesAgo minutes, so 5 gives 300 seconds earlier, printed by
     * Instant as ISO-8601. Locale.ROOT keeps a dot as the decimal separator so the JSON stays
     * valid. Course is always 90 and ignition always true; speed is in knots.
     */
    private void send(int deviceId, double latitude, double longitude, double knots, int minutesAgo) {
        server.sendPosition(String.format(Locale.ROOT,
                "{\"deviceId\":%d,\"latitude\":%f,\"longitude\":%f,\"speed\":%f,\"course\":90,\"fixTime\":\"%s\",\"attributes\":{\"ignition\":true}}",
                deviceId, latitude, longitude, knots, Instant.now().minusSeconds(60L * minutesAgo)));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    private int resourceOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    private int sheetState() {
        // One second of looper time lets the sheet's state change settle before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return BottomSheetBehavior.from(view(R.id.bottom_sheet)).getState();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void devicesBecomeMarkersThatFollowTheirPositions() throws Exception {
        start();
        // Before any position is pushed, the server data alone gives the truck the offline icon
        // and the bike the static one.
        assertTrue(hasIcon(TRUCK, R.drawable.marker_default_offline));
        assertTrue(hasIcon(BIKE, R.drawable.marker_default_static));

        send(1, -23.56, -46.64, 20, 0);
        TestSupport.waitFor(() -> {
            // Each poll advances the main looper 100 ms so the marker's move can progress. The
            // position is then compared with the sent point within 1e-9.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LatLng at = marker(CAR).getPosition();
            return Math.abs(at.latitude + 23.56) < 1e-9 && Math.abs(at.longitude + 46.64) < 1e-9;
        });
        assertTrue(hasIcon(CAR, R.drawable.marker_default_online));
    }

    @Test
    public void iconFollowsStatusSpeedAndAgeAndFallsBackToTheDefaultMarkers() throws Exception {
        // The server is restarted on a copy of the sample data where every device category
        // "default" becomes "car". The icons expected afterwards are still the default ones.
        server.shutdown();
        File data = folder.newFile();
        String sample = new String(Files.readAllBytes(Paths.get("stubs/server/sample-data.json")), "UTF-8");
        Files.write(data.toPath(), sample.replace("\"category\": \"default\"", "\"category\": \"car\"").getBytes("UTF-8"));
        server = TrackingServer.start(data);
        // The new server may listen elsewhere, so its URL is stored before start reads prefs.
        TestSupport.prefs().edit().putString("url", server.url()).commit();
        start();
        assertTrue(hasIcon(TRUCK, R.drawable.marker_default_offline));
        assertTrue(hasIcon(BIKE, R.drawable.marker_default_static));

        // The sequence switches the car between icons. A fresh 20-knot fix is online, the same
        // speed five minutes old is static, fresh again is online, and a fresh 1-knot fix is
        // static.
        send(1, -23.55, -46.63, 20, 0);
        TestSupport.waitFor(() -> hasIcon(CAR, R.drawable.marker_default_online));
        send(1, -23.55, -46.63, 20, 5);
        TestSupport.waitFor(() -> hasIcon(CAR, R.drawable.marker_default_static));
        send(1, -23.55, -46.63, 20, 0);
        TestSupport.waitFor(() -> hasIcon(CAR, R.drawable.marker_default_online));
        send(1, -23.55, -46.63, 1, 0);
        TestSupport.waitFor(() -> hasIcon(CAR, R.drawable.marker_default_static));
    }

    @Test
    public void tappingAMarkerShowsItsDeviceAndTappingTheMapHidesIt() throws Exception {
        start();
        TestSupport.tapMarker(activity, TRUCK);

        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        assertEquals(TRUCK, text(R.id.device_name));
        // The truck's status, speed, address, update time, ignition icon and lock icon all come
        // from the server data for that device.
        assertEquals(activity.getString(R.string.static_txt), text(R.id.status));
        assertEquals("0", text(R.id.speedTxt));
        assertEquals("Rua Mauá, Luz, São Paulo - SP", text(R.id.address));
        assertEquals(activity.getString(R.string.last_update) + " : 17/12/2026 - 19:10:00", text(R.id.last_update));
        assertEquals(R.drawable.ic_ignition_off, resourceOf(this.<ImageView>view(R.id.ignition).getDrawable()));
        assertEquals(R.drawable.ic_bloqueado, resourceOf(this.<ToggleButton>view(R.id.device_info).getBackground()));

        // A click on the map's own view must hide the sheet again.
        TestSupport.mainMap(activity).getView().performClick();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState());
    }

    /**
     * getGlobalVisibleRect returns false for a view that is not on screen, so this is true if at
     * least one of the five device buttons is visible. sheetState is called first only to let the
     * sheet settle.
     */
    private boolean deviceButtonsShown() {
        sheetState();
        for (int id : new int[]{R.id.device_info, R.id.street_view, R.id.direction, R.id.device_routes, R.id.share}) {
            if (view(id).getGlobalVisibleRect(new Rect())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void deviceButtonsShowOnlyWhileADeviceIsSelected() throws Exception {
        start();
        assertFalse(deviceButtonsShown());
        TestSupport.tapMarker(activity, TRUCK);
        assertTrue(deviceButtonsShown());
        // reset_map clears the selection, after which none of the buttons may be visible.
        this.<ToggleButton>view(R.id.reset_map).performClick();
        assertFalse(deviceButtonsShown());
    }

    @Test
    public void sheetShowsSpeedInKmhAndTheLockAndIgnitionStates() throws Exception {
        start();
        TestSupport.tapMarker(activity, CAR);
        // The car's speed from the server data, in knots, appears converted to km/h as a whole
        // number.
        assertEquals("23", text(R.id.speedTxt));
        assertEquals(R.drawable.ic_ignition_on, resourceOf(this.<ImageView>view(R.id.ignition).getDrawable()));
        assertEquals(R.drawable.ic_desbloqueado, resourceOf(this.<ToggleButton>view(R.id.device_info).getBackground()));

        TestSupport.tapMarker(activity, BIKE);
        // The bike's status reads unknown, and its lock button shows the info icon instead of a
        // lock state.
        assertEquals(activity.getString(R.string.unknown), text(R.id.status));
        assertEquals(R.drawable.ic_info, resourceOf(this.<ToggleButton>view(R.id.device_info).getBackground()));
    }

    @Test
    public void trackedDeviceShowsEachNewPositionAtOnce() throws Exception {
        start();
        TestSupport.tapMarker(activity, CAR);
        send(1, -23.57, -46.64, 20, 0);
        // The address switching to address_not_found shows the sheet was refreshed for the new
        // point. The camera must also have moved to that point's latitude.
        TestSupport.waitFor(() -> text(R.id.address).equals(activity.getString(R.string.address_not_found)));
        assertEquals(-23.57, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void logoutAndCloseBeforeTheSocketOpens() throws Exception {
        // The server is shut down before the activity is built, so logout must work while no
        // socket to the server is open.
        server.shutdown();
        TestSupport.storeSignedIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(this.<Toolbar>view(R.id.toolbar).getMenu().performIdentifierAction(R.id.action_logout, 0));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void resetShowsAllDevices() throws Exception {
        start();
        TestSupport.tapMarker(activity, TRUCK);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState());
        this.<ToggleButton>view(R.id.reset_map).performClick();

        // Reset shows a toast, hides the sheet, and moves the camera to a fixed centre, compared
        // within 1e-9.
        assertEquals(activity.getString(R.string.showing_all_device), ShadowToast.getTextOfLatestToast());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState());
        assertEquals(-23.5417, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-46.63765, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void mapTypeAndTrafficAreKeptForTheNextStart() throws Exception {
        start();
        // Each toggle click writes the choice at once to the configuracoes record: ra_complemento
        // holds the map type and ra_configuracao holds traffic.
        this.<ToggleButton>view(R.id.map_layer).performClick();
        this.<ToggleButton>view(R.id.layer_traffic).performClick();
        ConfigModel stored = new ConfigRepository(activity).GetConfig("configuracoes");
        assertEquals("mapa_hybrid", stored.getRa_complemento());
        assertEquals("traffic_on", stored.getRa_configuracao());

        // The second start must read the stored record and apply it to both the new map and the
        // toggles.
        start();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertTrue(map.isTrafficEnabled());
        assertTrue(this.<ToggleButton>view(R.id.map_layer).isChecked());
        assertTrue(this.<ToggleButton>view(R.id.layer_traffic).isChecked());

        // Clicking again switches both back, and the new values are both stored and applied.
        this.<ToggleButton>view(R.id.map_layer).performClick();
        this.<ToggleButton>view(R.id.layer_traffic).performClick();
        stored = new ConfigRepository(activity).GetConfig("configuracoes");
        assertEquals("mapa_normal", stored.getRa_complemento());
        assertEquals("traffic_off", stored.getRa_configuracao());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertFalse(map.isTrafficEnabled());
    }

    @Test
    public void lostConnectionOffersRetryWhichReconnects() throws Exception {
        start();
        // The car is first made static with a 1-knot fix, so the later online icon can only come
        // from the position sent after the connection is lost.
        send(1, -23.55, -46.63, 1, 0);
        TestSupport.waitFor(() -> hasIcon(CAR, R.drawable.marker_default_static));
        // Closing the sockets from the server side must bring up a showing AlertDialog with the
        // connection-lost message.
        server.closeSockets();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.internet_connection_lost), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        // The 20-knot position is sent before the positive button is pressed. The online icon
        // appearing afterwards, with the dialog dismissed, shows the retry reconnected.
        send(1, -23.55, -46.63, 20, 0);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> hasIcon(CAR, R.drawable.marker_default_online));
        assertFalse(alert.isShowing());
    }

    @Test
    public void selectedDeviceCanBeSharedRoutedToAndSeenInStreetView() throws Exception {
        start();
        TestSupport.tapMarker(activity, TRUCK);
        Marker truck = marker(TRUCK);
        // The truck's marker position is read once and reused to check all three intents.
        double latitude = truck.getPosition().latitude, longitude = truck.getPosition().longitude;

        this.<ToggleButton>view(R.id.share).performClick();
        // Sharing starts a chooser that wraps an ACTION_SEND intent. Its text must equal
        // Tools.CompartilharRota for the truck's position, name and phone.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(new Tools().CompartilharRota(latitude, longitude, TRUCK, "+55 11 92222-2222"), send.getStringExtra(Intent.EXTRA_TEXT));

        this.<ToggleButton>view(R.id.direction).performClick();
        Intent directions = nextStarted();
        // The destination parameter is built from Java's default double formatting, joined by a
        // comma.
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("/maps/dir/", directions.getData().getPath());
        assertEquals(latitude + "," + longitude, directions.getData().getQueryParameter("destination"));

        this.<ToggleButton>view(R.id.street_view).performClick();
        Intent streetView = nextStarted();
        assertEquals(StreetViewActivity.class.getName(), streetView.getComponent().getClassName());
        // Street view receives the coordinates as strings made by String.valueOf, not as doubles.
        assertEquals(String.valueOf(latitude), streetView.getStringExtra("latitude"));
        assertEquals(String.valueOf(longitude), streetView.getStringExtra("longitude"));
    }
}

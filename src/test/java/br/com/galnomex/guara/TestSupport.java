package br.com.galnomex.guara;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.TrackingServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the tracking-server stand-in with the sample data, the app's preferences
 * pointed at it, and a wait for network answers (they come back on the main looper).
 */
final class TestSupport {

    static final String EMAIL = "demo@example.com";
    static final String PASSWORD = "demo123";

    private TestSupport() {
    }

    static TrackingServer startServer() throws Exception {
        TrackingServer server = TrackingServer.start(new File("stubs/server/sample-data.json"));
        prefs().edit().putString("url", server.url()).commit();
        return server;
    }

    /** The preferences of a user who signed in before: the next start signs in without the form. */
    static void storeSignedIn() {
        prefs().edit().putString("email", EMAIL).putString("password", PASSWORD).putBoolean("authenticated", true).commit();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Opens the app as a signed-in user does: LoginActivity signs in and starts MainActivity. */
    static MainActivity startMain() throws InterruptedException {
        storeSignedIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(login::isFinishing);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** The SupportMapFragment inside MainActivity's MapFragment. */
    static SupportMapFragment mainMap(FragmentActivity activity) {
        return (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentById(R.id.map);
    }

    /** Waits for the marker with that title on MainActivity's map and taps it, as a user does. */
    static void tapMarker(FragmentActivity activity, String title) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        waitFor(() -> {
            mainMap(activity).getView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !found.isEmpty();
        });
        found.get(0).performClick();
    }
}

/*
 * Tests push handling in two parts. Messages delivered to MessagingService as title and body
 * extras are saved and then listed on the alerts screen. The messaging token is also written to
 * the signed-in user on the server each time the main screen starts. A local broadcast receiver
 * for MapFragment.EVENT_TOKEN raises the starts counter in the user's attributes, so each upload
 * reaching the server carries its own count. A server is started only in the tests that need one,
 * and tearDown shuts it down only if it was set.
 */
package br.com.galnomex.guara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.galnomex.guara.Fragment.MapFragment;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.messaging.FirebaseMessaging;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private TrackingServer server;
    /** Counts the token answers, marking the signed-in user so the server shows each start's PUT. */
    private int starts;

    @After
    public void tearDown() throws Exception {
        // Not every test sets server, so it may still be null here.
        if (server != null) {
            server.shutdown();
        }
    }

    @Test
    public void pushedMessagesAreListedNewestFirst() {
        // The second push is the newest, so it must be row 0, with a count of 2.
        push("Carro ABC-1234", "Ignição ligada");
        push("Moto XYZ-9876", "Bateria desconectada");

        ReportAlertasActivity activity = Robolectric.buildActivity(ReportAlertasActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewAlertas);
        // The row is built directly from the adapter at position 0.
        View row = list.getAdapter().getView(0, null, list);

        assertEquals("2", ((TextView) activity.findViewById(R.id.tvqtdnoti)).getText().toString());
        assertEquals("Moto XYZ-9876 - Bateria desconectada", ((TextView) row.findViewById(R.id.tvNotification)).getText().toString());
        // Only the dd/MM/yyyy - HH:mm:ss shape of the time is checked, not its value.
        assertTrue(((TextView) row.findViewById(R.id.tvDatahora)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4} - \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void pushTokenReachesTheServerOnce() throws Exception {
        server = TestSupport.startServer();
        TestSupport.storeSignedIn();
        // The token is read up front so it can be compared with what the server stores.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on every token event, storing the new count in the in-memory user before it
                // goes to the server.
                app.getSignedInUser().getAttributes().put("starts", ++starts);
            }
        }, new IntentFilter(MapFragment.EVENT_TOKEN));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // LoginActivity signs in with the stored credentials and starts the next activity. That
        // intent is passed on to build the first MainActivity.
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        TestSupport.waitFor(() -> attributes().path("starts").asInt() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(token, attributes().path("notificationTokens").asText());
        first.pause().stop().destroy();

        // With the service removed, a second MainActivity must sign in again. The server's count
        // must then reach 2, still with the same token.
        app.removeService();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> attributes().path("starts").asInt() == 2);
        assertEquals(token, attributes().path("notificationTokens").asText());
    }

    /** The token answer waits for the sign-in: a failed one leaves no user to put the token in. */
    @Test
    public void startWhileSignInFailsOffersRetry() throws Exception {
        // The server is shut down right after starting, so the sign-in MainActivity attempts fails
        // and a showing AlertDialog is expected.
        TestSupport.startServer().shutdown();
        TestSupport.storeSignedIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    private void push(String device, String text) {
        Intent intent = new Intent(app, MessagingService.class).putExtra("title", device).putExtra("body", text);
        // startCommand passes flags 0 and start id 1 to the service.
        Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
    }

    private JsonNode attributes() {
        // Where the uploaded token and the starts counter end up on the server.
        return server.user(1).path("attributes");
    }
}

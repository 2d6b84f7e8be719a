/*
 * Drives the device-command dialog end to end: sign in, tap the truck's marker on the main map,
 * open its info, then press stop or resume. The stub server records each command it receives, in
 * order. Each test gets a fresh server from setUp, and that server is shut down in tearDown.
 */
package br.com.galnomex.guara;

import android.app.Dialog;
import android.app.DialogFragment;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.TrackingServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SendDeviceCommandTest {

    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Set by openDialog so the wait conditions can read string resources and the fragment manager
     * of the screen that owns the dialog.
     */
    private MainActivity activity;

    /** Opens the command dialog for the truck, as a user does from the map. */
    private Dialog openDialog() throws Exception {
        activity = TestSupport.startMain();
        TestSupport.tapMarker(activity, "Caminhão DEF-5678");
        activity.findViewById(R.id.device_info).performClick();
        // Idling shows the dialog fragment before the latest dialog is taken.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void engineStopAndResumeReachTheServerForTheSelectedDevice() throws Exception {
        Dialog dialog = openDialog();

        dialog.findViewById(R.id.imageButtonStop).performClick();
        // Waiting on the server's count, then on the toast, checks both that the command was
        // delivered and that the answer reached the UI.
        TestSupport.waitFor(() -> server.commands().size() == 1);
        TestSupport.waitFor(() -> activity.getString(R.string.command_sent_stop).equals(ShadowToast.getTextOfLatestToast()));

        dialog.findViewById(R.id.imageButtonResume).performClick();
        TestSupport.waitFor(() -> server.commands().size() == 2);
        TestSupport.waitFor(() -> activity.getString(R.string.command_sent_resume).equals(ShadowToast.getTextOfLatestToast()));

        List<ObjectNode> commands = server.commands();
        // The truck is device 2 in the sample data, so both commands must carry that id and not
        // the first device's.
        assertEquals(2, commands.get(0).path("deviceId").asLong());
        assertEquals("engineStop", commands.get(0).path("type").asText());
        assertEquals(2, commands.get(1).path("deviceId").asLong());
        assertEquals("engineResume", commands.get(1).path("type").asText());
    }

    @Test
    public void answersThatArriveAfterTheDialogClosesStillConfirm() throws Exception {
        Dialog dialog = openDialog();

        dialog.findViewById(R.id.imageButtonStop).performClick();
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag")).dismiss();
        // Forces the dismissal to complete now instead of on a later looper pass, so the answer
        // really arrives after the dialog is gone.
        activity.getFragmentManager().executePendingTransactions();
        TestSupport.waitFor(() -> activity.getString(R.string.command_sent_stop).equals(ShadowToast.getTextOfLatestToast()));
    }
}

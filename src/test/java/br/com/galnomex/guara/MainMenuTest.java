/*
 * Exercises the main screen's toolbar menu under Robolectric, with a TrackingServer started before
 * each test and shut down after it. setUp stores a signed-in user and builds MainActivity through
 * its whole start-up. It then waits until some view carries the car's name as its content
 * description, so every test begins with the devices loaded. pick fires one menu item and returns
 * the intent that item started, and the tests check that intent's target, action and data.
 * changePassword opens the password dialog through pick and submits it. The later tests check the
 * server's stored password, later sign-ins, a mismatched confirmation, and what logout clears.
 */
package br.com.galnomex.guara;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubs.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * MainActivity and LoginActivity use this same application object, so removeService and
     * getService here act on their state.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private TrackingServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.storeSignedIn();
        // setup() runs create, start, resume and visible, so the toolbar menu and fragments exist
        // before any test uses them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The search matches content descriptions, not displayed text, because of
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION.
        TestSupport.waitFor(() -> {
            ArrayList<View> found = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(found, "Carro ABC-1234", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !found.isEmpty();
        });
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        server.shutdown();
    }

    /**
     * The assertion fails at once if the toolbar has no item with this id or the item is not
     * handled. getNextStartedActivity removes the intent it returns, so each call sees what this
     * item started and not an earlier one.
     */
    private Intent pick(int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void itemsOpenTheirScreensAndLinks() {
        assertEquals(DevicesActivity.class.getName(), pick(R.id.action_devices).getComponent().getClassName());
        assertEquals(ReportAlertasActivity.class.getName(), pick(R.id.action_notifications).getComponent().getClassName());
        assertEquals(WebViewActivity.class.getName(), pick(R.id.web_view).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), pick(R.id.action_about).getComponent().getClassName());
        assertEquals(ConfiguracoesActivity.class.getName(), pick(R.id.action_configurar).getComponent().getClassName());

        Intent contract = pick(R.id.action_contrato);
        assertEquals(Intent.ACTION_VIEW, contract.getAction());
        assertEquals(activity.getString(R.string.url_contrato), contract.getDataString());
        assertEquals(Intent.ACTION_VIEW, pick(R.id.action_tutorial).getAction());
        assertEquals(Intent.ACTION_VIEW, pick(R.id.action_financeiro).getAction());
        Intent support = pick(R.id.action_suporte);
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        // Only the part before the query string is compared, and the query parameters are read one
        // by one, so their order and encoding do not matter.
        assertEquals("https://api.whatsapp.com/send", support.getDataString().split("\\?")[0]);
        assertEquals(activity.getString(R.string.num_telefone_whatsapp), support.getData().getQueryParameter("phone"));
        assertEquals("Ola, preciso de suporte no aplicativo Guara Rastreamento", support.getData().getQueryParameter("text"));
    }

    private void changePassword(String password, String confirmation) {
        pick(R.id.change_password);
        // Runs pending main-looper work so the dialog opened by the menu item exists before
        // getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_nova_senha)).setText(password);
        ((EditText) dialog.findViewById(R.id.input_confirmar_senha)).setText(confirmation);
        dialog.findViewById(R.id.button_alterar_senha).performClick();
    }

    @Test
    public void changedPasswordIsNeededForTheNextSignIn() throws Exception {
        changePassword("nova4321", "nova4321");
        // Both the password stored for user 1 on the server and the success toast are awaited, so
        // the request and its reported result are both observed.
        TestSupport.waitFor(() -> server.user(1).path("password").asText().equals("nova4321"));
        TestSupport.waitFor(() -> activity.getString(R.string.change_password_alterada).equals(ShadowToast.getTextOfLatestToast()));

        // With the service dropped, LoginActivity signs in again with whatever credentials are
        // stored. It is expected to succeed and finish, so the stored credentials must work after
        // the change.
        app.removeService();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor(again::isFinishing);

        app.removeService();
        // With authenticated false, the form is filled with the original TestSupport password,
        // which must now be refused with a toast while the activity stays open.
        TestSupport.prefs().edit().putBoolean("authenticated", false).commit();
        LoginActivity old = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) old.findViewById(R.id.input_email)).setText(TestSupport.EMAIL);
        ((EditText) old.findViewById(R.id.input_password)).setText(TestSupport.PASSWORD);
        old.findViewById(R.id.button_login).performClick();
        TestSupport.waitFor(() -> "Incorrect Username and Password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(old.isFinishing());
    }

    @Test
    public void mismatchedConfirmationSendsNothing() throws Exception {
        changePassword("nova4321", "nova1234");
        // Flushes the main looper so any toast posted by the click can be read.
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.change_password_nao_confere), ShadowToast.getTextOfLatestToast());
        // The server still holds the original password, so no change reached it.
        assertEquals(TestSupport.PASSWORD, server.user(1).path("password").asText());
    }

    @Test
    public void logoutReturnsToSignInAndForgetsThePassword() {
        Intent next = pick(R.id.action_logout);

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Each default is the opposite of the expected value: true for the flag and null for the
        // password. The flag check passes only if false was written, and the password check passes
        // only if the key is absent or null.
        assertFalse(TestSupport.prefs().getBoolean("authenticated", true));
        assertNull(TestSupport.prefs().getString("password", null));
        assertNull(app.getService());
    }
}

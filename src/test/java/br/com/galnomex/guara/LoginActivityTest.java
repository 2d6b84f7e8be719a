/*
 * Checks the sign-in screen against a stub tracking server that is started before each test and
 * shut down after it. signIn fills the email and password fields and clicks the login button.
 * Tests then wait for the screen to finish or for a toast to appear. Right credentials open the
 * main screen and store authenticated=true; wrong ones show a message and store nothing. A stored
 * session skips the form, and a failure with no message shows the connection error.
 */
package br.com.galnomex.guara;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import br.com.galnomex.guara.APIService.WebServiceCallback;
import retrofit2.Response;
import stubs.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private LoginActivity signIn(String password) {
        // The fields are filled only after setup() has created the views.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_email)).setText(TestSupport.EMAIL);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.button_login).performClick();
        return activity;
    }

    @Test
    public void rightPairOpensTheMapAndIsRemembered() throws Exception {
        LoginActivity activity = signIn(TestSupport.PASSWORD);
        // Sign-in completes asynchronously, so the test waits for the activity to finish itself
        // before reading the started intent.
        TestSupport.waitFor(activity::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TestSupport.prefs().getBoolean("authenticated", false));
    }

    @Test
    public void wrongPasswordShowsTheMessageAndStays() throws Exception {
        LoginActivity activity = signIn("wrong");
        // Waits for any toast, since a failed sign-in shows only a message.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Incorrect Username and Password", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A failed attempt leaves the authenticated flag at its false default.
        assertFalse(TestSupport.prefs().getBoolean("authenticated", false));
    }

    @Test
    public void failureWithoutAMessageShowsTheConnectionError() {
        // An anonymous subclass supplies a no-op onSuccess. onFailure is called directly with a
        // null call and a bare IOException, whose message is null, so the callback falls back to
        // the connection error text.
        new WebServiceCallback<Object>(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSuccess(Response<Object> response) {
            }
        }.onFailure(null, new IOException());

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedInUserSkipsTheForm() throws Exception {
        // With a stored session, the screen leaves on its own without any input.
        TestSupport.storeSignedIn();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitFor(activity::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

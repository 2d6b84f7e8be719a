/*
 * Robolectric tests for the app's web screens. Each test builds an activity, reads the URL its
 * webView1 last loaded from the Robolectric shadow, and compares it. Tests that start from the
 * login screen or the main menu take the Intent that screen started and build the target activity
 * from it, so the target gets the real extras. The bank-slip test needs a running tracking server
 * and a stored sign-in. The last test calls the WebViewClient directly on two screens.
 */
package br.com.galnomex.guara;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.TrackingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private static final String PAGINA_SENHA = "http://portal.example/redefinir-senha/";

    /**
     * Reads the URL from the WebView's shadow, so no page is actually fetched.
     */
    private static String carregada(Activity tela) {
        return shadowOf((WebView) tela.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    /**
     * setup() runs create, start and resume, so the WebView has loaded its first URL by the time
     * this reads it.
     */
    private static String abrirEsqueciSenha(String url) {
        Intent intent = new Intent().putExtra("url", url);
        return carregada(Robolectric.buildActivity(EsqueciSenhaActivity.class, intent).setup().get());
    }

    @Test
    public void forgotPasswordFromLoginLoadsItsPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.button_esqueci_senha).performClick();

        // The shadow hands over each started Intent only once, so a second call returns the next
        // one.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(EsqueciSenhaActivity.class.getName(), intent.getComponent().getClassName());
        // The target is built from the login's own Intent, so the check covers the extras login
        // actually passed.
        assertEquals(PAGINA_SENHA, carregada(Robolectric.buildActivity(EsqueciSenhaActivity.class, intent).setup().get()));
    }

    @Test
    public void platformScreenLoadsPlatformPage() {
        WebViewActivity tela = Robolectric.buildActivity(WebViewActivity.class).setup().get();

        assertEquals(tela.getString(R.string.url_plataforma), carregada(tela));
    }

    @Test
    public void bankSlipFromMainMenuLoadsBankPage() throws Exception {
        // The server starts before the sign-in is stored and MainActivity is built, and the
        // finally block shuts it down even when an assertion fails.
        TrackingServer server = TestSupport.startServer();
        try {
            TestSupport.storeSignedIn();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(main).clickMenuItem(R.id.action_segundavia);

            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(SegundaviaActivity.class.getName(), intent.getComponent().getClassName());
            String url = carregada(Robolectric.buildActivity(SegundaviaActivity.class, intent).setup().get());
            // The URL is the assertion message, so a failure shows what was loaded.
            assertTrue(url, url.startsWith("https://") && url.contains("segunda-via-boleto"));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void forgotPasswordLoadsOnlyWebUrlExtra() {
        // A javascript: or file: extra is ignored and the fixed page loads. The upper-case HTTPS
        // case shows the scheme check ignores case.
        assertEquals(PAGINA_SENHA, abrirEsqueciSenha("javascript:alert(1)"));
        assertEquals(PAGINA_SENHA, abrirEsqueciSenha("file:///data/data/br.com.galnomex.guara/shared_prefs/APP_PREF.xml"));
        assertEquals("HTTPS://outra.example/a", abrirEsqueciSenha("HTTPS://outra.example/a"));
        assertEquals("http://outra.example/b", abrirEsqueciSenha("http://outra.example/b"));
    }

    @Test
    public void linksAndErrorsOnBothWebScreens() {
        for (Class<? extends Activity> classe : List.of(EsqueciSenhaActivity.class, SegundaviaActivity.class)) {
            // Each screen is built without extras, so the client under test is the one the screen
            // installs by default.
            Activity tela = Robolectric.buildActivity(classe).setup().get();
            ShadowActivity sombra = shadowOf(tela);
            WebView webView = tela.findViewById(R.id.webView1);
            WebViewClient cliente = shadowOf(webView).getWebViewClient();

            // True means the client handled the link itself: tel: opens the dialer with
            // ACTION_DIAL instead of loading in the WebView.
            assertTrue(cliente.shouldOverrideUrlLoading(webView, "tel:1133334444"));
            Intent discar = sombra.getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, discar.getAction());
            assertEquals("tel:1133334444", discar.getDataString());

            assertTrue(cliente.shouldOverrideUrlLoading(webView, "sms:11999998888"));
            Intent sms = sombra.getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, sms.getAction());
            assertEquals("sms:11999998888", sms.getDataString());

            // A web link also returns true, but the client loads it in the same WebView.
            assertTrue(cliente.shouldOverrideUrlLoading(webView, "https://link.example/x"));
            assertEquals("https://link.example/x", shadowOf(webView).getLastLoadedUrl());

            // An intent: link is taken (true) but neither loaded nor started, so the last URL
            // stays the previous link.
            assertTrue(cliente.shouldOverrideUrlLoading(webView, "intent://x#Intent;end"));
            assertEquals("https://link.example/x", shadowOf(webView).getLastLoadedUrl());
            assertNull(sombra.getNextStartedActivity());

            // A host-lookup error swaps the page for the bundled error asset.
            cliente.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "falhou", "https://link.example/x");
            assertEquals("file:///android_asset/error.html", shadowOf(webView).getLastLoadedUrl());
        }
    }
}

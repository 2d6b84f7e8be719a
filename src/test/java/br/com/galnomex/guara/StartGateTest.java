/*
 * Checks the optional password gate that runs before login. The settings screen stores a switch
 * and a password. On the next start, LoginUser either goes straight to LoginActivity or first
 * shows a password dialog. That dialog allows three tries; cancelling or failing three times
 * finishes the gate without opening login. Stored settings persist across the activities built
 * within one test.
 */
package br.com.galnomex.guara;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartGateTest {

    /**
     * Fills and saves the settings form, then returns the screen so callers can check its toast or
     * whether it finished.
     */
    private static ConfiguracoesActivity configurar(boolean pedeSenha, String senha) {
        ConfiguracoesActivity tela = Robolectric.buildActivity(ConfiguracoesActivity.class).setup().get();
        ((Switch) tela.findViewById(R.id.switch_pede_senha)).setChecked(pedeSenha);
        ((EditText) tela.findViewById(R.id.input_senha)).setText(senha);
        tela.findViewById(R.id.button_salvar).performClick();
        return tela;
    }

    /**
     * Passing means the gate both started LoginActivity and finished itself, so back does not
     * return to it.
     */
    private static void assertAbriuLogin(LoginUser gate) {
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    /**
     * Types a password into the gate dialog and confirms it in one step.
     */
    private static void digitar(Dialog dialog, String senha) {
        ((EditText) dialog.findViewById(R.id.passwordEdit)).setText(senha);
        dialog.findViewById(R.id.buttonConfirmar).performClick();
    }

    @Test
    public void startWithoutPasswordSettingOpensLogin() {
        LoginUser gate = Robolectric.buildActivity(LoginUser.class).setup().get();

        assertAbriuLogin(gate);
        // With nothing stored, no dialog is ever created, so the latest dialog is null.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rightPasswordSetInSettingsOpensLogin() {
        configurar(true, "4321");

        LoginUser gate = Robolectric.buildActivity(LoginUser.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the dialog is open the gate has started nothing yet.
        assertNull(shadowOf(gate).getNextStartedActivity());

        digitar(dialog, "4321");

        assertAbriuLogin(gate);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void thirdWrongPasswordClosesApp() {
        configurar(true, "4321");
        LoginUser gate = Robolectric.buildActivity(LoginUser.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();

        digitar(dialog, "1111");
        digitar(dialog, "2222");
        // The toast counts the attempts, and the field is cleared after each miss so the next try
        // starts empty.
        assertEquals("Senha não confere! - 2ª tentativa", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) dialog.findViewById(R.id.passwordEdit)).getText().toString());
        // After two misses the app is still open; only the third miss closes it.
        assertFalse(gate.isFinishing());

        digitar(dialog, "3333");

        // The third miss finishes the gate and closes the dialog without starting login.
        assertTrue(gate.isFinishing());
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void cancelClosesApp() {
        configurar(true, "4321");
        LoginUser gate = Robolectric.buildActivity(LoginUser.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.buttonCancelar).performClick();

        assertTrue(gate.isFinishing());
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(gate).getNextStartedActivity());
    }

    @Test
    public void settingsShowStoredPasswordAndTurnOff() {
        configurar(true, "4321");
        ConfiguracoesActivity tela = Robolectric.buildActivity(ConfiguracoesActivity.class).setup().get();
        // Opening settings again shows the saved switch state and password, proving both were
        // stored by the first save.
        assertTrue(((Switch) tela.findViewById(R.id.switch_pede_senha)).isChecked());
        assertEquals("4321", ((EditText) tela.findViewById(R.id.input_senha)).getText().toString());

        ((Switch) tela.findViewById(R.id.switch_pede_senha)).setChecked(false);
        tela.findViewById(R.id.button_salvar).performClick();
        // Turning the prompt off and saving closes settings, and the next start skips the dialog.
        assertTrue(tela.isFinishing());

        assertAbriuLogin(Robolectric.buildActivity(LoginUser.class).setup().get());
    }

    @Test
    public void settingsRefuseEmptyPassword() {
        ConfiguracoesActivity tela = configurar(true, "");

        assertEquals(tela.getString(R.string.config_senha_vazia), ShadowToast.getTextOfLatestToast());
        // An empty password is refused with a toast and the form stays open. The gate still opens
        // login directly, so nothing that asks for a password was stored.
        assertFalse(tela.isFinishing());
        assertAbriuLogin(Robolectric.buildActivity(LoginUser.class).setup().get());
    }
}

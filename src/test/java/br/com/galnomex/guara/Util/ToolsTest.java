/*
 * Unit-checks the shared helpers: phone normalising and dialing form, date formatting in a fixed
 * zone, accent stripping with percent-encoding, the route-sharing text, the waiting dialog, and
 * the spinner adapter that labels items from chosen fields.
 */
package br.com.galnomex.guara.Util;

import android.app.Activity;
import android.app.Dialog;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import br.com.galnomex.guara.Model.OperadoraModel;
import br.com.galnomex.guara.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void formatPhoneOnEveryListedForm() {
        Map<String, String> formas = new LinkedHashMap<>();
        // Every listed form normalises to country code, area code and nine digits; an eight-digit
        // local number gains a leading 9, and the trunk 0 and a plus sign are dropped.
        formas.put("(11) 8765-4321", "5511987654321");
        formas.put("11987654321", "5511987654321");
        formas.put("01187654321", "5511987654321");
        formas.put("011987654321", "5511987654321");
        formas.put("551187654321", "5511987654321");
        formas.put("+551187654321", "5511987654321");
        formas.put("5511987654321", "5511987654321");
        formas.put("+5511987654321", "5511987654321");
        for (Map.Entry<String, String> forma : formas.entrySet()) {
            assertEquals(forma.getKey(), forma.getValue(), Tools.FormatPhone(forma.getKey()));
            // The dialing form removes the country code from the normalised number, leaving area
            // code and nine digits for every listed form.
            assertEquals(forma.getKey(), "11987654321", Tools.FormatPhoneCall(Tools.FormatPhone(forma.getKey())));
        }
        // Numbers that are too short or too long come back as an empty string rather than an
        // error.
        assertEquals("", Tools.FormatPhone("876-54321"));
        assertEquals("", Tools.FormatPhone("55119876543210"));
        // The dialing form of an empty string throws instead of returning empty.
        assertThrows(StringIndexOutOfBoundsException.class, () -> Tools.FormatPhoneCall(""));
    }

    @Test
    public void formataDataInSaoPauloWhateverTheZone() {
        TimeZone padrao = TimeZone.getDefault();
        try {
            for (String zona : new String[]{"UTC", "Asia/Tokyo", "America/Sao_Paulo"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(zona));
                // One instant formats the same under UTC, Tokyo and São Paulo defaults, so
                // FormataData fixes its own zone instead of using the default.
                assertEquals(zona, "05/03/2021 - 14:07:09", new Tools().FormataData(new Date(1614964029000L)));
            }
        } finally {
            TimeZone.setDefault(padrao);
        }
    }

    @Test
    public void trocaCaracteresEspeciais() {
        assertEquals("AEIOUaeiouAEIOUaeiouAOCcAaOoAEIOUaeiouAEIOUaeiou",
                Tools.TrocaCaracteresEspeciais("ÁÉÍÓÚáéíóúÂÊÎÔÛâêîôûÃÕÇçÃãÕõÀÈÌÒÙàèìòùÄËÏÖÜäëïöü"));
        // Accents are stripped first, then punctuation and spaces are percent-encoded, so the
        // result can go into a URL query.
        assertEquals("Ola%21%20100%25%26a%3Db%3Ac%3Bd%23e", Tools.TrocaCaracteresEspeciais("Olá! 100%&a=b:c;d#e"));
        // Null passes through as null and empty stays empty, so callers need no guard.
        assertNull(Tools.TrocaCaracteresEspeciais(null));
        assertEquals("", Tools.TrocaCaracteresEspeciais(""));
    }

    @Test
    public void compartilharRota() {
        // The directions part encodes the comma between the coordinates as %2C, after the vehicle
        // and plate lines.
        assertEquals("Veículo: Carro\nPlaca: ABC1D23\nhttps://www.google.com/maps/dir/?api=1&destination=-23.5%2C-46.6",
                new Tools().CompartilharRota(-23.5, -46.6, "Carro", "ABC1D23"));
    }

    @Test
    public void dialogEsperaShowsProgressWithTheGivenMessage() {
        Activity tela = Robolectric.buildActivity(Activity.class).setup().get();

        Dialog dialog = new Tools().DialogEspera(null, tela, "Aguarde");

        // DialogEspera shows the dialog itself and returns that same instance, so callers can
        // dismiss it later.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertEquals("Aguarde", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void spinnerOperadorasLabelsByGivenFields() {
        OperadoraModel vivo = new OperadoraModel();
        vivo.codigo = "15";
        vivo.nome = "Vivo";
        OperadoraModel claro = new OperadoraModel();
        claro.codigo = "21";
        claro.nome = "Claro";
        FrameLayout pai = new FrameLayout(RuntimeEnvironment.getApplication());

        SpinnerOperadoras<OperadoraModel> dois = new SpinnerOperadoras<>(RuntimeEnvironment.getApplication(),
                List.of(vivo, claro), new String[]{"codigo", "nome"});
        // With two fields, a label joins their values with " - " in the order the field names are
        // given.
        TextView linha = (TextView) dois.getView(0, null, pai);
        assertEquals("15 - Vivo", linha.getText().toString());
        // Passing the first row as the recycled view still yields the second item's text.
        assertEquals("21 - Claro", ((TextView) dois.getView(1, linha, pai)).getText().toString());
        assertEquals("21 - Claro", ((TextView) dois.getDropDownView(1, null, pai)).getText().toString());

        SpinnerOperadoras<OperadoraModel> um = new SpinnerOperadoras<>(RuntimeEnvironment.getApplication(),
                List.of(vivo, claro), new String[]{"nome"});
        assertEquals("Vivo", ((TextView) um.getView(0, null, pai)).getText().toString());

        claro.nome = null;
        // A null field value becomes empty text, but the separator stays.
        assertEquals("21 - ", ((TextView) dois.getView(1, null, pai)).getText().toString());
    }
}

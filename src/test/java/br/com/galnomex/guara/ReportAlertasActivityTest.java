/*
 * Tests the alerts list screen on alerts saved directly through AlertasRepository. Before each
 * test two alerts are stored and the activity is built. Helpers read the count label, collect
 * every adapter row as "time | vehicle - alert", and type into the search field. Rows are sorted
 * before comparison, so the tests do not depend on list order.
 */
package br.com.galnomex.guara;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import br.com.galnomex.guara.Model.AlertaModel;
import br.com.galnomex.guara.Repository.AlertasRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportAlertasActivityTest {

    private ReportAlertasActivity tela;

    /**
     * Stores one alert; its row shows the vehicle and alert text joined by " - ".
     */
    private static void guardar(String datahora, String veiculo, String alerta) {
        AlertaModel model = new AlertaModel();
        model.setRa_datahora(datahora);
        model.setRa_device_name(veiculo);
        model.setRa_alerta(alerta);
        new AlertasRepository(RuntimeEnvironment.getApplication()).Inserir(model);
    }

    private String quantidade() {
        return ((TextView) tela.findViewById(R.id.tvqtdnoti)).getText().toString();
    }

    /**
     * Rows are built through the adapter rather than read from the ListView, so rows off screen
     * are included too.
     */
    private List<String> linhas() {
        ListView lista = tela.findViewById(R.id.listViewAlertas);
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View linha = lista.getAdapter().getView(i, null, lista);
            linhas.add(((TextView) linha.findViewById(R.id.tvDatahora)).getText() + " | "
                    + ((TextView) linha.findViewById(R.id.tvNotification)).getText());
        }
        Collections.sort(linhas);
        return linhas;
    }

    /**
     * The tests read the count right after this, so the filter must apply as the text changes,
     * with no click.
     */
    private void pesquisar(String texto) {
        ((EditText) tela.findViewById(R.id.eTextPesquisar)).setText(texto);
    }

    @Before
    public void abrir() {
        guardar("05/03/2021 - 14:07:09", "Carro", "Ignição ligada");
        guardar("05/03/2021 - 15:00:00", "Moto", "Alerta de ignição");
        tela = Robolectric.buildActivity(ReportAlertasActivity.class).setup().get();
    }

    @Test
    public void listsStoredAlertsWithCount() {
        assertEquals("2", quantidade());
        assertEquals(List.of("05/03/2021 - 14:07:09 | Carro - Ignição ligada",
                "05/03/2021 - 15:00:00 | Moto - Alerta de ignição"), linhas());
    }

    @Test
    public void searchKeepsAlertsStartingWithTextIgnoringCase() {
        // "IGN" keeps only the alert whose text starts with "Ignição", ignoring case; "Alerta de
        // ignição" only contains it.
        pesquisar("IGN");
        assertEquals("1", quantidade());
        assertEquals(List.of("05/03/2021 - 14:07:09 | Carro - Ignição ligada"), linhas());

        // Text longer than any alert matches nothing, and empty text brings both back.
        pesquisar("ignição ligada e mais");
        assertEquals("0", quantidade());

        pesquisar("");
        assertEquals("2", quantidade());
    }

    @Test
    public void refreshShowsNewAlertWithinSearch() {
        pesquisar("alerta");
        // An alert saved after the search stays hidden until refresh. Refresh reloads it and
        // reapplies "alerta", which keeps the Moto and Van alerts.
        guardar("05/03/2021 - 16:00:00", "Van", "Alerta de velocidade");
        assertEquals("1", quantidade());

        tela.findViewById(R.id.btAtualizar).performClick();

        assertEquals("2", quantidade());
        assertEquals(List.of("05/03/2021 - 15:00:00 | Moto - Alerta de ignição",
                "05/03/2021 - 16:00:00 | Van - Alerta de velocidade"), linhas());
    }

    @Test
    public void clearRemovesAllAlerts() {
        tela.findViewById(R.id.buttonLimpar).performClick();

        assertEquals("0", quantidade());
        assertTrue(linhas().isEmpty());
        // Clearing also empties the repository, not only the list.
        assertTrue(new AlertasRepository(tela).SelecionarTodos().isEmpty());
    }
}

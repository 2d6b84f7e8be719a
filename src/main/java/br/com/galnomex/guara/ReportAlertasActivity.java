/*
 * Shows the stored alerts in a list, filtered by the text in the search field, with a count of the
 * matches. Start-up, each keystroke, the refresh button and the clear button (after deleting every
 * alert) all go through AtualizarLista. AtualizarLista reloads all alerts from AlertasRepository,
 * has Pesquisar refill the shared pesquisa list, then updates the count and sets a new adapter.
 * Pesquisar must run before the count and adapter are read, because both use pesquisa.
 */
package br.com.galnomex.guara;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.galnomex.guara.Adapter.NotificationsListViewAdapter;
import br.com.galnomex.guara.Model.AlertaModel;
import br.com.galnomex.guara.Repository.AlertasRepository;

import java.util.ArrayList;
import java.util.List;

public class ReportAlertasActivity extends AppCompatActivity {
    private ListView listViewNotificacoes;
    private TextView qtdNoti;
    private Button buttonRefresh, buttonLimpar;
    /**
     * Full set of alerts from the last repository load, before filtering.
     */
    private List<AlertaModel> alertaModels;
    EditText pesquisar;
    /**
     * Filtered result, refilled by Pesquisar and shown by AtualizarLista; the adapter is given
     * this same list object.
     */
    private List<AlertaModel> pesquisa = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_alertas);
        listViewNotificacoes    = findViewById(R.id.listViewAlertas);
        qtdNoti                 = findViewById(R.id.tvqtdnoti);
        buttonRefresh           = findViewById(R.id.btAtualizar);
        buttonLimpar            = findViewById(R.id.buttonLimpar);
        pesquisar               = findViewById(R.id.eTextPesquisar);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // At start-up the search field is empty, so every alert matches the zero-length prefix and
        // the whole list is shown.
        AtualizarLista();

        listViewNotificacoes.setTextFilterEnabled(true);
        pesquisar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke reloads from the repository and filters again, instead of
                // filtering the list already in memory.
                AtualizarLista();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        buttonLimpar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every stored alert, then reloads so the list and the count reflect the
                // empty store.
                new AlertasRepository(getApplicationContext()).ExcluirTudo();
                AtualizarLista();
            }
        });

        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AtualizarLista();
            }
        });

    }

    // Keeps only the alerts whose text starts with the search text (case-insensitive)
    public void Pesquisar(List<AlertaModel> alertas){
        // The length of the search text is the length of the prefix cut from each alert.
        int tamtxt  = pesquisar.getText().length();
        AlertaModel alertaModel;

        // Cleared first so matches from the previous search don't remain.
        pesquisa.clear();

        for (int i = 0 ; i < alertas.size() ; i++){
            alertaModel = alertas.get(i);
            // Alerts shorter than the search text are skipped, which also keeps subSequence in
            // range; e.g. search "fo" against "Fora da cerca" compares "fo" with "Fo" and matches.
            if (tamtxt <= alertaModel.getRa_alerta().length()){
                try {
                    if (pesquisar.getText().toString().equalsIgnoreCase(alertaModel.getRa_alerta().subSequence(0, tamtxt)+"")){
                        pesquisa.add(alertas.get(i));
                    }
                }catch (Exception e){
                    // An exception here only shows a short toast, and the loop goes on to the next
                    // alert.
                    Toast.makeText(getApplicationContext(), "erro", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        Voltar();
    }

    protected void Voltar(){
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both finish and onBackPressed, through Voltar, end this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void AtualizarLista(){

        alertaModels = new AlertasRepository(getApplicationContext()).SelecionarTodos();
        Pesquisar(alertaModels);

        // The number shown counts the filtered alerts, not every stored alert.
        qtdNoti.setText(pesquisa.size()+"");

        listViewNotificacoes.setAdapter(new NotificationsListViewAdapter(getApplicationContext(), pesquisa));
    }
}

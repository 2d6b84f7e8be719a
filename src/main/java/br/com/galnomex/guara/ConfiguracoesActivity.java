/*
 * Edits the "pedeSenha" row through ConfigRepository, shown as a switch plus a password field, and
 * writes it back when the save button is pressed. onCreate reads the row once into the pedeSenha
 * field. Salvar edits that same object and passes it to Atualizar, so the row's other fields go
 * back as they were read. Leaving through the up arrow discards any edits.
 */
package br.com.galnomex.guara;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.galnomex.guara.Model.ConfigModel;
import br.com.galnomex.guara.Repository.ConfigRepository;

/**
 * Edits the "pedeSenha" setting that LoginUser reads: ra_informacao "sim" asks for the password
 * in ra_complemento at start.
 */
public class ConfiguracoesActivity extends AppCompatActivity {

    private ConfigRepository configRepository;
    private ConfigModel pedeSenha;
    private Switch switchPedeSenha;
    private EditText senha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracoes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        switchPedeSenha = findViewById(R.id.switch_pede_senha);
        senha = findViewById(R.id.input_senha);

        configRepository = new ConfigRepository(this);
        pedeSenha = configRepository.GetConfig("pedeSenha");
        // Any value other than "sim", e.g. "nao", leaves the switch off and the field empty.
        // GetConfig is expected to return the row with ra_informacao set.
        if (pedeSenha.getRa_informacao().equals("sim")) {
            switchPedeSenha.setChecked(true);
            senha.setText(pedeSenha.getRa_complemento());
        }

        findViewById(R.id.button_salvar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Salvar();
            }
        });
    }

    private void Salvar() {
        if (switchPedeSenha.isChecked()) {
            // With the switch on, an empty password is refused and the screen stays open, so this
            // screen never saves "sim" with an empty password.
            if (senha.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.config_senha_vazia, Toast.LENGTH_SHORT).show();
                return;
            }
            pedeSenha.setRa_informacao("sim");
            pedeSenha.setRa_complemento(senha.getText().toString());
        } else {
            // Turning the switch off changes only ra_informacao; the old ra_complemento stays in
            // the row.
            pedeSenha.setRa_informacao("nao");
        }
        configRepository.Atualizar(pedeSenha);
        Toast.makeText(this, R.string.config_salva, Toast.LENGTH_SHORT).show();
        // The screen closes only after a save.
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}

/*
 * Asks for an app-level password before opening LoginActivity, depending on a stored setting.
 * onCreate reads the "pedeSenha" config through ConfigRepository. When its information field is
 * "sim", the complement field holds the expected password and a non-cancelable dialog asks for it;
 * otherwise LoginActivity opens at once. A correct password opens LoginActivity, while cancelling
 * or a third wrong attempt closes this screen.
 */
package br.com.galnomex.guara;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.galnomex.guara.Model.ConfigModel;
import br.com.galnomex.guara.Repository.ConfigRepository;

public class LoginUser extends AppCompatActivity {

    public ConfigModel configModel;

    public Dialog dialogLogin;
    /**
     * Count of wrong passwords entered in this dialog; the third one closes the screen.
     */
    private int erroLogin = 0;
    private String senhaDigitada, senhaSalva;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CarregarConfiguracao();
    }

    protected void PedidoLogin()
    {
        dialogLogin = new Dialog(this);
        dialogLogin.setContentView(R.layout.activity_login_app);
        // Back cannot close the dialog, so the two buttons are its only exits.
        dialogLogin.setCancelable(false);
        Button btnSim = dialogLogin.findViewById(R.id.buttonConfirmar);
        Button btnNao = dialogLogin.findViewById(R.id.buttonCancelar);

        final EditText senhaAcesso = dialogLogin.findViewById(R.id.passwordEdit);
        senhaAcesso.requestFocus();

        btnSim.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                senhaDigitada = senhaAcesso.getText().toString();
                // Exact, case-sensitive match against the value loaded in CarregarConfiguracao,
                // which must run before this dialog is shown.
                if (senhaDigitada.equals(senhaSalva))
                {
                    Intent intent = new Intent(LoginUser.this, LoginActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing LoginActivity on the task stack
                    // and removes the activities above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    dialogLogin.dismiss();
                }
                else
                {
                    senhaAcesso.setText("");
                    erroLogin = erroLogin + 1;
                    Toast.makeText(getApplicationContext(), "Senha não confere! - "+ erroLogin + "ª tentativa",  Toast.LENGTH_SHORT).show();
                    // Trace: after the first and second misses the toast shows 1ª and 2ª tentativa
                    // and the dialog stays; the third miss makes erroLogin 3, so the dialog and
                    // the screen close.
                    if (erroLogin > 2)
                    {
                        dialogLogin.dismiss();
                        finish();
                    }
                }
            }
        });

        btnNao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogLogin.dismiss();
                finish();
            }
        });

        dialogLogin.show();
    }

    @Override
    protected void onDestroy() {
        // A recreated screen (after a rotation) shows its own dialog.
        if (dialogLogin != null) {
            dialogLogin.dismiss();
        }
        super.onDestroy();
    }

    protected void CarregarConfiguracao() {

        ConfigRepository configRepository = new ConfigRepository(this);
        configModel = configRepository.GetConfig("pedeSenha");

        // Only the exact lowercase value "sim" turns on the password prompt; any other value skips
        // straight to LoginActivity.
        if (configModel.getRa_informacao().equals("sim")) {
            senhaSalva = configModel.getRa_complemento();
            PedidoLogin();
        }
        else
        {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}

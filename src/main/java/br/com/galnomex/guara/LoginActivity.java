/*
 * The login button first stores url, e-mail and password in APP_PREF. Entrar then asks
 * MainApplication for the service, which signs in with exactly those stored values. On success
 * "authenticated" is set and MainActivity replaces this screen. The forgot-password button opens
 * EsqueciSenhaActivity.
 */
package br.com.galnomex.guara;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.galnomex.guara.APIService.WebService;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Signs in with e-mail and password and opens MainActivity; while "authenticated" is stored it signs
 * in again with the stored ones without asking.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText email, password;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        email = findViewById(R.id.input_email);
        password = findViewById(R.id.input_password);
        preferences = getSharedPreferences("APP_PREF", MODE_PRIVATE);

        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (email.getText().toString().isEmpty() || password.getText().toString().isEmpty()) {
                    Toast.makeText(LoginActivity.this, R.string.login_campos_vazios, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The url is rewritten with its own stored value, or with url_plataforma on first
                // use, so MainApplication always finds one for its base URL.
                preferences.edit()
                        .putString("url", preferences.getString("url", getString(R.string.url_plataforma)))
                        .putString("email", email.getText().toString())
                        .putString("password", password.getText().toString())
                        .apply();
                // Entrar reads the credentials back from preferences, and apply updates the
                // in-memory values at once, so the sign-in sees what was just typed.
                Entrar();
            }
        });

        findViewById(R.id.button_esqueci_senha).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, EsqueciSenhaActivity.class));
            }
        });

        // Runs after the listeners are set, so if this automatic sign-in fails the form is already
        // usable.
        if (preferences.getBoolean("authenticated", false)) {
            Entrar();
        }
    }

    /**
     * Signs in with the stored preferences; a wrong password gets its toast from
     * WebServiceCallback and leaves the form on screen.
     */
    private void Entrar() {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                // Set only after a successful sign-in, so a failed first attempt never turns on
                // automatic sign-in.
                preferences.edit().putBoolean("authenticated", true).apply();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public boolean onFailure() {
                // On failure nothing else happens here and the form stays on screen.
                return false;
            }
        });
    }
}

package br.com.galnomex.guara;

import android.os.Bundle;

/**
 * The platform page (R.string.url_plataforma) in the same web screen as EsqueciSenhaActivity,
 * which loads an http(s) "url" extra in place of its own page.
 */
public class WebViewActivity extends EsqueciSenhaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("url", getString(R.string.url_plataforma));
        super.onCreate(savedInstanceState);
    }
}

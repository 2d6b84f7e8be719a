/*
 * Builds the about screen by setting the toolbar as action bar with an up arrow. It then reads
 * this package's versionName and formats it into text_versao through the about_versao string.
 */
package br.com.galnomex.guara;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Not null here, because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            // If this lookup throws, the stack trace is printed and text_versao keeps the text the
            // layout gave it.
            String versao = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.text_versao)).setText(getString(R.string.about_versao, versao));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing, rather than navigating to a parent, returns to whichever screen started this
        // one.
        finish();
        return true;
    }
}

/*
 * Gives DevicesFragment a screen whose toolbar is the action bar and whose up arrow finishes the
 * activity.
 */
package br.com.galnomex.guara;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.galnomex.guara.Fragment.DevicesFragment;

/**
 * Hosts DevicesFragment under an action bar with an up button.
 */
public class DevicesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation, e.g. after a rotation, the fragment manager restores the fragment itself.
        // Adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new DevicesFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}

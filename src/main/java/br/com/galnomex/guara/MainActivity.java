/*
 * Main screen after sign-in. It sets the toolbar as action bar, adds MapFragment once and opens
 * SegundaviaActivity for action_segundavia. Returning the base result for other items lets the
 * fragment handle them.
 */
package br.com.galnomex.guara;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.galnomex.guara.Fragment.MapFragment;

/**
 * Hosts MapFragment under an action bar; the fragment fills the menu and handles its items.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Skipped on recreation, where the fragment manager has already restored MapFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new MapFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_segundavia) {
            startActivity(new Intent(this, SegundaviaActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

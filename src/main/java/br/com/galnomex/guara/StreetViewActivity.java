package br.com.galnomex.guara;

import android.os.Bundle;

/**
 * The street view of the point in the "latitude" and "longitude" extras, shown as its street view
 * web address in the same web screen as EsqueciSenhaActivity.
 */
public class StreetViewActivity extends EsqueciSenhaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("url", "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint="
                + getIntent().getStringExtra("latitude") + "," + getIntent().getStringExtra("longitude"));
        super.onCreate(savedInstanceState);
    }
}

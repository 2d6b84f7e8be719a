/*
 * Shows one device's route for a time range on a map. onCreate reads the device id, the range and
 * the title from the intent and asks for the map. onMapReady stores the map and, once
 * MainApplication has a signed-in service, requests the route and passes the answer to drawRoute.
 * Because the request is only sent after onMapReady, map is always set when drawRoute runs.
 * Subclasses override drawRoute and use the map and points it leaves behind.
 */
package br.com.galnomex.guara;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.galnomex.guara.APIService.WebService;
import br.com.galnomex.guara.APIService.WebServiceCallback;
import br.com.galnomex.guara.Model.Report.Route;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Draws a vehicle's route between "startTimeMap" and "endTimeMap" on the map, with a start and an
 * end marker. DrawTrip adds the animation.
 */
public class DrawTripSemAnimacao extends AppCompatActivity implements OnMapReadyCallback {

    protected GoogleMap map;
    /**
     * The route's points, filled by drawRoute.
     */
    protected List<LatLng> points = new ArrayList<>();
    private long deviceId;
    private String startFrom, endTo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_trip);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("name"));

        // device_Id must be a decimal string, e.g. "42"; a missing or non-numeric extra makes
        // parseLong throw during onCreate.
        deviceId = Long.parseLong(getIntent().getStringExtra("device_Id"));
        // startTimeMap and endTimeMap go to getRoute unchanged, so they must already be in the
        // format the server accepts.
        startFrom = getIntent().getStringExtra("startTimeMap");
        endTo = getIntent().getStringExtra("endTimeMap");

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                // Retrofit delivers this callback through the main-thread executor set in
                // MainApplication, so drawRoute can touch the map directly.
                service.getRoute(deviceId, startFrom, endTo).enqueue(new WebServiceCallback<List<Route>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Route>> response) {
                        drawRoute(response.body());
                    }
                });
            }

            @Override
            public boolean onFailure() {
                // If the sign-in fails, no route is requested and the map stays without a line.
                return false;
            }
        });
    }

    /**
     * Draws the route as a line with start and end markers and fits the camera to it; an empty
     * route only shows R.string.no_data.
     */
    protected void drawRoute(List<Route> route) {
        // A null body is treated the same as an empty list.
        if (route == null || route.isEmpty()) {
            Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Route r : route) {
            LatLng point = new LatLng(r.getLatitude(), r.getLongitude());
            // Each point goes both into points, kept for subclasses, and into the bounds builder
            // used for the camera.
            points.add(point);
            builder.include(point);
        }
        map.addPolyline(new PolylineOptions().addAll(points).color(Color.BLUE).width(8));
        map.addMarker(new MarkerOptions().position(points.get(0)).title(getString(R.string.trip_start)));
        map.addMarker(new MarkerOptions().position(points.get(points.size() - 1)).title(getString(R.string.trip_end)));
        // 100 is the padding in pixels kept between the route's bounds and the map edges.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

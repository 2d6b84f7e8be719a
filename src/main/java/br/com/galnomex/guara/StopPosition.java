/*
 * Shows one stop of a vehicle on a map. onCreate reads the device id, name, report times and
 * position id from the intent, shows a progress dialog and asks for the map asynchronously.
 * onMapReady stores the map and only then calls fetchPosition, whose success callback calls
 * drawMarker for each non-null position returned. drawMarker adds a marker with speed, fix time
 * and address, centres the camera, installs the info window, dismisses the dialog and binds the
 * street view button to the stop's coordinates. The layer toggle switches between normal and
 * hybrid maps once the map exists.
 */
package br.com.galnomex.guara;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.galnomex.guara.APIService.WebService;
import br.com.galnomex.guara.APIService.WebServiceCallback;
import br.com.galnomex.guara.Model.Position;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class StopPosition extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Vehicle name from the intent, used as the marker title.
     */
    public String devicesName;
    public String startFrom, start;
    public String endTo;
    /**
     * Both ids arrive as string extras and are parsed with Long.parseLong, which throws in
     * onCreate if an extra is missing or not numeric.
     */
    private long deviceId, posId;
    private ProgressDialog progress;
    /**
     * Stays null until onMapReady; updateMapType returns early while it is null.
     */
    private GoogleMap map;
    private ToggleButton mapLayer;
    private ToggleButton streetView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_position);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        streetView = findViewById(R.id.street_view);
        ImageSpan streetImage = new ImageSpan(this, R.drawable.ic_street);
        // The toggle's image is set as its background, using the drawable taken from an ImageSpan.
        streetView.setBackgroundDrawable(streetImage.getDrawable());

        //Map Layer
        mapLayer = findViewById(R.id.map_layer);
        ImageSpan imageSpan = new ImageSpan(this, R.drawable.satellite_on);
        mapLayer.setBackgroundDrawable(imageSpan.getDrawable());

        // StopReport sends these ids as strings, so they are parsed here.
        deviceId = Long.parseLong(getIntent().getStringExtra("device_Id")); //Get the selected Vehicles Id
        devicesName = getIntent().getStringExtra("name"); //Get name of the selected vehicle
        startFrom = getIntent().getStringExtra("startTimeMap"); //Get the report start time from the intent
        endTo = getIntent().getStringExtra("endTimeMap"); //Get the report end time from the intent
        posId = Long.parseLong(getIntent().getStringExtra("posId"));

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        // Cancelable dialog; only drawMarker dismisses it, so if no position is drawn it stays up
        // until the user cancels it.
        progress.show();

        SupportMapFragment mapFragment =
                (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapView1);
        if(mapFragment != null){
            // If the fragment is not found, onMapReady never runs, and no position is fetched.
            mapFragment.getMapAsync(this);
        }

        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMapType();
            }
        });
    }

    private void updateMapType() {
        if(map == null){
            return;
        }
        // Checked means a hybrid map with the satellite_off image; unchecked means the normal map
        // with satellite_on, the state onCreate sets up.
        if(mapLayer.isChecked()){
            ImageSpan imageSpan = new ImageSpan(Objects.requireNonNull(getApplicationContext()), R.drawable.satellite_off);
            mapLayer.setBackgroundDrawable(imageSpan.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else{
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan imageSpan = new ImageSpan(Objects.requireNonNull(getApplicationContext()), R.drawable.satellite_on);
            mapLayer.setBackgroundDrawable(imageSpan.getDrawable());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Traffic is switched off once the map has finished loading.
                map.setTrafficEnabled(false);
            }
        });
        // Fetched only now, so drawMarker always has the map.
        fetchPosition(deviceId, posId); //Set deviceId and position Parameter
    }

    public void fetchPosition(final long deviceId, final long positionId){

        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {

                // Asks the service for the positions of this device with this position id.
                Call<List<Position>> call = service.getPositions(deviceId, positionId);

                call.enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                            if(response.body() != null) {

                                // Each non-null position gets its own marker, and because
                                // drawMarker moves the camera each time, the view ends on the last
                                // one.
                                for (Position position : response.body()) {
                                    if (position != null) {

                                        drawMarker(position); //draw the stop position
                                    }
                                }

                            }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }

    @SuppressLint("SetTextI18n")
    public void drawMarker(Position pos){

        // Reported speed times 1.852, the knots to km/h factor; e.g. 10 gives 18.52, shown as
        // "18.5".
        double speedValue = pos.getSpeed() * 1.852;

        // 12-hour clock with an AM/PM marker, in the device's default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

        String location, info;
        Bitmap markerBit;
        MarkerOptions eventMarker;
        // When there is no address, the loading text is shown in its place.
        location = pos.getAddress() == null ? getString(R.string.app_loading) : pos.getAddress();
        final double latitude = pos.getLatitude();
        final double longitude = pos.getLongitude();

        BitmapDrawable event_marker = (BitmapDrawable) getResources().getDrawable(R.drawable.event_marker);
        Bitmap event_bit = event_marker.getBitmap();
        // Marker icon scaled to 80 by 80 pixels without filtering.
        markerBit = Bitmap.createScaledBitmap(event_bit, 80, 80, false);

        // Info window
        info = getString(R.string.speed) + ": " + String.format("%.1f", speedValue) + " km/h" + "\n"
                + getString(R.string.last_update) + ": " + dateFormat.format(pos.getFixTime()) + "\n"
                + getString(R.string.address) + ": " + location;

        // The title and the three-line snippet are read back by the info window adapter below.
        eventMarker = new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .title(devicesName)
                .snippet(info)
                .icon(BitmapDescriptorFactory.fromBitmap(markerBit));

        map.addMarker(eventMarker);

        LatLng latLng = new LatLng(pos.getLatitude(), pos.getLongitude());

        // The camera jumps to the stop at zoom 14, without animation.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(14)
                .build();

        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Setting a custom info window adapter.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Nullable
            @Override
            public View getInfoWindow(@NonNull Marker marker) {
                // Getting view from the layout file view_info
                @SuppressLint("InflateParams") View v = getLayoutInflater().inflate(R.layout.view_info, null);

                // Getting references to the TextViews for title and details
                TextView tvTitle = v.findViewById(R.id.title);
                TextView tvAddress = v.findViewById(R.id.details);

                tvTitle.setText(marker.getTitle());
                tvAddress.setText(marker.getSnippet());


                return v;
            }

            @Nullable
            @Override
            public View getInfoContents(@NonNull Marker marker) {
                return null;
            }
        });

        // Dismissed once the first marker is drawn; markers from the same response call dismiss
        // again.
        progress.dismiss();

        // Rebound on each drawMarker call, so the button opens the last drawn position; the
        // coordinates travel as strings.
        streetView.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), StreetViewActivity.class);
            intent.putExtra("latitude", String.valueOf(latitude));
            intent.putExtra("longitude", String.valueOf(longitude));
            startActivity(intent);
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Both finish and the following onBackPressed close this screen.
            finish();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

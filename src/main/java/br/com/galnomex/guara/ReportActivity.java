/*
 * Shows a report for one device over a time range: a summary of distance, speeds and engine hours,
 * plus a list of trips. onCreate reads the device id and range from the intent, shows a progress
 * dialog and starts two independent asynchronous requests through MainApplication's web service.
 * The summary answer dismisses the progress dialog and fills the text views and the device name,
 * while the trip answer fills the list. Tapping the map button or a trip opens an animated or
 * static map activity, chosen by the switch, with the device id, range and name as extras.
 */
package br.com.galnomex.guara;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.galnomex.guara.APIService.WebService;
import br.com.galnomex.guara.APIService.WebServiceCallback;
import br.com.galnomex.guara.Adapter.ReportAdapter;
import br.com.galnomex.guara.Model.Report.Summary;
import br.com.galnomex.guara.Model.Report.Trip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class ReportActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{

    Context context = this;
    Switch swMapaAnimado;
    /**
     * Trips copied from the server answer; a list position matches the adapter position.
     */
    ArrayList<Trip> myList = new ArrayList<>();
    private ListView reportList;
    /**
     * Static, so the id of the last opened report is shared across instances of this activity.
     */
    private static long deviceId;
    /**
     * Range of the last tapped trip, formatted in TripListClick and sent to the map.
     */
    public static String startFrom = "";
    public static String endTo = "";
    public String end;
    public String start;
    private String name;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_view);

        reportList = findViewById(R.id.txtReportView);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        swMapaAnimado = findViewById(R.id.switchAnimacao);
        swMapaAnimado.setSelected(false);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Button ver_mapa = findViewById(R.id.full_view);
        // Long.parseLong throws NumberFormatException when the deviceId extra is missing or not
        // numeric, so callers must pass it as a decimal string.
        deviceId = Long.parseLong(getIntent().getStringExtra("deviceId"));
        start = getIntent().getStringExtra("start");
        end = getIntent().getStringExtra("end");

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();

        // Both requests run at the same time, and their callbacks may arrive in either order.
        fetchSummary();
        fetchTrip();

        ver_mapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(swMapaAnimado.isChecked()) {

                    Intent intent = new Intent(ReportActivity.this, DrawTrip.class);
                    intent.putExtra("device_Id", String.valueOf(deviceId));
                    intent.putExtra("startTimeMap", start);
                    intent.putExtra("endTimeMap", end);
                    // name is set only by displaySummary, so a tap before the summary arrives
                    // sends null to the map.
                    intent.putExtra("name", name);
                    startActivity(intent);
                }
                else {

                    Intent intent = new Intent(ReportActivity.this, DrawTripSemAnimacao.class);
                    intent.putExtra("device_Id", String.valueOf(deviceId));
                    intent.putExtra("startTimeMap", start);
                    intent.putExtra("endTimeMap", end);
                    intent.putExtra("name", name);
                    startActivity(intent);

                }
            }
        });

    }

    /**
     * Waits for the service from MainApplication, then requests the trips for the device and range
     * and builds the list adapter from them.
     */
    private void fetchTrip() {

        ((MainApplication) this.getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getTrip(deviceId, start, end).enqueue(new WebServiceCallback<List<Trip>>(getApplicationContext()) {

                    @Override
                    public void onSuccess(Response<List<Trip>> response) {

                        List<Trip> tripsList = response.body();

                        // Each trip is copied field by field into a new Trip and appended, so
                        // calling this again adds the same trips a second time.
                        for (int i = 0; i < tripsList.size(); i++) {

                            Trip trip = new Trip();
                            long distance = tripsList.get(i).getDistance();
                            long avgSpeed = tripsList.get(i).getAverageSpeed();
                            long maxSpeed = tripsList.get(i).getMaxSpeed();
                            long duration = tripsList.get(i).getDuration();

                            trip.setStartAddress(tripsList.get(i).getStartAddress());
                            trip.setEndAddress(tripsList.get(i).getEndAddress());
                            trip.setStartTime(tripsList.get(i).getStartTime());
                            trip.setEndTime(tripsList.get(i).getEndTime());
                            trip.setDistance(distance);
                            trip.setAverageSpeed(avgSpeed);
                            trip.setMaxSpeed(maxSpeed);
                            trip.setDuration(duration);

                            myList.add(trip);
                        }

                        ReportAdapter reportAdapter = new ReportAdapter(context, myList);

                        reportList.setAdapter(reportAdapter);
                        reportList.setOnItemClickListener(new TripListClick());
                    }
                });
            }

            @Override
            public boolean onFailure() {
                // Unlike fetchSummary, a failure here leaves the progress dialog untouched.
                return false;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Position is zero-based, so the first row shows as Item 1.
        Toast toast = Toast.makeText(getApplicationContext(), "Item " + (position + 1) + ": " + myList.get(position),
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    public void fetchSummary() {

        ((MainApplication) this.getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getSummary(deviceId, start, end).enqueue(new WebServiceCallback<List<Summary>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Summary>> response) {
                        // Dismissed here too, for an answer without any summary.
                        progress.dismiss();
                        if (response.body() != null) {
                            // Each non-null summary is displayed in turn, so when there are
                            // several entries the last one stays on screen.
                            for (Summary summary : response.body()) {
                                if (summary != null) {
                                    displaySummary(summary);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                progress.dismiss();
                return false;
            }
        });
    }

    /**
     * Converts raw values to display text and writes them to the summary views; also records the
     * device name used when opening maps.
     */
    private void displaySummary(Summary summary) {

        progress.dismiss();

        long distance = summary.getDistance();
        long avgSpeed = summary.getAverageSpeed();
        long maxSpeed = summary.getMaxSpeed();
        long engineHours = summary.getEngineHours();

        // speeds arrive in knots
        double knots2kph = 1.852;
        // Example: a maxSpeed of 10 gives 18.52, which is rounded to two decimals by scaling by
        // 100, rounding and scaling back, and shown as "18.52 Km/hr".
        double kphDouble = (knots2kph*(maxSpeed));
        float kphFloat = (float) kphDouble;
        float maxSpeedKph = Math.round (kphFloat * 100.0F) / 100.0F;
        String maxSpeedConverted = maxSpeedKph+" Km/hr";

        double kphAvgDouble = (knots2kph*(avgSpeed));
        float kphAvgFloat = (float) kphAvgDouble;
        float avgSpeedKph = Math.round (kphAvgFloat * 100.0F) / 100.0F;
        String avgSpeedConverted = avgSpeedKph+" Km/hr";

        // Integer division truncates: a distance of 12345 becomes "12 Km".
        String distanceConverted = distance/1000+" Km";
        // engineHours is in milliseconds: 5400000 gives 1 hour with a remainder of 1800000, which
        // is 30 minutes, shown as "1hr 30Min".
        long engineHr = engineHours/3600000;
        long engineMin = (engineHours%3600000)/60000;
        String engineHoursConverted = engineHr+"hr"+" "+engineMin+"Min";
        name = summary.getDeviceName();

        ((TextView) findViewById(R.id.deviceName)).setText(summary.getDeviceName());
        ((TextView) findViewById(R.id.txtAvgSpeed)).setText(avgSpeedConverted);
        ((TextView) findViewById(R.id.txtMaxSpeed)).setText(maxSpeedConverted);
        ((TextView) findViewById(R.id.txtDistance)).setText(distanceConverted);
        ((TextView) findViewById(R.id.txtEngineHr)).setText(engineHoursConverted);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The up arrow both finishes the activity and runs the normal back handling.
                this.finish();
                onBackPressed();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    private class TripListClick implements ListView.OnItemClickListener {


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Trip trip;
            // The adapter item at the tapped position is expected to be a Trip.
            trip = (Trip) reportList.getAdapter().getItem(position);

            // Start and end times are formatted in UTC as yyyy-MM-dd'T'HH:mm:ss'Z', so the map
            // gets only this trip's range instead of the whole report range.
            SimpleDateFormat tripFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            tripFmt.setTimeZone(TimeZone.getTimeZone("UTC"));

            startFrom = tripFmt.format(trip.getStartTime());
            endTo = tripFmt.format(trip.getEndTime());

            if(swMapaAnimado.isChecked()) {

                Intent intent = new Intent(ReportActivity.this, DrawTrip.class);
                intent.putExtra("device_Id", String.valueOf(deviceId));
                intent.putExtra("startTimeMap", startFrom);
                intent.putExtra("endTimeMap", endTo);
                intent.putExtra("name", name);
                startActivity(intent);

            }
            else {

                Intent intent = new Intent(ReportActivity.this, DrawTripSemAnimacao.class);
                intent.putExtra("device_Id", String.valueOf(deviceId));
                intent.putExtra("startTimeMap", startFrom);
                intent.putExtra("endTimeMap", endTo);
                intent.putExtra("name", name);
                startActivity(intent);

            }
        }
    }
}

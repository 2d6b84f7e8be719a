/*
 * Lists the stops of one vehicle in a period and shows their total duration and the vehicle name.
 * onCreate reads deviceId, start and end from the intent, starts the fetch and then shows a
 * progress dialog. The success callback sums the durations, fills the list through
 * StopReportAdapter, sets the row click handler and dismisses the dialog. Tapping a row formats
 * that stop's start and end as UTC strings and opens StopPosition with the device id, name, times
 * and position id, all as string extras.
 */
package br.com.galnomex.guara;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.galnomex.guara.APIService.WebService;
import br.com.galnomex.guara.APIService.WebServiceCallback;
import br.com.galnomex.guara.Adapter.StopReportAdapter;
import br.com.galnomex.guara.Model.Report.Stops;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class StopReport extends AppCompatActivity {
    /**
     * Static, so it is shared by all instances and outlives the screen; each onCreate overwrites
     * it.
     */
    private static long deviceId;
    public String end;
    private ProgressDialog progress;
    private String name;
    /**
     * Also static; the row click handler sets them to the tapped stop's UTC times.
     */
    public static String startFrom = "", endTo = "";
    private ListView reportList;
    public String start;
    /**
     * Keeps the activity reference, because inside the anonymous callbacks this means the
     * callback, not the activity.
     */
    Context context = this;
    /**
     * Rows for the adapter; each successful response is appended to whatever the list already
     * holds.
     */
    ArrayList<Stops> myList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_report);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.stop_report));

        reportList = findViewById(R.id.stopReportView);
        Button fullView = findViewById(R.id.full_view);

        deviceId = Long.parseLong(getIntent().getStringExtra("deviceId"));
        start = getIntent().getStringExtra("start");
        end = getIntent().getStringExtra("end");

        // progress is created just after the fetch starts; Retrofit delivers responses on the main
        // thread, so onSuccess, which dismisses it, runs only after onCreate returns.
        fetchStops();

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();

    }
    private void fetchStops(){

        Log.e("Fetch Stop", "Fetch Stop");

        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {

                // Start and end are passed on exactly as received in the intent.
                Call<List<Stops>> call = service.getStops(deviceId, start, end);
                call.enqueue(new WebServiceCallback<List<Stops>>(getApplicationContext()) {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onSuccess(Response<List<Stops>> response) {
                        // With a null body nothing is filled in and the progress dialog stays up.
                        if (response.body() != null){

                            String lastDeviceName = null;
                            long totalDuration = 0;
                            // The durations of the stops add up to the total shown; the last non-null
                            // stop provides the device name
                            for (Stops reportGroup : response.body()){
                                if(reportGroup != null){
                                    totalDuration += reportGroup.getDuration();
                                    lastDeviceName = reportGroup.getDeviceName();

                                }
                            }
                            TextView stopDuration = findViewById(R.id.txtStopDuration);
                            TextView deviceName = findViewById(R.id.deviceName);


                            // If the list is empty or every entry is null, the name is null and
                            // the TextView shows blank.
                            deviceName.setText(lastDeviceName);


                            // totalDuration is in milliseconds. For example 5400000 ms gives "1hr
                            // 30Min". Minutes are the remainder after whole hours.
                            String hr = (totalDuration / 3600000) + "hr";
                            String min = ((totalDuration % 3600000)/60000) + "Min";

                            stopDuration.setText( hr + " " + min);

                            // The whole body, null entries included, goes to the adapter, while
                            // the totals loop above skips nulls.
                            myList.addAll(response.body());
                            Log.e("Size",""+ myList.size());
                            reportList.setAdapter(new StopReportAdapter(context,myList));
                            // Rows can be clicked only once data has arrived, because the listener
                            // is set here.
                            reportList.setOnItemClickListener(new StopReportClick());

                            progress.dismiss();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class StopReportClick implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The stop is read from the adapter at the clicked position.
            Stops stopReport = (Stops) reportList.getAdapter().getItem(position);

            long posId;

            // Formats in UTC with a literal Z and English digits; e.g. a stop starting at 14:05:00
            // UTC becomes "...T14:05:00Z".
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // These strings are stored in the static fields and also sent as extras.
            startFrom = inputFormat.format(stopReport.getStartTime());
            endTo = inputFormat.format(stopReport.getEndTime());
            posId = stopReport.getPositionId();

            Intent intent = new Intent(StopReport.this, StopPosition.class);
            intent.putExtra("name", stopReport.getDeviceName());
            // The ids are sent as strings because StopPosition parses them; its key is
            // "device_Id", unlike the "deviceId" key this screen reads.
            intent.putExtra("device_Id", String.valueOf(deviceId));
            intent.putExtra("startTimeMap", startFrom);
            intent.putExtra("endTimeMap", endTo);
            intent.putExtra("posId", String.valueOf(posId));
            startActivity(intent);
        }
    }
}

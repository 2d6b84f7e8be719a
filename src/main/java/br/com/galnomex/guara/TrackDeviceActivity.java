/*
 * Shows one device's live position on a map, with a panel of its status, speed, address, photo,
 * ignition and block state, plus buttons that act on that device. The device id comes from the
 * "deviceId" intent extra. onMapReady stores the map and calls fetchInfo, and a Timer started in
 * onResume repeats that call every 10 s until onPause. fetchInfo loads the device list and keeps
 * the matching device, fetchPos then loads that device's positions, and drawMarker draws the
 * marker, moves the camera and fills the panel. The button listeners read the devices, positions
 * and markers arrays that these fetches fill, so most of them return early until data has arrived.
 */
package br.com.galnomex.guara;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;

import br.com.galnomex.guara.APIService.WebService;
import br.com.galnomex.guara.APIService.WebServiceCallback;
import br.com.galnomex.guara.Dialog.ReportConfigure;
import br.com.galnomex.guara.Dialog.SendDeviceCommand;
import br.com.galnomex.guara.Fragment.MapFragment;
import br.com.galnomex.guara.Model.ConfigModel;
import br.com.galnomex.guara.Model.Device;
import br.com.galnomex.guara.Model.Position;
import br.com.galnomex.guara.Repository.ConfigRepository;
import br.com.galnomex.guara.Util.GerarIcone;
import br.com.galnomex.guara.Util.Tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implementing OnMapReadyCallback lets getMapAsync in onCreate hand the finished map back to
 * onMapReady.
 */
public class TrackDeviceActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Overwritten on every dialog click, since a transaction can be committed only once.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * Keyed by device id, but only the entry whose id equals device_id is ever stored here (by
     * fetchInfo).
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();
    /**
     * Keyed by each position's own device id, so a newer position for the same device replaces the
     * older one.
     */
    private LongSparseArray<Position> positions = new LongSparseArray<>();
    /**
     * One marker per device id, created on the first drawMarker pass and moved on later passes
     * instead of being re-added.
     */
    private LongSparseArray<Marker> markers = new LongSparseArray<>();
    /**
     * Stays null until onMapReady. updateTraffic, updateMapType and drawMarker check it before
     * touching the map.
     */
    private GoogleMap map;
    /**
     * Elapsed-time text rebuilt by drawMarker on each pass and appended to the status line.
     */
    private String diff;
    /**
     * Shown at the end of onCreate and dismissed by the fetch callbacks and drawMarker. Repeated
     * dismiss calls are harmless because the refresh cycle issues several of them.
     */
    private ProgressDialog progress;
    private ToggleButton traffic;
    private ToggleButton mapLayer;
    private ToggleButton direction;
    private ToggleButton routes;
    private ToggleButton streetView;
    private ToggleButton share;
    private ToggleButton stopResumeButton;
    /**
     * Zero until the last line of onCreate parses the extra. The listeners read it at click time,
     * not when they are created.
     */
    private long device_id;
    private GerarIcone gerarIcone;
    private ObjectMapper objectMapper = new ObjectMapper();
    private Tools tools = new Tools();
    private ConfigModel configuracoes;
    private ReportConfigure reportConfigure;
    /**
     * A new Timer is made in each onResume, because a cancelled java.util.Timer rejects any
     * further scheduling.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_device);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Up/Home taps reach onOptionsItemSelected, which closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ConfigRepository repository = new ConfigRepository(getApplicationContext());
        configuracoes = repository.GetConfig("configuracoes");

        gerarIcone = new GerarIcone();

        traffic = findViewById(R.id.layer_traffic);
        mapLayer = findViewById(R.id.map_layer);
        stopResumeButton = findViewById(R.id.device_info);
        streetView = findViewById(R.id.street_view);
        direction = findViewById(R.id.direction);
        routes = findViewById(R.id.device_routes);
        share = findViewById(R.id.share);

        // If the fragment isn't found, onMapReady never runs. Timer fetches still fill the arrays,
        // but drawMarker draws nothing while map is null.
        SupportMapFragment mapView = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView1);
        if (mapView != null) {
            mapView.getMapAsync(this);
        }

        // ImageSpan is used only to load a drawable for a button background. The starting icons
        // match the unchecked states that updateTraffic and updateMapType set.
        ImageSpan traffic_dra = new ImageSpan(Objects.requireNonNull(getApplicationContext()), R.drawable.traffic_lightd);
        traffic.setBackgroundDrawable(traffic_dra.getDrawable());

        ImageSpan map_view = new ImageSpan(getApplicationContext(), R.drawable.satellite_on);
        mapLayer.setBackgroundDrawable(map_view.getDrawable());

        // This info icon is a placeholder. drawMarker replaces it with the blocked or unblocked
        // icon once a position is known.
        ImageSpan stop_resume = new ImageSpan(getApplicationContext(), R.drawable.ic_info);
        stopResumeButton.setBackgroundDrawable(stop_resume.getDrawable());

        ImageSpan ic_share = new ImageSpan(getApplicationContext(), R.drawable.ic_menu_share);
        share.setBackgroundDrawable(ic_share.getDrawable());

        ImageSpan ic_direction = new ImageSpan(getApplicationContext(), R.drawable.ic_direction);
        direction.setBackgroundDrawable(ic_direction.getDrawable());

        ImageSpan ic_street = new ImageSpan(getApplicationContext(), R.drawable.ic_street);
        streetView.setBackgroundDrawable(ic_street.getDrawable());

        ImageSpan ic_report = new ImageSpan(getApplicationContext(), R.drawable.ic_report);
        routes.setBackgroundDrawable(ic_report.getDrawable());

        streetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs a fetched position; the button does nothing before one arrives.
                if (positions.get(device_id) == null) {
                    return;
                }
                Intent it = new Intent();
                it.setClass(getApplicationContext(), StreetViewActivity.class);
                // Coordinates travel as strings under the "latitude" and "longitude" extras.
                it.putExtra("latitude", String.valueOf(Objects.requireNonNull(positions.get(device_id)).getLatitude()));
                it.putExtra("longitude", String.valueOf(Objects.requireNonNull(positions.get(device_id)).getLongitude()));
                startActivity(it);
            }
        });

        stopResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The command dialog gets the id as a string under "deviceID". It is shown through
                // the android.app fragment manager, which is why the transaction type comes from
                // android.app.
                Bundle postControlDevice = new Bundle();
                postControlDevice.putString("deviceID", String.valueOf(device_id));
                fragmentTransaction = getFragmentManager().beginTransaction();

                SendDeviceCommand sendDeviceCommand = new SendDeviceCommand();
                sendDeviceCommand.setArguments(postControlDevice);
                sendDeviceCommand.show(fragmentTransaction, "sendDeviceCommand_tag");
            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs both the marker and the device record. Both are absent until the first
                // drawMarker pass, and the button does nothing until then.
                if (markers.get(device_id) == null) {
                    return;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Coordinates come from the drawn marker rather than the positions array, so the
                // shared text matches what the map shows.
                sendIntent.putExtra(Intent.EXTRA_TEXT, tools.CompartilharRota(
                        markers.get(device_id).getPosition().latitude,
                        markers.get(device_id).getPosition().longitude,
                        devices.get(device_id).getName(),
                        devices.get(device_id).getContact()));
                sendIntent.setType("text/plain");

                // A null title leaves the chooser with the platform's default heading.
                Intent shareIntent = Intent.createChooser(sendIntent, null);
                startActivity(shareIntent);
            }
        });

        direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing to route to before the first marker is drawn.
                if (markers.get(device_id) == null) {
                    return;
                }
                Uri.Builder builder = new Uri.Builder();
                // The empty path segment adds a trailing slash after "dir". The destination is
                // "lat,lng" taken from the marker, for example "-23.5,-46.6", with api=1 set.
                builder.scheme("https").authority("www.google.com").appendPath("maps").appendPath("dir").appendPath("")
                        .appendQueryParameter("api", "1").appendQueryParameter("destination",
                        Objects.requireNonNull(markers.get(device_id)).getPosition().latitude + "," +
                                Objects.requireNonNull(markers.get(device_id)).getPosition().longitude);
                startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
            }
        });

        traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateTraffic();
            }
        });

        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateMapType();
            }
        });

        routes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The report dialog needs the device name, which exists only after fetchInfo has
                // stored the device.
                if (devices.get(device_id) == null) {
                    return;
                }
                Bundle reportBundle = new Bundle();
                reportBundle.putString("deviceID", String.valueOf(device_id));
                reportBundle.putString("name", Objects.requireNonNull(devices.get(device_id)).getName());
                fragmentTransaction = getFragmentManager().beginTransaction();

                reportConfigure = new ReportConfigure();
                reportConfigure.setArguments(reportBundle);
                // The dialog is also kept in reportConfigure, so the field points to the most
                // recent one.
                reportConfigure.show(fragmentTransaction, "Report_Configure");
            }
        });

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading)); // Setting Message
        // Cancelable, so the user can close it with Back if no fetch callback ever dismisses it.
        progress.setCancelable(true);
        progress.show(); // Display Progress Dialog

        // Long.parseLong throws NumberFormatException when the extra is missing or not numeric.
        // Fetches start later, from onMapReady and onResume, so they read the parsed id.
        device_id = Long.parseLong(getIntent().getStringExtra("deviceId"));
    }

    //updating traffic
    private void updateTraffic() {
        // Until onMapReady supplies the map, the toggle only keeps its state; onMapReady applies it.
        if (map == null) return;
        // setTrafficEnabled gets isChecked(), which is true in this branch. The toast appears only
        // when traffic is switched on.
        if (traffic.isChecked()) {
            map.setTrafficEnabled(traffic.isChecked());
            Toast.makeText(this, "Traffic Enabled", Toast.LENGTH_SHORT).show();
            ImageSpan traffic_dra = new ImageSpan(this, R.drawable.traffic_light);
            traffic.setBackgroundDrawable(traffic_dra.getDrawable());
        } else {
            map.setTrafficEnabled(false);
            ImageSpan traffic_dra = new ImageSpan(this, R.drawable.traffic_lightd);
            traffic.setBackgroundDrawable(traffic_dra.getDrawable());
        }
    }

    private void updateMapType() {
        if (map == null) return;
        // Checked means hybrid imagery and unchecked means the normal map. The button icon is
        // swapped to match each state.
        if (mapLayer.isChecked()) {
            ImageSpan map_view = new ImageSpan(getApplicationContext(), R.drawable.satellite_off);
            mapLayer.setBackgroundDrawable(map_view.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan map_view = new ImageSpan(getApplicationContext(), R.drawable.satellite_on);
            mapLayer.setBackgroundDrawable(map_view.getDrawable());
        }
    }

    /**
     * Called from onMapReady and from the Timer's thread. getServiceAsync hands over the service,
     * and the request itself runs through Retrofit's enqueue.
     */
    public void fetchInfo() {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                Call<List<Device>> call = webService.getDevices();
                call.enqueue(new WebServiceCallback<List<Device>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        // A null body leaves all state unchanged, and the progress dialog stays
                        // up.
                        if(response.body() != null) {
                            for (Device value : response.body()) {
                                if (value != null) {
                                    // Every device is downloaded, but only the one matching
                                    // device_id is kept. If none matches, fetchPos is never called
                                    // and nothing on screen refreshes.
                                    if (value.getId() == device_id) {
                                        devices.put(value.getId(), value);
                                        // Each refresh therefore makes two requests in sequence:
                                        // the device record first, then the position named by its
                                        // positionId.
                                        fetchPos(value.getPositionId(), device_id);
                                        progress.dismiss();
                                    }
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                // Dismissing here keeps a failed service setup from leaving the loading dialog on
                // screen.
                progress.dismiss();
                return false;
            }
        });
    }

    /**
     * Requests positions for device id and position posId. The call is made only from fetchInfo,
     * with the tracked device's values.
     */
    public void fetchPos(final long posId, final long id) {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                Call<List<Position>> call = webService.getPositions(id, posId);
                call.enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {

                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        if(response.body() != null) {
                            for (Position value : response.body()) {
                                if (value != null) {
                                    // Each entry is stored before drawMarker runs, because
                                    // drawMarker reads positions.get(device_id) and would throw on
                                    // an empty slot.
                                    positions.put(value.getDeviceId(), value);
                                    // drawMarker gets the whole list once per non-null entry. A
                                    // two-entry list gives two passes, each walking both entries.
                                    drawMarker(response.body());
                                    progress.dismiss();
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
     * Recenters on the stored position for id and keeps the current zoom.
     */
    private void moveCamera(long id) {
        if (!positions.isEmpty()) {
            Position position = positions.get(id);
            // Reusing the current zoom keeps the user's zoom level through every 10 s refresh. The
            // level is still capped at 18 by onMapReady.
            float zoomValue = map.getCameraPosition().zoom;
            CameraPosition cameraPosition = null;
            if(position != null) cameraPosition = new CameraPosition.Builder().target(new LatLng(position.getLatitude(), position.getLongitude())).zoom(zoomValue).build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            progress.dismiss();
       } else {
            // With no positions at all, the camera stays put and a "No Data" toast appears
            // instead.
            Toast.makeText(this, "No Data", Toast.LENGTH_SHORT).show();
            progress.dismiss();
        }
    }

    /**
     * This method draws the marker on the map.
     */
    private void drawMarker(List<Position> positionList) {
        Marker marker;
        // Positions that arrive before the map is ready are drawn by the fetch that onMapReady
        // starts.
        if (positionList != null && map != null) {
            for (Position position : positionList) {
                // The camera follows only when the tracked device's stored latitude is not 0, so a
                // zero fix leaves the view where it is. This runs once per list entry, before that
                // entry's marker update.
                if (Objects.requireNonNull(positions.get(device_id)).getLatitude() != 0)
                    moveCamera(device_id);

                long id = position.getDeviceId();
                // devices holds only the tracked device, so entries for any other id are skipped.
                if (devices.containsKey(id)) {
                    LatLng deviceLatLng = new LatLng(position.getLatitude(), position.getLongitude());
                    marker = markers.get(id);
                    // Speed is scaled by 1.852. The result is compared against 3 and shown with a
                    // km/h label.
                    double speed = position.getSpeed() * 1.852;
                    Date date = new Date();
                    Date fixTime = position.getFixTime();
                    // Milliseconds since the fix. For 93,784,000 ms, lines below give days 1,
                    // hours 2, min 3 and sec 4.
                    long diffInMillisecond = date.getTime() - fixTime.getTime();
                    int days = (int) (diffInMillisecond / (1000 * 60 * 60 * 24));
                    // Subtracts whole days first. In that example, 7,384,000 / 3,600,000 = 2
                    // hours.
                    int hours = (int) ((diffInMillisecond - (1000L * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
                    // The remainder left after days and hours is under one hour, so the int cast
                    // cannot overflow. Example: 184,000 / 60,000 = 3.
                    int min = (int) (diffInMillisecond - (1000L * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);
                    // Seconds come straight from total seconds mod 60. Example: 93,784 % 60 = 4.
                    int sec = (int) (diffInMillisecond / (1000)) % 60;

                    String days_str = Long.toString(days);
                    String hours_str = Long.toString(hours);
                    String min_str = Long.toString(min);
                    String sec_str = Long.toString(sec);

                    // Days are dropped when zero, and hours are dropped only when days and hours
                    // are both zero. So 184,000 ms gives "3min 4sec " and 93,784,000 ms gives
                    // "1days 2hr 3min 4sec ".
                    if (days == 0 && hours != 0) {
                        diff = hours_str + "hr " + min_str + "min " + sec_str + "sec ";
                    } else if (days == 0) {
                        diff = min_str + "min " + sec_str + "sec ";
                    } else {
                        diff = days_str + "days " + hours_str + "hr " + min_str + "min " + sec_str + "sec ";
                    }

                    // The drawable name is "marker_<category>_<suffix>". The suffix comes from the
                    // first matching case: online and under 3 km/h is static, online and fix 1 min
                    // old or older is static, online and newer than 1 min is online, unknown is
                    // static, and everything else is offline. getIdentifier returns 0 when no
                    // drawable of that name exists.
                    int iconResId = (Objects.equals(Objects.requireNonNull(devices.get(id)).getStatus(), "online") && speed < 3) ? getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(id)).getCategory() + "_static", "drawable", getPackageName()) :
                            Objects.equals(Objects.requireNonNull(devices.get(id)).getStatus(), "online") && diffInMillisecond >= 60000 ? getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(id)).getCategory() + "_static", "drawable", getPackageName()) :
                                    Objects.equals(Objects.requireNonNull(devices.get(id)).getStatus(), "online") && min < 1 ? getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(id)).getCategory() + "_online", "drawable", getPackageName()) :
                                            Objects.equals(Objects.requireNonNull(devices.get(id)).getStatus(), "unknown") ? getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(id)).getCategory() + "_static", "drawable", getPackageName()) :
                                                    getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(id)).getCategory() + "_offline", "drawable", getPackageName());


                    // The drawable is assumed to be a BitmapDrawable. It is scaled to 90×90 px
                    // without filtering, whatever its source size.
                    BitmapDrawable iconDrawable = (BitmapDrawable) getDrawable(iconResId);
                    Bitmap icone_find = iconDrawable != null ? iconDrawable.getBitmap() : null;
                    Bitmap myIcon = icone_find != null ? Bitmap.createScaledBitmap(icone_find,90,90,false) : null;

                    //Marker bearing
                    float bearing = (float) position.getCourse();
                    // The first pass adds the marker and caches it. Later passes animate it to the
                    // new spot through MapFragment.animateMarker and refresh its icon and title,
                    // since status or category may have changed.
                    if (marker == null) {
                        marker = map.addMarker(new MarkerOptions()
                                .position(deviceLatLng)
                                .flat(true)
                                .title(devices.get(id).getName())
                                .icon(BitmapDescriptorFactory.fromBitmap(myIcon))
                                .rotation(bearing));
                        markers.put(id, marker);
                    } else {
                        MapFragment.animateMarker(deviceLatLng, marker, bearing);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(myIcon));
                        marker.setFlat(true);
                        marker.setTitle(devices.get(id).getName());
                    }
                    // The tag holds the device id on both paths, new marker or reused.
                    marker.setTag(Objects.requireNonNull(devices.get(id)).getId());
                    // Stores the position just drawn. With several entries, the last one processed
                    // decides what the panel and buttons read.
                    positions.put(id, position);

                    // Reads the stored position for device_id, not the loop's position. The "%.0f"
                    // format rounds to a whole number using the default locale.
                    double speed_device = Objects.requireNonNull(positions.get(device_id)).getSpeed() * 1.852;
                    String statusSpeed = String.format("%.0f", speed_device);
                    // Checks follow the same order as the icon choice, so the text and icon agree.
                    // The moving text shows the unrounded speed, unlike speedTxt.
                    String status = (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && speed < 3) ? getString(R.string.static_txt) + " " + diff :
                            Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && diffInMillisecond >= 60000 ? getString(R.string.static_txt) + " " + diff :
                                    Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && min < 1 ? getString(R.string.moving) + " " + speed_device + " km/h" :
                                            Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "unknown") ? getString(R.string.unknown) + " " + diff :
                                                    getString(R.string.offline) + " " + diff;

                    // The address text shows the loading string until the server supplies an
                    // address.
                    String rua = (positions.get(id).getAddress() == null) ? getBaseContext().getResources().getString(R.string.app_loading) : positions.get(id).getAddress();

                    ((TextView) findViewById(R.id.device_name)).setText(Objects.requireNonNull(devices.get(device_id)).getName());
                    final ImageView photoDevice = findViewById(R.id.device_photo);
                    ((TextView) findViewById(R.id.status)).setText(status);
                    ((TextView) findViewById(R.id.speedTxt)).setText(statusSpeed);
                    ((TextView) findViewById(R.id.address)).setText(rua);
                    ((TextView) findViewById(R.id.last_update)).setText(getString(R.string.last_update) + " : " + tools.FormataData(devices.get(device_id).getLastUpdate()));
                    ImageView ignition = findViewById(R.id.ignition);
                    // Clearing first means a failed or slow photo load never leaves the previous
                    // image showing.
                    photoDevice.setImageDrawable(null);
                    String dadosPhoto = devices.get(device_id).getPhoto();

                    // A null or empty photo value falls back to the launcher icon.
                    if(dadosPhoto != null) {
                        if(!dadosPhoto.isEmpty()) {
                            // Long values hold the encoded image itself, short ones a file name on the platform
                            if(dadosPhoto.length() > 256) {
                                photoDevice.setImageBitmap(gerarIcone.decodeString2Bitmap(getResources(),dadosPhoto));
                            } else {
                                // Posted to the main looper so Picasso starts from the UI thread.
                                // The URL is url_plataforma + "/photos/devices/" + the stored
                                // name.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Picasso.with(getApplicationContext())
                                                    .load(getString(R.string.url_plataforma) + "/photos/devices/" + dadosPhoto)
                                                    .into(photoDevice);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                        } else {
                            photoDevice.setImageResource(R.mipmap.ic_launcher);
                        }
                    } else {
                        photoDevice.setImageResource(R.mipmap.ic_launcher);
                    }

                    // An id of 0 skips the block and ignition icons entirely.
                    if (device_id != 0) {
                        // The attribute is compared with Boolean true. If it is absent or anything
                        // else, the unblocked icon is shown.
                        if (positions.get(device_id).getAttributes().containsKey("blocked")) {
                            if (positions.get(device_id).getAttributes().get("blocked").equals(true)) {
                                ImageSpan icblocked = new ImageSpan(getApplicationContext(), R.drawable.ic_bloqueado);
                                stopResumeButton.setBackgroundDrawable(icblocked.getDrawable());
                            } else {
                                ImageSpan icnotblocked = new ImageSpan(getApplicationContext(), R.drawable.ic_desbloqueado);
                                stopResumeButton.setBackgroundDrawable(icnotblocked.getDrawable());
                            }
                        } else {
                            ImageSpan icnotblocked = new ImageSpan(getApplicationContext(), R.drawable.ic_desbloqueado);
                            stopResumeButton.setBackgroundDrawable(icnotblocked.getDrawable());
                        }

                        // Without an "ignition" attribute the icon is left as it was, so the last
                        // known state stays on screen.
                        if (positions.get(device_id).getAttributes().containsKey("ignition")) {
                            if (positions.get(device_id).getAttributes().get("ignition").equals(true)) {
                                ignition.setImageResource(R.drawable.ic_ignition_on);
                            } else {
                                ignition.setImageResource(R.drawable.ic_ignition_off);
                            }
                        }
                    }
                    progress.dismiss();
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        // Runs only after map is set, because updateTraffic does nothing without the map. Applies
        // whatever state the traffic toggle already has.
        updateTraffic();

        // The cap also limits moveCamera, which reuses whatever zoom is current.
        this.map.setMaxZoomPreference(18);

        UiSettings uiSettings = this.map.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setCompassEnabled(false);
        // First load. onResume's timer may have fetched already, in which case drawMarker skipped
        // drawing because map was still null.
        fetchInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // finish() ends the screen, and onBackPressed then runs the normal back handling as
            // well.
            finish();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fresh Timer, because the previous one was cancelled in onPause.
        timer = new Timer();

        // Delay 0 plus the direct call in onMapReady means two fetches at start. After that it runs
        // every 10 s on the Timer's own background thread, while the screen is in front.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread. Only request setup happens here, and the results
                // come back through the Retrofit callbacks.
                fetchInfo();
            }
        }, 0, 10000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause has usually cancelled the timer already. Calling cancel again on a cancelled
        // Timer has no effect.
        timer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is not in front. onResume starts a new timer when the
        // screen returns.
        timer.cancel();
    }
}

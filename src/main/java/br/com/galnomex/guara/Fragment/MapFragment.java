/*
 * Shows tracked devices on a map: once the map is ready it loads the signed-in user's device list,
 * opens a web socket, and turns each incoming update message into stored devices, positions and
 * rotated, animated markers. Three sparse arrays keyed by device id (devices, positions, markers)
 * are the shared state, and device_id with track records which device is selected and whether the
 * camera follows it. The order is fixed: onCreateView asks for the map, onMapReady restores the
 * saved map type and traffic layer and then calls createWebSocket, and socket messages are handed
 * to handleMessage through the handler. A bottom sheet and a row of toggle buttons act on the
 * selected device, the options menu opens other screens, and a local broadcast receiver merges a
 * notification token into the user's attributes and sends the user back to the server.
 */
package br.com.galnomex.guara.Fragment;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.galnomex.guara.APIService.WebService;
import br.com.galnomex.guara.APIService.WebServiceCallback;
import br.com.galnomex.guara.AboutActivity;
import br.com.galnomex.guara.ConfiguracoesActivity;
import br.com.galnomex.guara.DevicesActivity;
import br.com.galnomex.guara.Dialog.ChangePassword;
import br.com.galnomex.guara.Dialog.ReportConfigure;
import br.com.galnomex.guara.Dialog.SendDeviceCommand;
import br.com.galnomex.guara.LoginActivity;
import br.com.galnomex.guara.MainApplication;
import br.com.galnomex.guara.Model.ConfigModel;
import br.com.galnomex.guara.Model.Device;
import br.com.galnomex.guara.Model.Position;
import br.com.galnomex.guara.Model.Update;
import br.com.galnomex.guara.Model.User;
import br.com.galnomex.guara.R;
import br.com.galnomex.guara.ReportAlertasActivity;
import br.com.galnomex.guara.Repository.ConfigRepository;
import br.com.galnomex.guara.StreetViewActivity;
import br.com.galnomex.guara.Util.GerarIcone;
import br.com.galnomex.guara.Util.PermissionUtils;
import br.com.galnomex.guara.Util.Tools;
import br.com.galnomex.guara.WebViewActivity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.ui.IconGenerator;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

public class MapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Extra key under which broadcastReceiver reads the notification token from the incoming
     * intent.
     */
    public static final String KEY_TOKEN = "keyToken";
    /**
     * Action that broadcastReceiver is registered for in onStart.
     */
    public static final String EVENT_TOKEN = "eventToken";
    /**
     * Action broadcast from onStart just before the receiver for EVENT_TOKEN is registered.
     */
    public static final String EVENT_LOGIN = "eventLogin";
    /**
     * Request code passed to PermissionUtils when fine location has not been granted in
     * onMapReady.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Reused by retryDialog each time the connection-lost dialog is rebuilt; alert holds the last
     * dialog created so it can be dismissed before a new one appears.
     */
    private AlertDialog.Builder builder;
    private AlertDialog alert;
    /**
     * Null until onMapReady runs; checkReady, updateMapType and both restore methods return early
     * while it is null.
     */
    private GoogleMap map;
    /**
     * Set only after the device list has loaded; the logout item and onDestroy cancel it when
     * present.
     */
    private WebSocket webSocket;
    /**
     * Shown in onCreateView and on every reconnect, and dismissed by the first socket message, by
     * any connection failure, by moveCamera and after each position handled.
     */
    private ProgressDialog progress;
    private UiSettings mUiSettings;
    private BottomSheetBehavior behavior;
    /**
     * True while a device chosen through a marker tap, FocusDevice or onActivityResult is
     * selected; handleMessage then recentres the camera on that device whenever a position
     * arrives.
     */
    private Boolean track = false;
    private ToggleButton refresh, streetView, mapLayer, traffic, direction, routes, share, stopResumeButton;
    private ImageView statusImage;
    private LocalBroadcastManager broadcastManager;
    private FragmentTransaction fragmentTransaction;
    private SendDeviceCommand sendDeviceCommandGPRS;
    private ChangePassword changePassword;
    private ReportConfigure reportConfigure;
    private Position position;

    /**
     * Multiplies the speed reported in a position to get km/h; 10 becomes 18.52.
     */
    private static double factor = 1.852;
    /**
     * Padding in pixels around the bounds that fit all markers.
     */
    private static int padding = 200;
    /**
     * Id of the selected device, with 0 meaning none; it indexes devices, positions and markers
     * for the bottom sheet and every toolbar button.
     */
    private long device_id;
    private String diff;
    /**
     * Built without a looper argument, so it posts to the looper of the thread that created the
     * fragment; socket messages reach handleMessage through it.
     */
    private Handler handler = new Handler();
    /**
     * Parses each socket message into an Update with its device and position lists.
     */
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Latest Device per device id, filled from the REST device list and from socket updates.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();
    /**
     * Latest Position per device id; only positions of devices already in devices are stored.
     */
    private LongSparseArray<Position> positions = new LongSparseArray<>();
    /**
     * One map marker per device id, created on the first position and moved on later ones.
     */
    private LongSparseArray<Marker> markers = new LongSparseArray<>();
    /**
     * Same markers in creation order, walked by resetMap and handleMessage to build bounds that
     * fit every device.
     */
    private List<Marker> markersList = new ArrayList<>();

    /**
     * Request code and result code checked together in onActivityResult; both happen to be 1.
     */
    public static final int REQUEST_DEVICE = 1;
    public static final int RESULT_SUCCESS = 1;
    private View bottomSheet, dialogView;
    /**
     * Reused to hold the phone's last known location when the bottom sheet computes the distance
     * to the selected device.
     */
    Location current = new Location("");
    /**
     * Loaded once in onCreate under the key "configuracoes"; ra_configuracao holds the traffic
     * choice and ra_complemento the map type, both written back through
     * configRepository.Atualizar.
     */
    private ConfigRepository configRepository;
    private ConfigModel configuracoes;
    private String address;
    private FusedLocationProviderClient fusedLocationClient;
    private GerarIcone gerarIcone;
    private Tools tools = new Tools();



    /**
     * Drawable id picked for the marker in handleMessage; while the fragment is not added the id
     * chosen for the previous position is used again.
     */
    private int customIcon;



    /**
     * Runs before the view exists, so the saved configuration loaded here is ready when onMapReady
     * calls restoreMapType and restoreTraffic.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        configRepository = new ConfigRepository(getContext());
        configuracoes = configRepository.GetConfig("configuracoes");
        gerarIcone = new GerarIcone();
    }

    /**
     * The items of this menu are handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
    }

    /**
     * Binds the toggle buttons, asks for the map asynchronously, wires every button to act on
     * device_id, and shows the loading dialog that stays up until the socket delivers data or
     * fails.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_map, container, false);
        traffic = v.findViewById(R.id.layer_traffic);
        mapLayer = v.findViewById(R.id.map_layer);
        refresh = v.findViewById(R.id.reset_map);
        statusImage = v.findViewById(R.id.status_image);
        stopResumeButton = v.findViewById(R.id.device_info);
        streetView = v.findViewById(R.id.street_view);
        direction = v.findViewById(R.id.direction);
        routes = v.findViewById(R.id.device_routes);
        share = v.findViewById(R.id.share);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        // Without the child map fragment onMapReady never runs, so no map, no device list and no
        // socket.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        dialogView = inflater.inflate(R.layout.view_settings, null);

        // Each toggle gets its starting image here; restoreTraffic and restoreMapType replace the
        // traffic and layer images once the map is ready.
        ImageSpan imageSpan = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_lightd);
        traffic.setBackgroundDrawable(imageSpan.getDrawable());
        imageSpan = new ImageSpan(getContext(), R.drawable.satellite_off);
        mapLayer.setBackgroundDrawable(imageSpan.getDrawable());
        imageSpan = new ImageSpan(getContext(), R.drawable.refresh);
        refresh.setBackgroundDrawable(imageSpan.getDrawable());
        imageSpan = new ImageSpan(getContext(), R.drawable.ic_info);
        stopResumeButton.setBackgroundDrawable(imageSpan.getDrawable());
        imageSpan = new ImageSpan(getContext(), R.drawable.ic_menu_share);
        share.setBackgroundDrawable(imageSpan.getDrawable());
        imageSpan = new ImageSpan(getContext(), R.drawable.ic_direction);
        direction.setBackgroundDrawable(imageSpan.getDrawable());
        imageSpan = new ImageSpan(getContext(), R.drawable.ic_street);
        streetView.setBackgroundDrawable(imageSpan.getDrawable());
        imageSpan = new ImageSpan(getContext(), R.drawable.ic_report);
        routes.setBackgroundDrawable(imageSpan.getDrawable());

        // Needs a selected device with a stored position: requireNonNull throws when positions has
        // nothing for device_id, such as 0 after a map tap.
        streetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(getActivity(), StreetViewActivity.class);
                it.putExtra("latitude", String.valueOf(Objects.requireNonNull(positions.get(device_id)).getLatitude()));
                it.putExtra("longitude", String.valueOf(Objects.requireNonNull(positions.get(device_id)).getLongitude()));
                startActivity(it);
            }
        });

        // Passes the selected id as the string argument "deviceID" and shows the command dialog
        // through the activity's platform fragment manager.
        stopResumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("deviceID", String.valueOf(device_id));

                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                sendDeviceCommandGPRS = new SendDeviceCommand();
                sendDeviceCommandGPRS.setArguments(bundle);
                sendDeviceCommandGPRS.show(fragmentTransaction, "sendDeviceCommand_tag");

            }
        });

        // The shared text comes from Tools.CompartilharRota with the marker's current position and
        // the device's name and contact, sent through the system chooser.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, tools.CompartilharRota(markers.get(device_id).getPosition().latitude, markers.get(device_id).getPosition().longitude, Objects.requireNonNull(devices.get(device_id)).getName(), Objects.requireNonNull(devices.get(device_id)).getContact()));
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, null);
                startActivity(shareIntent);
            }
        });

        direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a directions link whose destination parameter is the marker position
                // joined as "latitude,longitude", for example destination=-23.5,-46.6, and opens
                // it with ACTION_VIEW.
                Uri directionsUrl = new Uri.Builder()
                        .scheme("https")
                        .authority("www.google.com")
                        .appendPath("maps")
                        .appendPath("dir")
                        .appendPath("")
                        .appendQueryParameter("api", "1")
                        .appendQueryParameter("destination", Objects.requireNonNull(markers.get(device_id)).getPosition().latitude + ","
                                + Objects.requireNonNull(markers.get(device_id)).getPosition().longitude).build();
                startActivity(new Intent(Intent.ACTION_VIEW, directionsUrl));
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetMap();
            }
        });

        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMapType();
            }
        });

        // Opens the report dialog with the selected id as "deviceID" and the device name as
        // "name".
        routes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("deviceID", String.valueOf(device_id));
                bundle.putString("name", Objects.requireNonNull(devices.get(device_id)).getName());
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                reportConfigure = new ReportConfigure();
                reportConfigure.setArguments(bundle);
                reportConfigure.show(fragmentTransaction, "Report_Configure");
            }
        });


        traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTraffic();
            }
        });

        // Cancelable so the user can dismiss it if no data ever arrives.
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());
        progress.show();

        bottomSheet = v.findViewById(R.id.bottom_sheet);
        behavior = BottomSheetBehavior.from(bottomSheet);

        // Starts hidden with a 200 px peek height; marker taps, FocusDevice and onActivityResult
        // expand it, while map taps and resetMap hide it.
        behavior.setPeekHeight(200);
        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        return v;
    }

    /**
     * Each handled item starts a screen, opens an external link or shows a dialog and returns
     * true; unknown ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_about: {
                startActivity(new Intent(getContext(), AboutActivity.class));
                return true;
            }
            case R.id.action_contrato: {
                // The contract link comes from a string resource and opens in whatever app handles
                // ACTION_VIEW.
                String url = getString(R.string.url_contrato);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            }
            case R.id.action_devices: {
                startActivity(new Intent(getContext(), DevicesActivity.class));
                return true;
            }
            case R.id.action_configurar: {
                startActivity(new Intent(getContext(), ConfiguracoesActivity.class));
                return true;
            }
            case R.id.action_tutorial: {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/YOUR_CHANNEL_ID/videos"));
                startActivity(browserIntent);
                return true;
            }
            case R.id.web_view: {
                startActivity(new Intent(getContext(), WebViewActivity.class));
                return true;
            }
            case R.id.action_financeiro: {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://billing.example/cobranca.php"));
                startActivity(browserIntent);
                return true;
            }
            case R.id.action_suporte: {
                // The support link joins a phone number resource with a message built from two
                // resources and the app name, passed through Tools.TrocaCaracteresEspeciais before
                // it goes into the query.
                String url = "https://api.whatsapp.com/send?phone=" + getString(R.string.num_telefone_whatsapp) + "&text=" + Tools.TrocaCaracteresEspeciais(getString(R.string.mensagem_whatsapp) + " " + getString(R.string.app_name));
                Intent suporte = new Intent(Intent.ACTION_VIEW);
                suporte.setData(Uri.parse(url));
                startActivity(suporte);
                return true;
            }
            // The stored password and authenticated flag are cleared before the socket, if one
            // was opened, is cancelled and the login screen opens.
            case R.id.action_logout: {
                SharedPreferences preferences = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                preferences.edit()
                        .putBoolean("authenticated", false)
                        .putString("password", null)
                        .apply();
                if (webSocket != null) {
                    webSocket.cancel();
                }
                ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).removeService();
                getActivity().finish();
                startActivity(new Intent(getContext(), LoginActivity.class));
                return true;
            }
            case R.id.action_notifications: {
                startActivity(new Intent(getContext(), ReportAlertasActivity.class));
                return true;
            }
            case R.id.change_password: {
                // The password dialog is shown with an empty argument bundle.
                Bundle bundle = new Bundle();
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                changePassword = new ChangePassword();
                changePassword.setArguments(bundle);
                changePassword.show(fragmentTransaction, "Change_Password");
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Runs from the toggle's click listener, after the toggle has already flipped, so isChecked is
     * the state the user asked for; a missing map just shows a toast.
     */
    private void updateTraffic() {
        if (!checkReady()) {
            return;
        }

        // The choice is saved so that restoreTraffic can apply it again in onMapReady.
        if (traffic.isChecked()) {
            map.setTrafficEnabled(traffic.isChecked());
            Toast.makeText(getContext(), getString(R.string.txt_traffic_on), Toast.LENGTH_SHORT).show();
            ImageSpan imageSpan = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_light);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());

            configuracoes.setRa_configuracao("traffic_on");
            configRepository.Atualizar(configuracoes);

        } else {
            map.setTrafficEnabled(false);
            Toast.makeText(getContext(), getString(R.string.txt_traffic_off), Toast.LENGTH_SHORT).show();
            ImageSpan imageSpan = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_lightd);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());

            configuracoes.setRa_configuracao("traffic_off");
            configRepository.Atualizar(configuracoes);
        }
    }


    /**
     * Shared guard for actions that need the map; warns with a toast instead of returning
     * silently.
     */
    private boolean checkReady() {
        if (map == null) {
            Toast.makeText(getContext(), R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Checked means hybrid and unchecked means normal; unlike updateTraffic, a missing map returns
     * without a toast.
     */
    private void updateMapType() {
        if (map == null) {
            return;
        }
        // The chosen type is saved through ConfigRepository, and restoreMapType applies it again
        // the next time the map is ready.
        if (mapLayer.isChecked()) {
            ImageSpan imagem = new ImageSpan(getContext(), R.drawable.satellite_off);
            mapLayer.setBackgroundDrawable(imagem.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

            configuracoes.setRa_complemento("mapa_hybrid");
            configRepository.Atualizar(configuracoes);

        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan imagem = new ImageSpan(getContext(), R.drawable.satellite_on);
            mapLayer.setBackgroundDrawable(imagem.getDrawable());

            configuracoes.setRa_complemento("mapa_normal");
            configRepository.Atualizar(configuracoes);
        }
    }

    /**
     * Keeps the present zoom and recentres on the device's stored position; called from
     * handleMessage while a device is tracked.
     */
    private void moveCamera(long device_id) {
        CameraPosition cameraPosition = null;
        if (!positions.isEmpty()) {

            Position position = positions.get(device_id);
            float currentZoom = map.getCameraPosition().zoom;

            if (position != null) {
                cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(position.getLatitude(), position.getLongitude()))
                        .zoom(currentZoom).build();
            }

            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            progress.dismiss();
        } else {
            // No positions yet means there is nothing to centre on; the loading dialog is still
            // dismissed.
            Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
            progress.dismiss();
        }
    }

    /**
     * Public way to select a device from outside: it only acts when a position is stored for the
     * id, then enables following, fills the bottom sheet and zooms to 18, the highest level
     * allowed by onMapReady.
     */
    public void FocusDevice(long deviceID) {
        CameraPosition cameraPosition;
        Position position = positions.get(deviceID);
        Log.e("Position", String.valueOf(positions.size()));

        if (position != null) {
            this.device_id = deviceID;
            track = true;
            updateBottomSheetContent();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

            cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(position.getLatitude(), position.getLongitude()))
                    .zoom(18).build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Same selection as FocusDevice for the id returned in the "deviceId" extra; a missing extra
     * reads as 0.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CameraPosition cameraPosition;

        if (requestCode == REQUEST_DEVICE && resultCode == RESULT_SUCCESS) {

            long deviceId = data.getLongExtra("deviceId", 0);
            Position position = positions.get(deviceId);

            if (position != null) {
                this.device_id = deviceId;
                track = true;
                updateBottomSheetContent();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(position.getLatitude(), position.getLongitude()))
                        .zoom(18).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Stores the map, applies the saved layer and traffic choices, caps zoom at 18, and opens the
     * socket last so that handleMessage always has a map to add markers to.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        restoreMapType();
        restoreTraffic();

        map.setMaxZoomPreference(18);
        mUiSettings = map.getUiSettings();
        mUiSettings.setZoomControlsEnabled(false);
        mUiSettings.setCompassEnabled(false);

        // My-location is enabled only when fine location is already granted; otherwise permission
        // is requested and the layer stays off for this run.
        if (ContextCompat.checkSelfPermission(Objects.requireNonNull(getContext()), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            mUiSettings.setMyLocationButtonEnabled(true);
        } else {
            PermissionUtils.requestPermission(getActivity(), LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION, false);
        }

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The tag was set to the device id in handleMessage, so the click selects that
                // device and starts following it at zoom 16.
                device_id = (long) marker.getTag();
                track = true;
                marker.showInfoWindow();
                updateBottomSheetContent();
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude))
                        .zoom(16f).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Returning true consumes the click, so the map's own click handling is skipped
                // and the info window is shown by hand above.
                return true;
            }
        });

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map clears the selection: device_id 0 makes
                // updateBottomSheetContent do nothing and track false stops following.
                device_id = 0;
                track = false;
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        createWebSocket();
    }

    /**
     * Clears the selection and fits the camera to every marker with 200 px padding; without
     * markers it only shows a toast.
     */
    private void resetMap() {
        if (!markersList.isEmpty()) {
            device_id = 0;
            track = false;
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker : markersList) {
                builder.include(marker.getPosition());
            }
            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);

            // Setting this callback replaces any earlier one from resetMap or handleMessage, so
            // only the latest bounds are animated to.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.animateCamera(cu);
                }
            });

            Toast.makeText(getContext(), R.string.showing_all_device, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.device_not_attached, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the bottom sheet for device_id and does nothing when it is 0; otherwise a Device and a
     * Position must be stored for it or requireNonNull throws.
     */
    private void updateBottomSheetContent() {
        long days, hours, minutes, seconds;
        String diffdays, diffhours, diffminutes, diffseconds;

        String status = "";
        if (device_id != 0) {
            SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy - HH:mm:ss");
            Location deviceLatlng = new Location("");
            // One-element array that the location listener below writes the distance into.
            float dist[] = new float[1];

            // The distance is filled in later, when the last known location arrives; the rest of
            // the sheet is set synchronously below.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(Objects.requireNonNull(getActivity()), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // The last known location may be null, and the device may have been
                            // deselected (device_id 0) before it arrived.
                            if (location != null && positions.get(device_id) != null) {
                                current.setLatitude(location.getLatitude());
                                current.setLongitude(location.getLongitude());
                                deviceLatlng.setLatitude(Objects.requireNonNull(positions.get(device_id)).getLatitude());
                                deviceLatlng.setLongitude(Objects.requireNonNull(positions.get(device_id)).getLongitude());

                                dist[0] = current.distanceTo(deviceLatlng);

                                TextView txtDistance = bottomSheet.findViewById(R.id.txtDistance);
                                // Distance in metres divided by 1000 with two decimals in the
                                // default locale, so 1534 m shows as " : 1.53 km".
                                String km = " : " + String.format("%.2f", dist[0]/1000) + " km";
                                txtDistance.setText(km);
                            }
                        }
                    });

            // Knots until the next line turns them into km/h; 10 knots becomes 18.52. The "< 3"
            // tests below compare km/h.
            double speedKmh = Objects.requireNonNull(positions.get(device_id)).getSpeed();
            speedKmh = speedKmh * factor;
            Date currentDate = new Date();
            Date past = Objects.requireNonNull(positions.get(device_id)).getFixTime();
            // Milliseconds since the fix, split into parts: 90,061,000 ms gives 1 day, then
            // 3,661,000 ms left gives 1 hr, 61,000 ms gives 1 min, and 90,061 s mod 60 gives 1
            // sec.
            long diff = currentDate.getTime() - past.getTime();
            days = (int) (diff / (1000 * 60 * 60 * 24));
            hours = (int) ((diff - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
            minutes = (int) (diff - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);
            seconds = (int) (diff / 1000) % 60;
            diffdays = Long.toString(days);
            diffhours = Long.toString(hours);

            diffminutes = Long.toString(minutes);
            diffseconds = Long.toString(seconds);

            // Leading zero units are dropped: with 0 days and 0 hr only minutes and seconds show,
            // with 0 days only hours onward; any day count keeps all four parts.
            String elapsed = diffdays + "days " + diffhours + "hr " + diffminutes + "min " + diffseconds + "sec ";

            if (days == 0 && hours == 0) {
                elapsed = diffminutes + "min " + diffseconds + "sec ";
            } else if (days == 0 && hours != 0) {
                elapsed = diffhours + "hr " + diffminutes + "min " + diffseconds + "sec ";
            }

            // First match wins: online below 3 km/h shows the static text plus elapsed time;
            // online and moving with a fix a minute old or more shows static text alone; online
            // and moving with a newer fix gets the online image; "unknown" and every other status
            // follow.
            if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && speedKmh < 3) {
                status = getString(R.string.static_txt) + " " + elapsed;
                statusImage.setImageResource(R.drawable.ic_static);
            } else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && diff >= 60000) {
                status = getString(R.string.static_txt);
                statusImage.setImageResource(R.drawable.ic_static);
            } else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && minutes < 1) {
                status = " km/h";
                statusImage.setImageResource(R.drawable.online);
            } else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "unknown")) {
                status = getString(R.string.unknown);
                statusImage.setImageResource(R.drawable.ic_static);
            } else {
                status = getString(R.string.static_txt);
                statusImage.setImageResource(R.drawable.offline);
            }

            String dadosAddress;

            // A position without an address shows the not-found text.
            if (Objects.requireNonNull(positions.get(device_id)).getAddress() == null) {
                dadosAddress = getString(R.string.address_not_found);
            } else {
                dadosAddress = Objects.requireNonNull(positions.get(device_id)).getAddress();
            }
            // Speed rounded to whole km/h, so 18.52 shows as "19".
            String speedKmhText = String.format("%.0f", speedKmh);

            TextView device_name = bottomSheet.findViewById(R.id.device_name);
            ImageView image = bottomSheet.findViewById(R.id.device_photo);
            TextView status_device = bottomSheet.findViewById(R.id.status);
            TextView speed = bottomSheet.findViewById(R.id.speedTxt);
            TextView address = bottomSheet.findViewById(R.id.address);
            TextView last_update = bottomSheet.findViewById(R.id.last_update);

            device_name.setText(Objects.requireNonNull(devices.get(device_id)).getName());
            status_device.setText(status);
            speed.setText(speedKmhText);
            address.setText(dadosAddress);
            // The device's last update time is formatted by Tools.FormataData.
            last_update.setText(getString(R.string.last_update) + " : " + tools.FormataData(devices.get(device_id).getLastUpdate()));

            ImageView ignition = bottomSheet.findViewById(R.id.ignition);

            // Null or empty photo shows the launcher icon; a value longer than 256 characters is
            // decoded by GerarIcone.decodeString2Bitmap; anything shorter is treated as a file
            // name under the platform's photos/devices path and loaded by Picasso on the main
            // looper.
            final String dadosPhoto = devices.get(device_id).getPhoto();
            if (dadosPhoto == null) {
                image.setImageResource(R.mipmap.ic_launcher);
            } else if (dadosPhoto.isEmpty()) {
                image.setImageResource(R.mipmap.ic_launcher);
            } else if (dadosPhoto.length() > 256) {
                image.setImageBitmap(gerarIcone.decodeString2Bitmap(getResources(), dadosPhoto));
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        try {
                            Picasso.with(getContext()).load(getString(R.string.url_plataforma) + "/photos/devices/" + dadosPhoto).into(image);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // A "blocked" attribute picks the locked or unlocked image for the command button and
            // its absence restores the info image; equals(true) compares with Boolean.TRUE, so
            // only a boolean value of true matches.
            if (device_id != 0) {
                if (positions.get(device_id).getAttributes().containsKey("blocked")) {
                    if (positions.get(device_id).getAttributes().get("blocked").equals(true)) {
                        ImageSpan imagem = new ImageSpan(getContext(), R.drawable.ic_bloqueado);
                        stopResumeButton.setBackgroundDrawable(imagem.getDrawable());
                    } else {
                        ImageSpan imagem = new ImageSpan(getContext(), R.drawable.ic_desbloqueado);
                        stopResumeButton.setBackgroundDrawable(imagem.getDrawable());
                    }
                } else {
                    ImageSpan imagem = new ImageSpan(getContext(), R.drawable.ic_info);
                    stopResumeButton.setBackgroundDrawable(imagem.getDrawable());
                }

                // When "ignition" is absent the ignition image keeps whatever was set last.
                if (positions.get(device_id).getAttributes().containsKey("ignition")) {
                    if (positions.get(device_id).getAttributes().get("ignition").equals(true)) {
                        ignition.setImageResource(R.drawable.ic_ignition_on);
                    } else {
                        ignition.setImageResource(R.drawable.ic_ignition_off);
                    }
                }
            }
        }
    }

    /**
     * Applies one socket message: devices are merged first so positions in the same message for
     * newly listed devices are accepted, then each position is stored, followed, shown in the
     * sheet and drawn as a marker.
     */
    private void handleMessage(String json) throws IOException {
        Update update = objectMapper.readValue(json, Update.class);

        // A device already known under the same id is replaced by the newer copy.
        if (update != null && update.devices != null) {
            for (Device device : update.devices) {
                devices.put(device.getId(), device);
            }
        }

        if (update != null && update.positions != null) {

            for (Position position : update.positions) {

                long deviceId = position.getDeviceId();

                // Positions of devices not in devices are dropped, so they never get a marker.
                if (devices.containsKey(deviceId)) {
                    // Stored first, so the follow check and the sheet refresh below see this
                    // position.
                    positions.put(deviceId, position);

                    // follow the tracked marker
                    if(track == true && Objects.requireNonNull(positions.get(device_id)).getLatitude() != 0){
                        moveCamera(device_id);
                    }

                    // Keeps the sheet current for the selected device on every position, whichever
                    // device it belongs to.
                    updateBottomSheetContent();

                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    Marker marker = markers.get(deviceId);
                    double speedKmh = position.getSpeed();
                    speedKmh = speedKmh * factor;

                    Date currentDate = new Date();
                    Date past = position.getFixTime();

                    // Same day, hour, minute and second split as in updateBottomSheetContent, used
                    // to pick the marker state.
                    long diff = currentDate.getTime() - past.getTime();
                    int days = (int) (diff / (1000 * 60 * 60 * 24));
                    int hours = (int) ((diff - (1000L * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
                    int minutes = (int) (diff - (1000L * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);
                    int seconds = (int) (diff / 1000) % 60;

                    // The drawable is looked up by name as "marker_" + category + "_static",
                    // "_online" or "_offline", using the same cascade as the sheet status; a
                    // device in category "car" online at 1 km/h gets marker_car_static.
                    // getResources needs the fragment attached, hence the isAdded guard.
                    if (isAdded()) {
                        if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && speedKmh < 3) {
                            customIcon = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_static", "drawable", getContext().getPackageName());
                        } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && diff >= 60000) {
                            customIcon = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_static", "drawable", getContext().getPackageName());
                        } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && minutes < 1) {
                            customIcon = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_online", "drawable", getContext().getPackageName());
                        } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "unknown")) {
                            customIcon = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_static", "drawable", getContext().getPackageName());
                        } else {
                            customIcon = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_offline", "drawable", getContext().getPackageName());
                        }
                    }

                    BitmapDrawable iconData;
                    try {

                        // getIdentifier returns 0 for a name that does not exist, and getDrawable
                        // then throws, which switches to the marker_default_ drawable for the same
                        // state; a drawable that is not a BitmapDrawable also lands here through
                        // the failed cast.
                        iconData = (BitmapDrawable) Objects.requireNonNull(getContext()).getDrawable(customIcon);
                    } catch (Exception e) {
                        if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && speedKmh < 3) {
                            customIcon = getResources().getIdentifier("marker_default_static", "drawable", getContext().getPackageName());
                        } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && diff >= 60000) {
                            customIcon = getResources().getIdentifier("marker_default_static", "drawable", getContext().getPackageName());
                        } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && minutes < 1) {
                            customIcon = getResources().getIdentifier("marker_default_online", "drawable", getContext().getPackageName());
                        } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "unknown")) {
                            customIcon = getResources().getIdentifier("marker_default_static", "drawable", getContext().getPackageName());
                        } else {
                            customIcon = getResources().getIdentifier("marker_default_offline", "drawable", getContext().getPackageName());
                        }
                        iconData = (BitmapDrawable) Objects.requireNonNull(getContext()).getDrawable(customIcon);
                    }

                    // With no bitmap the scaled marker stays null.
                    Bitmap bitmapdraw = null;
                    if (iconData != null)
                        bitmapdraw = iconData.getBitmap();
                    Bitmap smallMarker = null;
                    if (bitmapdraw != null)
                        smallMarker = Bitmap.createScaledBitmap(bitmapdraw, 90, 90, false);

                    // The course becomes the marker rotation; flat markers turn with the map, so
                    // the icon points along the heading.
                    float angle = (float) position.getCourse();
                    IconGenerator iconFactory = new IconGenerator(getContext());
                    iconFactory.setRotation(90);
                    iconFactory.setContentRotation(-90);

                    // A first position creates the marker, records it in both collections and
                    // refits the camera to every marker once the map has loaded.
                    if (marker == null) {

                        marker = map.addMarker(new MarkerOptions()
                                .position(latLng)
                                .flat(true)
                                .title(devices.get(deviceId).getName())
                                .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                                .rotation(angle));

                        markers.put(deviceId, marker);
                        markersList.add(marker);

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (Marker marka : markersList) {
                            builder.include(marka.getPosition());
                        }
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);

                        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                map.animateCamera(cu);

                            }
                        });
                    } else {

                        // Later positions glide the marker over one second while icon and title
                        // change at once.
                        animateMarker(latLng, marker, angle);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                        marker.setTitle(devices.get(deviceId).getName());
                        marker.setFlat(true);
                    }

                    // The device id stored as tag is what the marker click listener reads back.
                    marker.setTag(Objects.requireNonNull(devices.get(deviceId)).getId());
                    progress.dismiss();
                }
            }
        }
    }

    /**
     * Moves a marker from where it is to destination over 1000 ms with a linear timing, turning it
     * along the shorter way to angle; a null marker does nothing and an exception in any frame is
     * ignored so later frames still run.
     */
    public static void animateMarker(final LatLng destination, final Marker marker, final float angle) {
        if (marker != null) {
            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition = new LatLng(destination.latitude, destination.longitude);
            final float startRotation = marker.getRotation();
            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(1000); // ms
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        marker.setPosition(newPosition);
                        marker.setRotation(computeRotation(v, startRotation, angle));
                    } catch (Exception ex) {
                    }
                }
            });

            valueAnimator.start();
        }
    }

    /**
     * Maps a fraction from 0 to 1 onto a point between a and b.
     */
    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        class LinearFixed implements LatLngInterpolator {

            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                if (Math.abs(lngDelta) > 180) {
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }

    /**
     * Interpolates a heading along the shorter turn. From 350 to 10 the difference -340 becomes
     * 20, so halfway gives 360, reported as 0; from 10 to 350 it becomes -20 and halfway is again
     * 0. The result always lies in 0 to 360.
     */
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start;
        float normalizedEndAbs = (normalizeEnd + 360) % 360;
        float direction = (normalizedEndAbs > 180) ? -1 : 1;
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }
        float result = fraction * rotation + start;
        return (result + 360) % 360;
    }

    /**
     * Waits for MainApplication's service, centres on the user's saved latitude, longitude and
     * zoom, loads the device list, then opens the socket with the same client; any failure on the
     * way opens retryDialog.
     */
    private void createWebSocket() {
        final MainApplication application = (MainApplication) Objects.requireNonNull(getActivity()).getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(final OkHttpClient client, final Retrofit retrofit, final WebService service) {
                final User user = application.getSignedInUser();
                LatLng latLng = new LatLng(user.getLatitude(), user.getLongitude());
                // Uses map directly, which holds because this runs only from onMapReady or a retry
                // after it.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, user.getZoom()));
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getContext()) {

                    @Override
                    public void onSuccess(final retrofit2.Response<List<Device>> response) {
                        if (response.body() != null) {
                            // Null entries are skipped, and an empty body still leads to opening
                            // the socket.
                            for (Device device : response.body()) {
                                if (device != null) {
                                    devices.put(device.getId(), device);
                                }
                            }
                        }

                        // A fragment destroyed while the list loaded opens no socket: onDestroy,
                        // which cancels it, has already run.
                        if (!isAdded()) {
                            return;
                        }
                        // Retrofit base URLs end with a slash, so the socket path is the base
                        // followed by "api/socket".
                        final Request request = new Request.Builder()
                                .url(retrofit.baseUrl().url().toString() + "api/socket")
                                .build();
                        webSocket = client.newWebSocket(request, new WebSocketListener() {
                            @Override
                            public void onOpen(final WebSocket webSocket, final okhttp3.Response response) {
                            }

                            @Override
                            public void onMessage(final WebSocket webSocket, final String text) {
                                super.onMessage(webSocket, text);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            handleMessage(text);
                                        } catch (IOException e) {
                                            Log.e("error", String.valueOf(e));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
                                super.onFailure(webSocket, t, response);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                retryDialog();
                            }

                            @Override
                            public void onClosed(WebSocket webSocket, int code, String reason) {
                                super.onClosed(webSocket, code, reason);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                retryDialog();
                            }
                        });
                    }
                });
            }

            @Override
            public boolean onFailure() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                retryDialog();
                return false;
            }
        });
    }

    /**
     * Posts a fresh createWebSocket run and reshows the loading dialog; the new socket replaces
     * the webSocket field once the device list has loaded again.
     */
    private void reconnectWebSocket() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                createWebSocket();
                progress.show();
            }
        });
    }

    /**
     * Adds the received token to the user's comma-separated "notificationTokens" attribute unless
     * already listed, then sends the whole user as JSON in a PUT to the stored base URL plus
     * "/api/users/" and the user id, with basic credentials from the stored email and password.
     * Nothing is sent when the user has no attributes.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra(KEY_TOKEN);

            final MainApplication application = ((MainApplication) Objects.requireNonNull(MapFragment.this.getActivity()).getApplication());
            final User user = application.getSignedInUser();

            if (user.getAttributes() != null) {
                Map<String, Object> attributes = user.getAttributes();

                // Splitting on commas with surrounding whitespace means "a, b" lists "a" and "b";
                // a missing attribute becomes the single entry "null".
                List<String> tokens = Arrays.asList(String.valueOf(attributes.get("notificationTokens")).split("\\s*,\\s*"));
                if (!tokens.contains(token)) {
                    if (attributes.containsKey("notificationTokens")) {
                        if (!attributes.get("notificationTokens").equals(token)) {
                            // The token is appended after a comma, so "a,b" plus token "c" becomes
                            // "a,b,c"; a token already listed leaves the value unchanged.
                            String tokensGrouped = attributes.get("notificationTokens") + "," + token;
                            attributes.put("notificationTokens", tokensGrouped);
                        }
                    } else {
                        attributes.put("notificationTokens", token);
                    }
                }

                // Each attribute is copied through JSONObject.wrap so maps, collections and boxed
                // values become JSON values; a null key aborts with an exception.
                JSONObject attributesJson = new JSONObject();
                for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (key == null)
                        throw new NullPointerException("key == null");
                    try {
                        attributesJson.put(key, JSONObject.wrap(value));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("id", user.getId());
                    jsonObject.put("name", user.getName());
                    jsonObject.put("email", user.getEmail());
                    jsonObject.put("attributes", attributesJson);
                    jsonObject.put("login", user.getLogin());
                    jsonObject.put("phone", user.getPhone());
                    jsonObject.put("readonly", user.isReadonly());
                    jsonObject.put("administrator", user.getAdministrator());
                    // JSONObject.put with null removes the key, so "map" is left out of the body.
                    jsonObject.put("map", null);
                    jsonObject.put("latitude", user.getLatitude());
                    jsonObject.put("longitude", user.getLongitude());
                    jsonObject.put("zoom", user.getZoom());
                    jsonObject.put("twelveHourFormat", user.getTwelveHourFormat());
                    jsonObject.put("coordinateFormat", user.getCoordinateFormat());
                    jsonObject.put("disabled", user.isDisabled());
                    jsonObject.put("expirationTime", user.getExpirationTime());
                    jsonObject.put("deviceLimit", user.getDeviceLimit());
                    jsonObject.put("userLimit", user.getUserLimit());
                    jsonObject.put("deviceReadonly", user.isDeviceReadonly());
                    jsonObject.put("token", user.getToken());
                    jsonObject.put("limitCommands", user.isLimitCommands());
                    jsonObject.put("poiLayer", user.getPoiLayer());
                    jsonObject.put("password", user.getPassword());
                    jsonObject.put("telegram", user.getTelegram());
                    jsonObject.put("cpf", user.getCpf());
                    jsonObject.put("photo", user.getPhoto());
                    jsonObject.put("instagram", user.getInstagram());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SharedPreferences prefs = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                String BASE_URL = prefs.getString("url", null) + "/" + "api" + "/users/" + user.getId();

                OkHttpClient client = new OkHttpClient();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(jsonObject.toString(), JSON);
                String credential = Credentials.basic(prefs.getString("email", null), prefs.getString("password", null));
                Request request = new Request.Builder()
                        .url(BASE_URL)
                        .put(body)
                        .header("Authorization", credential)
                        .build();
                // Sent asynchronously; the response body is read to the end and discarded, and
                // failures are only printed.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        System.out.println("Failed" + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            response.body().string();
                        } catch (IOException e) {
                            System.out.println("Exception caught" + e.getMessage());
                        }
                    }
                });
            }
        }
    };

    /**
     * LocalBroadcastManager.sendBroadcast delivers later on the main looper, so the receiver is
     * already registered before anything reacting to EVENT_LOGIN can answer with EVENT_TOKEN.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(EVENT_TOKEN);
        broadcastManager.sendBroadcast(new Intent(EVENT_LOGIN));
        broadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * The token receiver is active only between onStart and onStop.
     */
    @Override
    public void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // No socket is open yet while the sign-in or the device list is pending or has failed.
        if (webSocket != null) {
            webSocket.cancel();
        }
    }

    /**
     * Posts to the main looper so it can be called from socket and network threads; any earlier
     * alert is dismissed first, so only one connection-lost dialog shows at a time.
     */
    private void retryDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (alert != null) {
                    alert.dismiss();
                }
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                builder.setMessage(R.string.internet_connection_lost)
                        .setCancelable(false)
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            // Retry closes the dialog and starts a new connection through
                            // reconnectWebSocket.
                            public void onClick(final DialogInterface dialog, final int id) {
                                alert.dismiss();
                                reconnectWebSocket();
                                progress.show();
                            }
                        });
                alert = builder.create();
                alert.setTitle(R.string.connection_lost);
                if (alert != null) {
                    alert.show();
                }
            }
        });
    }

    /**
     * Any stored value other than "mapa_normal" selects hybrid; the toggle's checked state is set
     * to match so the next click flips it the right way.
     */
    private void restoreMapType() {
        if (map == null) {
            return;
        }
        if (configuracoes.getRa_complemento().equals("mapa_normal")) {
            mapLayer.setChecked(false);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan imagem = new ImageSpan(getContext(), R.drawable.satellite_on);
            mapLayer.setBackgroundDrawable(imagem.getDrawable());
        } else {
            mapLayer.setChecked(true);
            ImageSpan imagem = new ImageSpan(getContext(), R.drawable.satellite_off);
            mapLayer.setBackgroundDrawable(imagem.getDrawable());

            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        }
    }

    /**
     * Any stored value other than "traffic_off" turns traffic on; a toast reports the restored
     * state each time the map becomes ready.
     */
    private void restoreTraffic() {
        if (map == null) {
            return;
        }

        if (configuracoes.getRa_configuracao().equals("traffic_off")) {
            traffic.setChecked(false);
            map.setTrafficEnabled(false);
            Toast.makeText(getContext(), getString(R.string.txt_traffic_off), Toast.LENGTH_SHORT).show();
            ImageSpan imageSpan = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_lightd);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());
        } else {
            traffic.setChecked(true);
            map.setTrafficEnabled(true);
            Toast.makeText(getContext(), getString(R.string.txt_traffic_on), Toast.LENGTH_SHORT).show();
            ImageSpan imageSpan = new ImageSpan(Objects.requireNonNull(getContext()), R.drawable.traffic_light);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());
        }
    }

}

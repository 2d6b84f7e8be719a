/*
 * Lists the devices returned by the service, each with a status marker, and opens tracking for the
 * one tapped. onCreate shows a progress dialog and calls GetDevices, which stores each device by
 * id in devices and then calls GetPositions. That call builds one new Device per last position,
 * copying fields from the stored device and the position and choosing a marker drawable, keeps
 * them in devicesWithPosition, and refills deviceList. The first load while attached creates the
 * adapter over deviceList, and the search item filters it as text changes. The progress dialog
 * closes when positions arrive, when a service lookup fails, or in onDestroy.
 */
package br.com.galnomex.guara.Fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.galnomex.guara.APIService.WebService;
import br.com.galnomex.guara.APIService.WebServiceCallback;
import br.com.galnomex.guara.Adapter.DeviceListViewAdapter;
import br.com.galnomex.guara.Listener.RecyclerTouchListener;
import br.com.galnomex.guara.Listener.RecyclerViewClickListener;
import br.com.galnomex.guara.MainApplication;
import br.com.galnomex.guara.Model.Device;
import br.com.galnomex.guara.Model.Position;
import br.com.galnomex.guara.R;
import br.com.galnomex.guara.TrackDeviceActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class DevicesFragment extends Fragment {

    public static final String EXTRA_DEVICE_ID = "deviceId";

    DeviceListViewAdapter adapter;
    /**
     * Keyed by device id. A newer position for the same device replaces its entry, and entries are
     * never removed, so devices from earlier loads stay listed.
     */
    Map<Long, Device> devicesWithPosition = new HashMap<>();
    public AlertDialog.Builder builder;
    /**
     * Devices from the server keyed by id; GetPositions needs an entry here for the device of
     * every position it receives.
     */
    private Map<Long, Device> devices = new HashMap<>();
    /**
     * The same list instance is handed to the adapter and read by the click handler, so it is
     * refilled in place rather than replaced.
     */
    List<Device> deviceList = new ArrayList<>();
    RecyclerView listView;
    private ProgressDialog progress;

    final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Cancelable, so the user can close it while the requests are still running; it is shown
        // before GetDevices starts.
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());
        progress.show();
        GetDevices();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem searchItem = menu.add("Search");
        searchItem.setIcon(R.drawable.ic_action_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        SearchView searchView = new SearchView(getActivity());

        // These ids name the close button, search icon and text field inside the AppCompat
        // SearchView, which are tinted white below.
        ImageView searchClose = searchView.findViewById(R.id.search_close_btn);
        ImageView searchViewIcon = searchView.findViewById(R.id.search_button);

        searchClose.setColorFilter(getResources().getColor(R.color.white));
        searchViewIcon.setColorFilter(getResources().getColor(R.color.white));

        EditText searchText = searchView.findViewById(R.id.search_src_text);
        searchText.setTextColor(getResources().getColor(R.color.white));
        searchText.setHintTextColor(getResources().getColor(R.color.white));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A query shorter than four characters, such as "abc", gets a hint toast and is
                // consumed by returning true; "abcd" returns false, and the SearchView handles it
                // the usual way. Filtering itself happens in onQueryTextChange.
                if (query.length() < 4) {
                    Toast.makeText(getActivity(), getString(R.string.txt_search), Toast.LENGTH_LONG).show();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Nothing to filter until the list has loaded. An empty query resets the filter
                // to show all devices.
                if (adapter == null) {
                    return true;
                } else if (TextUtils.isEmpty(newText)) {
                    adapter.filter("");
                } else {
                    adapter.filter(newText);
                }
                return true;
            }
        });
       searchItem.setActionView(searchView);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devices, container, false);

        listView = view.findViewById(R.id.listView);
        // Tells the RecyclerView that changes to its items do not change its own size, so it can
        // skip measuring itself again.
        listView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);

        listView.setFocusable(false);

        return view;
    }


    public void GetDevices() {
        ((MainApplication) getActivity().getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getDevices().enqueue(new WebServiceCallback<List<Device>>(getActivity()) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {

                        // A null body or null entries are skipped, so an empty answer still goes
                        // on to request positions.
                        if (response.body() != null) {
                            for (Device device : response.body()) {
                                if(device != null) {
                                    devices.put(device.getId(), device);
                                }
                            }
                        }
                        // Positions are requested only after devices are stored, because each
                        // position looks up its device by id in that map, and only while the
                        // fragment is still on screen.
                        if (isAdded()) {
                            GetPositions();
                        }
                    }
                });
            }
            @Override
            public boolean onFailure() {
                // Without a service no position request is made, so the progress dialog is closed
                // here.
                progress.dismiss();
                return false;
            }
        });
    }

    public void GetPositions() {

        ((MainApplication) Objects.requireNonNull(getActivity()).getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService webService) {
                webService.getLastPositions().enqueue(
                        new WebServiceCallback<List<Position>>(getActivity()) {
                            @Override
                            public void onSuccess(Response<List<Position>> response) {

                                if (response.body() != null) {
                                    for (Position position : response.body()) {
                                        long deviceId = position.getDeviceId();
                                        Device device = new Device();

                                        // Multiplying by 1.852 converts knots to km/h; for example
                                        // 2 knots gives 3.704 km/h, which is not under the 3 km/h
                                        // static limit.
                                        double speed_km = position.getSpeed() * 1.852;

                                        long dif = 0;
                                        Date current_time = new Date();
                                        Date last_time = position.getFixTime();

                                        // Milliseconds since the last fix, negative for a fix time
                                        // in the future. Example: 90061000 ms (1 day, 1 hour, 1
                                        // minute, 1 second) leaves 61000 once the whole days and
                                        // hours are taken off, so minutes is 1.
                                        dif = current_time.getTime() - last_time.getTime();

                                        // minutes part of the time since the last fix, with whole days and hours removed
                                        long minutes = (int) ((dif - (int) (dif / 86400000L) * 86400000L) - (int) ((dif - (int) (dif / 86400000L) * 86400000L) / 3600000L) * 3600000L) / 60000;

                                        // getResources and getContext need the fragment attached.
                                        // When it is not, no marker id is set, but the remaining
                                        // fields are still copied below.
                                        if (isAdded()) {
                                            Resources res = getResources();
                                             // Rules run in order: online and under 3 km/h is
                                             // static, online with a fix a minute old or more is
                                             // static, online and fresh is online, unknown is
                                             // static, anything else is offline.
                                             if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && speed_km < 3) {
                                                // The drawable is looked up by name, so category
                                                // "car" gives marker_car_static; getIdentifier
                                                // returns 0 when no such drawable exists.
                                                // requireNonNull throws if GetDevices did not load
                                                // this position's device.
                                                device.setImageId(res.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_static", "drawable", getContext().getPackageName()));
                                            } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && dif >= 60000) {
                                                device.setImageId(res.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_static", "drawable", getContext().getPackageName()));
                                            } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && minutes < 1) {
                                                // The rule before this one takes every dif of 60000
                                                // or more, so this branch is reached only with dif
                                                // under a minute, where minutes is 0 or below.
                                                device.setImageId(res.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_online", "drawable", getContext().getPackageName()));
                                            } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "unknown")) {
                                                device.setImageId(res.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_static", "drawable", getContext().getPackageName()));
                                            } else {
                                                // Covers every status other than online and unknown,
                                                // including a null status, since Objects.equals
                                                // handles null.
                                                device.setImageId(res.getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_offline", "drawable", getContext().getPackageName()));
                                            }
                                        }

                                                // A fresh Device is filled from the position and the
                                                // stored device, so the objects in devices stay
                                                // unchanged; each requireNonNull throws if the
                                                // device id is missing there.
                                                device.setAddress(position.getAddress());
                                                device.setName(Objects.requireNonNull(devices.get(deviceId)).getName());
                                                device.setId(Objects.requireNonNull(devices.get(deviceId)).getId());
                                                device.setStatus(Objects.requireNonNull(devices.get(deviceId)).getStatus());
                                                device.setPositionId(Objects.requireNonNull(devices.get(deviceId)).getPositionId());
                                                device.setSpeed(position.getSpeed());
                                                device.setFixTime(position.getFixTime());
                                                device.setLastUpdate(Objects.requireNonNull(devices.get(deviceId)).getLastUpdate());

                                        // A later position for the same device id in the answer
                                        // overwrites the earlier one.
                                        devicesWithPosition.put(position.getDeviceId(), device);
                                    }
                                }
                                // Refilled in place, so an adapter created on an earlier load
                                // shows the new items.
                                deviceList.clear();
                                deviceList.addAll(devicesWithPosition.values());
                                // The adapter is created once, while the fragment is attached; later
                                // refreshes only change the backing list.
                                if (adapter == null && isAdded()) {
                                    setDataToRecyclerView();
                                }
                                // Closed after every position answer, whether or not the adapter
                                // was created.
                                progress.dismiss();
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

    private void setDataToRecyclerView() {
        adapter = new DeviceListViewAdapter(getContext(), deviceList);
        listView.setAdapter(adapter);

        // The tapped position indexes deviceList directly, and the device id is passed to
        // TrackDeviceActivity as a string under EXTRA_DEVICE_ID.
        listView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), listView, new RecyclerViewClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (getActivity() != null) {
                    Device device = deviceList.get(position);
                    Intent intent = new Intent(getContext(), TrackDeviceActivity.class);
                    intent.putExtra(EXTRA_DEVICE_ID, String.valueOf(device.getId()));
                    startActivity(intent);
                }
            }
        }));
    }

    @Override
    public void onDestroy() {
        Log.e("Destroy", "Destroy");
        // Passing null clears every pending callback and message on this handler. The progress
        // dialog is also closed in case no answer arrived before the fragment was destroyed.
        handler.removeCallbacksAndMessages(null);
        progress.dismiss();
        super.onDestroy();
    }
}

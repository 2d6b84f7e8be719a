// Stand-in for the Google Maps SDK (a renderer that needs Google Play services): plain, keeps
// state, draws no map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a GoogleMap. Its view is a light background (a tap on it is a tap on the map) with a row
 * of the markers' icons (a tap on one is a tap on that marker) and the open info window.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private LinearLayout markerRow;
    private FrameLayout infoWindow;

    /**
     * Hands the map to the callback on the main looper once this fragment has its view.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (getView() != null) {
            deliver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout view = new FrameLayout(context);
        view.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xE8));
        view.setOnClickListener(v -> map.clickMap());
        markerRow = new LinearLayout(context);
        markerRow.setOrientation(LinearLayout.HORIZONTAL);
        view.addView(markerRow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        infoWindow = new FrameLayout(context);
        view.addView(infoWindow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        map.onChange = this::render;
        render();
        deliver();
    }

    @Override
    public void onDestroyView() {
        map.onChange = null;
        markerRow = null;
        infoWindow = null;
        super.onDestroyView();
    }

    private void deliver() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getView() == null) {
                return;
            }
            List<OnMapReadyCallback> ready = new ArrayList<>(callbacks);
            callbacks.clear();
            for (OnMapReadyCallback callback : ready) {
                callback.onMapReady(map);
            }
        });
    }

    private void render() {
        Context context = markerRow.getContext();
        markerRow.removeAllViews();
        infoWindow.removeAllViews();
        for (final Marker marker : map.getMarkers()) {
            ImageView icon = new ImageView(context);
            if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
                icon.setImageBitmap(marker.getIcon().getBitmap());
            } else {
                // No icon of its own: a plain red square stands for the default pin.
                icon.setBackgroundColor(Color.RED);
                icon.setMinimumWidth(48);
                icon.setMinimumHeight(48);
            }
            icon.setContentDescription(marker.getTitle());
            icon.setOnClickListener(v -> map.clickMarker(marker));
            markerRow.addView(icon);
            if (marker.isInfoWindowShown()) {
                infoWindow.addView(infoWindowView(context, marker));
            }
        }
    }

    /**
     * The adapter's window, else the adapter's contents, else the title and snippet.
     */
    private View infoWindowView(Context context, Marker marker) {
        View window = null;
        if (map.infoWindowAdapter != null) {
            window = map.infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = map.infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null) {
            TextView text = new TextView(context);
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            text.setTextColor(Color.BLACK);
            text.setBackgroundColor(Color.WHITE);
            window = text;
        }
        return window;
    }
}

// Stand-in for the Google Maps SDK (a renderer that needs Google Play services): plain, keeps
// state, draws no map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move: a new target, and a new zoom or null to keep the current one.
 */
public final class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

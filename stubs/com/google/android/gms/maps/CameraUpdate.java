// Stand-in for Google Maps (com.google.android.gms:play-services-maps): CameraUpdate. Holds the
// target it moves to and, when it changes the zoom, the new zoom (null keeps the current one).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

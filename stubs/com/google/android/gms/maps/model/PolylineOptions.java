// Stand-in for Google Maps (com.google.android.gms:play-services-maps): PolylineOptions. Keeps
// the points (none by default); nothing reads the width or color back, so they are not kept.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions() {
    }

    public final PolylineOptions addAll(Iterable<LatLng> latLngs) {
        for (LatLng point : latLngs) {
            points.add(point);
        }
        return this;
    }

    public final PolylineOptions width(float w) {
        return this;
    }

    public final PolylineOptions color(int c) {
        return this;
    }

    public final List<LatLng> getPoints() {
        return points;
    }
}

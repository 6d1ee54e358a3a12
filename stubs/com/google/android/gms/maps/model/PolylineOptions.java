// Stand-in for Google Maps (com.google.android.gms:play-services-maps): PolylineOptions. Defaults
// as the real one: no points, width 10, black.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private float width = 10;
    private int color = 0xff000000;

    public PolylineOptions() {
    }

    public final PolylineOptions addAll(Iterable<LatLng> latLngs) {
        for (LatLng point : latLngs) {
            points.add(point);
        }
        return this;
    }

    public final PolylineOptions width(float w) {
        width = w;
        return this;
    }

    public final PolylineOptions color(int c) {
        color = c;
        return this;
    }

    public final List<LatLng> getPoints() {
        return points;
    }

    public final float getWidth() {
        return width;
    }

    public final int getColor() {
        return color;
    }
}

// Stand-in for Google Maps (com.google.android.gms:play-services-maps): CircleOptions. Nothing
// reads the options back (the Circle keeps none of them), so they are not kept.
package com.google.android.gms.maps.model;

public final class CircleOptions {

    public CircleOptions() {
    }

    public final CircleOptions center(LatLng latLng) {
        return this;
    }

    public final CircleOptions radius(double meters) {
        return this;
    }

    public final CircleOptions strokeWidth(float width) {
        return this;
    }

    public final CircleOptions fillColor(int color) {
        return this;
    }
}

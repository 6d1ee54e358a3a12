// Stand-in for Google Maps (com.google.android.gms:play-services-maps): MarkerOptions. Defaults
// as the real one: anchor (0.5, 1.0), not flat, no title, no icon (the default marker).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;
    private boolean flat = false;

    public MarkerOptions() {
    }

    public final MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public final MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }

    public final MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public final MarkerOptions title(String text) {
        title = text;
        return this;
    }

    public final MarkerOptions flat(boolean isFlat) {
        flat = isFlat;
        return this;
    }

    public final LatLng getPosition() {
        return position;
    }

    public final String getTitle() {
        return title;
    }

    public final BitmapDescriptor getIcon() {
        return icon;
    }

    public final float getAnchorU() {
        return anchorU;
    }

    public final float getAnchorV() {
        return anchorV;
    }

    public final boolean isFlat() {
        return flat;
    }
}

// Stand-in for Google Maps (com.google.android.gms:play-services-maps): MarkerOptions. Keeps the
// position, title and icon (none by default: the default marker); nothing reads the anchor or
// flatness back, so they are not kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;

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
        return this;
    }

    public final MarkerOptions title(String text) {
        title = text;
        return this;
    }

    public final MarkerOptions flat(boolean isFlat) {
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
}

// Stand-in for Google Maps (com.google.android.gms:play-services-maps): Marker. Keeps what the
// options and later calls set; nothing is drawn. Made by GoogleMap.addMarker; remove() takes it
// off that map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> shownOn;
    private final String title;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final boolean flat;
    private LatLng position;
    private float rotation = 0;
    private boolean visible = true;
    private boolean infoWindowShown = false;

    // Stand-in only (the real constructor takes the renderer's delegate): used by
    // GoogleMap.addMarker, which passes its list of markers.
    public Marker(MarkerOptions options, List<Marker> shownOn) {
        this.shownOn = shownOn;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.flat = options.isFlat();
    }

    public final void remove() {
        infoWindowShown = false;
        shownOn.remove(this);
    }

    public final void setPosition(LatLng latLng) {
        position = latLng;
    }

    public final LatLng getPosition() {
        return position;
    }

    public final String getTitle() {
        return title;
    }

    // As the real one, an info window opens only on a visible marker.
    public final void showInfoWindow() {
        if (visible) {
            infoWindowShown = true;
        }
    }

    public final boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public final void setVisible(boolean isVisible) {
        visible = isVisible;
        if (!isVisible) {
            infoWindowShown = false;
        }
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setRotation(float degrees) {
        rotation = degrees;
    }

    public final float getRotation() {
        return rotation;
    }
}

// Stand-in for Google Maps (com.google.android.gms:play-services-maps): Marker. Keeps the
// position, title and icon from the options, and the position, rotation and visibility later
// calls set; nothing is drawn. Made by GoogleMap.addMarker; remove() takes it off that map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> shownOn;
    private final String title;
    private final BitmapDescriptor icon;
    private LatLng position;
    private float rotation = 0;
    private boolean visible = true;

    // Stand-in only (the real constructor takes the renderer's delegate): used by
    // GoogleMap.addMarker, which passes its list of markers.
    public Marker(MarkerOptions options, List<Marker> shownOn) {
        this.shownOn = shownOn;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public final void remove() {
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

    /**
     * Does nothing; the real marker opens an info window with its title.
     */
    public final void showInfoWindow() {
    }

    public final void setVisible(boolean isVisible) {
        visible = isVisible;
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

// Stand-in for Google Maps (com.google.android.gms:play-services-maps): Circle. Nothing is drawn,
// and nothing reads back what the options and later calls set, so none of it is kept.
package com.google.android.gms.maps.model;

public final class Circle {

    // Stand-in only (the real constructor takes the renderer's delegate): used by
    // GoogleMap.addCircle.
    public Circle(CircleOptions options) {
    }

    public final void setCenter(LatLng latLng) {
    }

    public final void setRadius(double meters) {
    }

    public final void setVisible(boolean isVisible) {
    }
}

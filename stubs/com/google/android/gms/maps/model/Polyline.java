// Stand-in for Google Maps (com.google.android.gms:play-services-maps): Polyline. Keeps the
// points copied from the options when added; nothing is drawn. Made by GoogleMap.addPolyline;
// remove() takes it off that map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> shownOn;
    private final List<LatLng> points;

    // Stand-in only (the real constructor takes the renderer's delegate): used by
    // GoogleMap.addPolyline, which passes its list of polylines.
    public Polyline(PolylineOptions options, List<Polyline> shownOn) {
        this.shownOn = shownOn;
        this.points = new ArrayList<>(options.getPoints());
    }

    public final void remove() {
        shownOn.remove(this);
    }

    public final List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    /**
     * Ignored, like setZIndex below, while the real polyline keeps both and returns them from
     * isGeodesic and getZIndex.
     */
    public final void setGeodesic(boolean isGeodesic) {
    }

    public final void setZIndex(float z) {
    }
}

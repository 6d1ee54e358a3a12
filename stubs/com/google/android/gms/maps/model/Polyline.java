// Stand-in for Google Maps (com.google.android.gms:play-services-maps): Polyline. Keeps the
// points, width and color copied from the options when added, and what later calls set; nothing
// is drawn. Made by GoogleMap.addPolyline; remove() takes it off that map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> shownOn;
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private boolean geodesic = false;
    private float zIndex = 0;

    // Stand-in only (the real constructor takes the renderer's delegate): used by
    // GoogleMap.addPolyline, which passes its list of polylines.
    public Polyline(PolylineOptions options, List<Polyline> shownOn) {
        this.shownOn = shownOn;
        this.points = new ArrayList<>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
    }

    public final void remove() {
        shownOn.remove(this);
    }

    public final List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public final float getWidth() {
        return width;
    }

    public final int getColor() {
        return color;
    }

    public final void setGeodesic(boolean isGeodesic) {
        geodesic = isGeodesic;
    }

    public final boolean isGeodesic() {
        return geodesic;
    }

    public final void setZIndex(float z) {
        zIndex = z;
    }

    public final float getZIndex() {
        return zIndex;
    }
}

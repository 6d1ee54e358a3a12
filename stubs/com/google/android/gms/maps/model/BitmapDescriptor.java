// Stand-in for Google Maps (com.google.android.gms:play-services-maps): BitmapDescriptor. Nothing
// is drawn, so it only remembers the drawable resource it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}

// Stand-in for Google Maps (com.google.android.gms:play-services-maps): GoogleMap. Nothing is
// drawn; the map keeps the markers and polylines added, the camera, the map type and the camera
// move and long click listeners. Camera moves take effect at once; the callbacks they cause are
// posted to the main looper. A new map looks at 0,0 with zoom 0, type MAP_TYPE_NORMAL.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Markers and polylines take themselves out of these lists when removed.
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnMapLongClickListener onMapLongClickListener;

    // Made by MapFragment.
    GoogleMap() {
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /**
     * The circle is not kept by the map, so, unlike markers and polylines, it cannot be listed or
     * removed through it.
     */
    public final Circle addCircle(CircleOptions options) {
        return new Circle(options);
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    // The camera is at the update's position when this returns; the callback's onFinish follows,
    // posted.
    public final void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        // onCancel is never called, because each move completes at once, while the real map
        // cancels an animation that a later move or gesture interrupts.
        float zoom = update.zoom != null ? update.zoom : camera.zoom;
        camera = new CameraPosition(update.target, zoom, camera.tilt, camera.bearing);
        final OnCameraMoveStartedListener listener = onCameraMoveStartedListener;
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCameraMoveStarted(
                            OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                }
            });
        }
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    /**
     * Ignored: no traffic layer is kept or drawn.
     */
    public final void setTrafficEnabled(boolean enabled) {
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    /**
     * The listener is dropped, so marker clicks are never reported; the long click listener above
     * is kept, but nothing here calls it either.
     */
    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    // Stand-in only (the real GoogleMap has no such getters): what is on the map now, in the
    // order added, for tests.
    public final List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    // Stand-in only, as getMarkers.
    public final List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }
}

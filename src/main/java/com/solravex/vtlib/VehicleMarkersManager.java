/*
 * Keeps one Google Maps marker per vehicle id and animates it along a per-vehicle queue of
 * location maps. addVehicle creates the marker and its VehicleAnimation with an accuracy circle.
 * queueAnimation renames long keys to short ones, stores the latest data and enqueues it, and
 * playback either interpolates position and rotation on a Handler or jumps, then moves on to the
 * next queued entry. The selected marker (set by a marker tap, selectVehicle or focusVehicle) is
 * followed by the camera and drives the speed and time labels. addVehicle dereferences map and
 * vehicleInfo, and label updates dereference both TextViews, so setMap, setVehicleInfo and
 * setLabelViews are needed first.
 */
package com.solravex.vtlib;

import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

class VehicleMarkersManager {
    /**
     * Lookup in both directions; addVehicle writes both maps together, and no shown code removes
     * entries.
     */
    private HashMap<String, Marker> markersById = new HashMap<>();
    private HashMap<Marker, String> idsByMarker = new HashMap<>();
    /**
     * One VehicleAnimation per vehicle id, created by addVehicle or lazily by queueAnimation once
     * a marker exists.
     */
    private HashMap<String, VehicleAnimation> animations = new HashMap<>();
    private GoogleMap map;
    /**
     * The camera follows this marker during animated moves, and the labels show its data.
     */
    private Marker selectedMarker = null;
    /**
     * Indexed by the "type" value from vehicleInfo; getIcon sends any out-of-range type to slot 0.
     */
    private BitmapDescriptor[] typeIcons = new BitmapDescriptor[10];
    /**
     * Latest location map per id, kept even without a marker so that a later selection can fill
     * the labels.
     */
    private HashMap<String, Map<String, Object>> locationData = new HashMap<>();
    private TextView speedView;
    private TextView timeView;
    /**
     * True during the two-step camera flight; enqueue does not start playback while it is set.
     */
    private boolean animating = false;
    private JSONObject vehicleInfo;
    /**
     * Reason of the last camera move start; playAnimation resets it to -1 before each animated
     * move, so a user gesture stops following only until the next move.
     */
    private int cameraReason = -1;
    /**
     * Created with no Looper argument, so it posts to the Looper of the constructing thread.
     */
    Handler handler = new Handler();


    /**
     * For example, a type of 12 or -1 gets the icon in slot 0.
     */
    private BitmapDescriptor getIcon(int type) {
        int t = type;
        if (t < 0 || t >= typeIcons.length)
            t = 0;
        return typeIcons[t];
    }

    /**
     * Matches the exact class: Float, Integer and Double are converted, while a missing key or any
     * other type, such as Long, gives null.
     */
    private Float getFloat(Map<String, Object> data, String key) {
        if (data.containsKey(key)) {
            Object value = data.get(key);
            if (Float.class == value.getClass()) {
                return (Float) value;
            } else if (Integer.class == value.getClass()) {
                return ((Integer) value).floatValue();
            } else if (Double.class == value.getClass()) {
                return ((Double) value).floatValue();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Day, short month and 12-hour time with an AM/PM marker, in the device's default time zone; a
     * new formatter is built on each call.
     */
    private String formatTime(long millis) {
        Date date = new Date(millis);
        DateFormat format = new SimpleDateFormat("dd MMM, hh:mm:ss a");
        format.setTimeZone(TimeZone.getDefault());
        return format.format(date);
    }

    VehicleMarkersManager() {
        initIcons();
    }
    private void initIcons() {

        typeIcons[0] = BitmapDescriptorFactory.fromResource(DrawableIds.vehicleTypeIcon0);
        typeIcons[1] = BitmapDescriptorFactory.fromResource(DrawableIds.vehicleTypeIcon1);
        typeIcons[2] = BitmapDescriptorFactory.fromResource(DrawableIds.vehicleTypeIcon2);
        typeIcons[3] = BitmapDescriptorFactory.fromResource(DrawableIds.vehicleTypeIcon3);
        typeIcons[4] = BitmapDescriptorFactory.fromResource(DrawableIds.vehicleTypeIcon4);
        typeIcons[5] = BitmapDescriptorFactory.fromResource(DrawableIds.vehicleTypeIcon5);
        typeIcons[6] = BitmapDescriptorFactory.fromResource(DrawableIds.vehicleTypeIcon6);
        typeIcons[7] = BitmapDescriptorFactory.fromResource(DrawableIds.vehicleTypeIcon7);
        typeIcons[8] = BitmapDescriptorFactory.fromResource(DrawableIds.vehicleTypeIcon8);
        typeIcons[9] = BitmapDescriptorFactory.fromResource(DrawableIds.vehicleTypeIcon9);
    }

    /**
     * Besides the lookup, this selects the tapped marker and refreshes the labels. An unknown
     * marker gives a null id, and refreshLabels then finds nothing to show.
     */
    String getIdForMarker(Marker marker) {
        String id = idsByMarker.get(marker);
        selectedMarker = marker;
        refreshLabels(id);
        return id;
    }

    public void setLabelViews(TextView tvSpeed, TextView tvTime) {
        this.speedView = tvSpeed;
        this.timeView = tvTime;
    }

    /**
     * The recorded reason lets moveAnimation stop following the vehicle once the user drags the
     * map.
     */
    void setMap(GoogleMap map) {
        this.map = map;
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                cameraReason = reason;
            }
        });

    }

    /**
     * Unknown ids do nothing. Stopping the vehicle's animation leaves its head entry queued with
     * moving false, so the next enqueue replays that entry from the marker's current spot. With no
     * prior selection the camera zooms out to 4 at the current target and waits 3000 ms before
     * showing the info window; otherwise it zooms to 10 at the previous vehicle's position and
     * waits 100 ms.
     */
    public void focusVehicle(String id) {
        if (markersById.containsKey(id)) {
            if (animations.containsKey(id))
                animations.get(id).stopAnimations();
            if (selectedMarker == null) {
                this.selectedMarker = markersById.get(id);
                animateCamera(map.getCameraPosition().target, 4, 3000);
            } else {
                LatLng previousPosition = selectedMarker.getPosition();
                this.selectedMarker = markersById.get(id);
                animateCamera(previousPosition, 10, 100);
            }
        }
    }

    // Zooms out around the previous position, then flies in to the selected marker.
    private void animateCamera(final LatLng previousPosition, final float initialZoom, final long duration) {
        // The target is captured now, so if the vehicle moves during the flight, the camera lands
        // where it was. A cancel at either step clears animating and shows no info window.
        final LatLng selectedPosition = selectedMarker.getPosition();
        animating = true;
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(previousPosition, initialZoom), new GoogleMap.CancelableCallback() {
            @Override
            public void onCancel() {
                animating = false;
            }

            @Override
            public void onFinish() {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedPosition, 17), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {
                        animating = false;
                    }

                    @Override
                    public void onFinish() {
                        animating = false;
                        // selectedMarker is read when this runs, so it shows whichever marker is
                        // selected after the delay.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (selectedMarker != null)
                                    selectedMarker.showInfoWindow();
                            }
                        }, duration);
                    }
                });
            }
        });
    }

    /**
     * A duplicate id is ignored. The type lookup runs before the coordinate check, and a missing
     * entry is logged and leaves type 0. Without both coordinates under "a" and "o", nothing is
     * stored and no marker is made.
     */
    void addVehicle(String vehicleId, String value, Map<String, Object> data) {

        if (markersById.containsKey(vehicleId))
            return;

        Double latitude = (Double) data.get("a");
        Double longitude = (Double) data.get("o");
        Float direction = getFloat(data, "d");
        int type = 0;
        try {
            type = vehicleInfo.getJSONObject(vehicleId).getInt("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (latitude == null || longitude == null) {
            return;
        }
        LatLng position = new LatLng(latitude, longitude);
        BitmapDescriptor icon = getIcon(type);

        // Location data is stored here only when a marker is about to be created.
        locationData.put(vehicleId, data);
        // A flat marker turns with the map, and the anchor puts the horizontal centre, 30% down
        // the icon, on the position.
        Marker marker = map.addMarker(new MarkerOptions()
                                .position(position)
                                .flat(true)
                                .anchor(0.5f, 0.3f)
                                .icon(icon)
                                .title(value)
        );

        // "d" sets the initial rotation in degrees; with no "d" the marker keeps its default
        // rotation.
        if (direction != null)
            marker.setRotation(direction);

        idsByMarker.put(marker, vehicleId);
        markersById.put(vehicleId, marker);

        // If "y" is missing, the circle is created with the default radius.
        if (!animations.containsKey(vehicleId)) {
            Float accuracy = getFloat(data, "y");
            VehicleAnimation context = new VehicleAnimation(map, marker, accuracy);
            animations.put(vehicleId, context);
        }
    }

    /**
     * The caller's map is changed in place. For example, {lat, lng, tim} becomes {a, o, t}; if
     * both "lat" and "a" are present, the "lat" value wins.
     */
    void queueAnimation(String id, Map<String, Object> hmLoc) {
        Log.v("VehicleMarkersManager", "sendtoAnimationQ " + "Id " + id + " hmLoc " + hmLoc);
        // Map long keys to the short ones used internally
        if (hmLoc.containsKey("lat"))
            hmLoc.put("a", hmLoc.remove("lat"));
        if (hmLoc.containsKey("lng"))
            hmLoc.put("o", hmLoc.remove("lng"));
        if (hmLoc.containsKey("dir"))
            hmLoc.put("d", hmLoc.remove("dir"));
        if (hmLoc.containsKey("spd"))
            hmLoc.put("s", hmLoc.remove("spd"));
        if (hmLoc.containsKey("acy"))
            hmLoc.put("y", hmLoc.remove("acy"));
        if (hmLoc.containsKey("tim"))
            hmLoc.put("t", hmLoc.remove("tim"));

        // Stored even for an id with no marker, though then nothing is queued or animated.
        locationData.put(id, hmLoc);
        VehicleAnimation animation = null;
        if (animations.containsKey(id)) {
            animation = animations.get(id);
        } else {
            Marker marker = markersById.get(id);
            if (marker != null) {
                Float accuracy = getFloat(hmLoc, "y");
                animation = new VehicleAnimation(map, marker, accuracy);
                animations.put(id, animation);
            }
        }

        if (animation != null)
            animation.enqueue(hmLoc);
    }

    /**
     * Hides or shows both the marker and the accuracy circle. While hidden, enqueue drops new
     * updates.
     */
    public void setVehicleVisible(String id, boolean visible) {
        VehicleAnimation animation = animations.get(id);
        if (animation != null) {
            Marker marker = animation.marker;
            Circle circle = animation.circle;
            if (circle != null)
                circle.setVisible(visible);
            if (marker != null)
                marker.setVisible(visible);
        }
    }

    public void setVehicleInfo(JSONObject vehicleInfo) {
        this.vehicleInfo = vehicleInfo;
    }

    /**
     * The head of pending is the entry being played, held in currentData. An animated entry leaves
     * the queue only when moveAnimation finishes, while jumps and invalid entries leave it at
     * once.
     */
    private class VehicleAnimation {
        private final GoogleMap map;
        /**
         * Marks both labels stale; updateLabels posts it on the outer handler 60 s after a fresh
         * update, and removes any earlier posting first.
         */
        private Runnable resetColor = new Runnable() {
            @Override
            public void run() {
                timeView.setBackgroundResource(DrawableIds.labelBackgroundStale);
                speedView.setBackgroundResource(DrawableIds.labelBackgroundStale);
            }
        };
        private Handler handler = new Handler();
        private Marker marker;
        private Circle circle;
        CircleOptions circleOptions;
        private ArrayList<Map<String, Object>> pending = new ArrayList<>();
        Map<String, Object> currentData;
        // True while moveAnimation runs for the head entry.
        private boolean moving = false;

        /**
         * Blends latitude and longitude linearly using the interpolated fraction and re-posts
         * itself every 50 ms. At t = 1 it snaps to the target, records the entry's timestamp,
         * drops the head and plays the next entry.
         */
        private PositionAnimation moveAnimation = new PositionAnimation() {
            @Override
            public void run() {

                long elapsed = SystemClock.uptimeMillis() - startTime;
                float t = interpolator.getInterpolation((float) elapsed / getDuration());
                // t = 0 is the old point and t = 1 the new one.
                double lng = t * toPosition.longitude + (1 - t) * fromPosition.longitude;
                double lat = t * toPosition.latitude + (1 - t) * fromPosition.latitude;
                LatLng position = new LatLng(lat, lng);
                marker.setPosition(position);
                circle.setCenter(position);

                // Follow the selected vehicle unless the user is moving the camera
                if (marker.equals(selectedMarker) && map.getCameraPosition().zoom > 8 && cameraReason != GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    // With a start zoom of 12 and t = 0.5, the zoom is 0.5 × 15.5 + 0.5 × 12 =
                    // 13.75, so the camera eases toward 15.5 over the move.
                    float zoomValue = t * 15.5f + (1 - t) * zoomLevel;
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoomValue));
                }

                if (t < 1.0d) {
                    handler.postDelayed(this, 50);
                } else {
                    marker.setPosition(toPosition);
                    moving = false;
                    lastTimestamp = (Long) currentData.get("t");
                    pending.remove(0);
                    playAnimation();
                }
            }
        };

        /**
         * Blends rotation from the start angle to the end angle, re-posting every 20 ms until t
         * reaches 1, and then sets the exact end rotation.
         */
        private RotationAnimation bearingAnimation = new RotationAnimation() {
            @Override
            public void run() {

                long elapsed = SystemClock.uptimeMillis() - startTime;
                float t = interpolator.getInterpolation((float) elapsed / duration);

                float rotation = t * endRotation + (1 - t) * startAngle;
                marker.setRotation(rotation);
                if (t < 1.0d) {
                    handler.postDelayed(this, 20);
                } else {
                    marker.setRotation(endRotation);
                }
            }
        };

        /**
         * The circle has a translucent blue fill (alpha 20 of 255) and no stroke, and starts at
         * the marker; the radius is set only when an accuracy is given.
         */
        public VehicleAnimation(GoogleMap map, Marker marker, Float accuracy) {

            this.map = map;
            this.marker = marker;
            circleOptions = new CircleOptions();
            circleOptions.fillColor(Color.argb(20, 0, 0, 255));
            circleOptions.strokeWidth(0);
            if (accuracy != null)
                circleOptions.radius(accuracy);
            circleOptions.center(this.marker.getPosition());
            this.circle = map.addCircle(circleOptions);
        }

        /**
         * Metres between the two points, using Location.distanceTo.
         */
        private float distanceBetween(LatLng A, LatLng B) {
            Location locationA = new Location("A");
            locationA.setLatitude(A.latitude);
            locationA.setLongitude(A.longitude);

            Location locationB = new Location("B");
            locationB.setLatitude(B.latitude);
            locationB.setLongitude(B.longitude);

            return locationA.distanceTo(locationB);
        }

        /**
         * Initial bearing in degrees east of true north, from Location.bearingTo, within -180 to
         * 180.
         */
        private float bearingBetween(LatLng A, LatLng B) {
            Location locationA = new Location("A");
            locationA.setLatitude(A.latitude);
            locationA.setLongitude(A.longitude);

            Location locationB = new Location("B");
            locationB.setLatitude(B.latitude);
            locationB.setLongitude(B.longitude);

            return locationA.bearingTo(locationB);
        }

        /**
         * The head entry is handled by distance from the marker: above 10 m and up to 400 m,
         * position and rotation are animated; above 400 m the marker jumps and turns to the
         * bearing; at 10 m or less it jumps and keeps its rotation. For example, 250 m animates, 5
         * m jumps in place and 1 km jumps and turns. Entries without Double coordinates are
         * dropped.
         */
        private void playAnimation() {
            Log.v("VehicleAnimationContext", "playAnimation  " + pending);

            if (pending.size() == 0)
                return;

            currentData = pending.get(0);

            Double lat = null;
            Double lng = null;
            Object oLat = currentData.get("a");
            Object oLng = currentData.get("o");

            if (oLat instanceof Double && oLng instanceof Double) {
                lat = (Double) oLat;
                lng = (Double) oLng;
            }

            if ((lat != null) && (lng != null)) {
                final double latNewLocation = lat;
                final double lngNewLocation = lng;

                final LatLng latlngNewLocation = new LatLng(latNewLocation, lngNewLocation);
                Log.v("VehicleAnimationContext", " latlngNewLocation " + latlngNewLocation);
                // Removing pending callbacks first keeps two copies of the move from running on
                // the handler.
                handler.removeCallbacks(moveAnimation);

                moveAnimation.startTime = SystemClock.uptimeMillis();

                // After stopAnimations this can be a point partway along an earlier move, so the
                // next move starts from there.
                LatLng latlngLastMarkerLocation = marker.getPosition();
                Float accuracy = getFloat(currentData, "y");
                // The circle is placed at the old position and resized; moveAnimation then carries
                // it along with the marker.
                if (accuracy != null) {
                    if (circle == null) {
                        circleOptions.center(latlngLastMarkerLocation);
                        circleOptions.radius(accuracy);
                        circle = map.addCircle(circleOptions);
                    } else {
                        circle.setCenter(latlngLastMarkerLocation);
                        circle.setRadius(accuracy);
                    }

                }

                float distanceMeters = distanceBetween(latlngLastMarkerLocation, latlngNewLocation);
                float bearing = bearingBetween(latlngLastMarkerLocation, latlngNewLocation);

                // Animate moderate moves; jump for tiny or very large ones
                if ((distanceMeters > 10) && (distanceMeters <= 400)) {
                    bearingAnimation.animateRotation(marker.getRotation(), bearing, true);
                    handler.post(bearingAnimation);

                    moveAnimation.fromPosition = latlngLastMarkerLocation;
                    moveAnimation.toPosition = latlngNewLocation;
                    // With a backlog, each queued move takes a fixed 3000 ms; a single entry gets
                    // a duration from its timestamp.
                    if (pending.size() > 1)
                        moveAnimation.setDuration(3000);
                    else
                        moveAnimation.updateDuration((Long) currentData.get("t"));

                    // The start zoom used by moveAnimation when it blends the follow zoom.
                    moveAnimation.zoomLevel = map.getCameraPosition().zoom;

                    cameraReason = -1;
                    moving = true;
                    handler.post(moveAnimation);

                    if (marker.equals(selectedMarker)) {
                        updateLabels(currentData, resetColor);
                    }
                    // The head stays in pending; moveAnimation removes it and continues the queue
                    // when it ends.
                    return;
                }


                if (distanceMeters > 400) {
                    marker.setPosition(latlngNewLocation);
                    marker.setRotation(bearing);
                    circle.setCenter(latlngNewLocation);

                    if (marker.equals(selectedMarker)) {
                        map.animateCamera(CameraUpdateFactory.newLatLng(latlngNewLocation));
                        updateLabels(currentData, resetColor);
                    }
                } else {
                    marker.setPosition(latlngNewLocation);
                    circle.setCenter(latlngNewLocation);
                    if (marker.equals(selectedMarker)) {
                        map.animateCamera(CameraUpdateFactory.newLatLng(latlngNewLocation));
                        updateLabels(currentData, resetColor);
                    }
                }
            }

            // Dropped or jumped entries go at once, and the recursion goes one level deeper for
            // each consecutive such entry.
            pending.remove(0);
            playAnimation();
        }

        /**
         * Only the runnables are cancelled; pending and the head entry are kept.
         */
        private void stopAnimations() {
            moving = false;
            handler.removeCallbacks(moveAnimation);
            handler.removeCallbacks(bearingAnimation);
        }

        /**
         * Updates for a hidden marker are discarded, not queued.
         */
        public void enqueue(Map<String, Object> hmLoc) {
            if (!marker.isVisible())
                return;
            pending.add(hmLoc);
            // While the camera flight from animateCamera runs, entries are only queued; playback
            // starts with the next enqueue after it ends. While a move runs, it plays the queue on
            // when it finishes.
            if (!animating && !moving)
                playAnimation();
        }
    }

    /**
     * Passes no resetColor, so selecting a vehicle sets the label colours without scheduling the
     * 60 s stale reset.
     */
    private void refreshLabels(String id) {
        if (locationData == null)
            return;
        Map<String, Object> map = locationData.get(id);
        if (map != null)
            updateLabels(map, null);
    }

    /**
     * Label colour follows data age: under 60 s is fresh, under 15 min is stale, otherwise old.
     * For example, data from 90 s ago is stale. A future timestamp gives a negative difference and
     * counts as fresh.
     */
    private void updateLabels(Map<String, Object> data, Runnable resetColor) {
        if (data.containsKey("t")) {
            // "t" is read as milliseconds since the epoch and must be a Long.
            long time = (Long) data.get("t");
            timeView.setText(formatTime(time));
            timeView.setVisibility(View.VISIBLE);
            long current = Calendar.getInstance().getTimeInMillis();
            long diff = current - time;
            if (diff < 60 * 1000) {
                timeView.setBackgroundResource(DrawableIds.labelBackgroundFresh);
                speedView.setBackgroundResource(DrawableIds.labelBackgroundFresh);
                if (resetColor != null) {
                    handler.removeCallbacks(resetColor);
                    handler.postDelayed(resetColor, 60 * 1000);
                }
            } else if (diff < 15 * 60 * 1000) {
                timeView.setBackgroundResource(DrawableIds.labelBackgroundStale);
                speedView.setBackgroundResource(DrawableIds.labelBackgroundStale);
            } else {
                timeView.setBackgroundResource(DrawableIds.labelBackgroundOld);
                speedView.setBackgroundResource(DrawableIds.labelBackgroundOld);
            }
        } else {
            timeView.setVisibility(View.GONE);
        }
        if (data.containsKey("s")) {
            speedView.setVisibility(View.VISIBLE);
            // "s" is in m/s: 5 m/s × 3.6 = 18 km/h, shown rounded. 0.2 m/s gives 0.72, which is
            // kept to two decimals because it is below 1.
            Double kmph = getDouble(data, "s") * 3.6;
            if (kmph >= 1) {
                speedView.setText(Math.round(kmph) + " km/h");
            } else {
                speedView.setText(((double) Math.round(kmph * 100) / 100) + " km/h");
            }
        } else {
            speedView.setVisibility(View.GONE);
        }
    }

    /**
     * Same exact-class matching as getFloat, but widened to Double; a missing key or any other
     * type gives null.
     */
    private Double getDouble(Map<String, Object> map, String key) {
        if (map.containsKey(key)) {
            Object value = map.get(key);
            if (Float.class == value.getClass()) {
                return ((Float) value).doubleValue();
            } else if (Integer.class == value.getClass()) {
                return ((Integer) value).doubleValue();
            } else if (Double.class == value.getClass()) {
                return (Double) value;
            }
        }
        return null;
    }

    /**
     * Toggles only the marker, not the accuracy circle, unlike setVehicleVisible. Returns false
     * for an unknown id.
     */
    boolean showVehicle(String strId, Boolean show) {
        Marker marker = markersById.get(strId);
        Log.v("VehicleMarkersManager", "marker " + marker + "strId " + strId);
        if (marker == null)
            return false;
        if (show) {
            if (!marker.isVisible())
                marker.setVisible(true);
        } else {
            marker.setVisible(show);
        }
        return true;
    }

    /**
     * Selects without moving the camera, unlike focusVehicle; an unknown id clears the selection.
     */
    void selectVehicle(String id) {
        selectedMarker = markersById.get(id);
        refreshLabels(id);
    }
}

/*
 * Drives the vehicle tracker and route info screens against a fixture school. setUp registers the
 * school and sets the school code and user id shared through AppContainer. Each test stores
 * vehicles, location fixes, schedules and routes under the school's data path, launches the
 * tracker with optional extras and waits for the map. It then checks markers, polylines, the
 * camera, header texts and started activities, reading private fields of the activity, map and
 * markers by reflection. The ETA test also runs a ReportServer with past runs, stopped in finally.
 */
package com.solravex.vtlib;

import static com.brimero.school.Fixtures.map;
import static com.brimero.school.Fixtures.put;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brimero.school.Fixtures;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import vees.ReportServer;

/** The tracker screen, routes on the map, the ETA and the route info screen. */
@RunWith(RobolectricTestRunner.class)
public class TrackingJobsTest {

    /**
     * CODE is the school code. MIN and DAY are in milliseconds and are used to place records in
     * time.
     */
    static final String CODE = "greenfield";
    static final long MIN = 60000;
    static final long DAY = 24 * 60 * MIN;
    private String school;

    @Before
    public void setUp() {
        Fixtures.reset();
        school = Fixtures.school(CODE, "gfdata");
        AppContainer.setGapnId(CODE);
        AppContainer.setUserId("uparent");
    }

    /**
     * Current local time as minutes since midnight, the unit window() takes.
     */
    static int now() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /**
     * Splits a minute of the day into "h" and "m", with the length in "d". floorDiv and floorMod
     * keep a negative start valid: 485 gives 8 and 5, and -1 gives -1 and 59 rather than 0 and -1.
     */
    static Map<String, Object> window(int start, int minutes) {
        return map("h", (long) Math.floorDiv(start, 60), "m", (long) Math.floorMod(start, 60), "d", (long) minutes);
    }

    /**
     * All stops share one longitude, so only the latitude tells them apart.
     */
    static Map<String, Object> stop(String id, String tag, long type, double lat) {
        return map("id", id, "tag", tag, "type", type, "lat", lat, "lng", 77.5123);
    }

    /**
     * Records one past pickup run of bus7. p1 comes first, at start with flag 2. Then halfMinutes
     * entries pair up per stop: entries 0 and 1 go to p2, entries 2 and 3 to p3, and so on. Each
     * entry sits at start plus that many half minutes, with flags alternating 1 and 2. With 8, 12,
     * 22, 24, 40, p2 gets +4 and +6 minutes, p3 gets +11 and +12, and p4 gets +20 with flag 1
     * only.
     */
    static void run(ReportServer server, long start, long... halfMinutes) {
        server.addVisit("bus7", "p", CODE, "p1", start, 2);
        for (int i = 0; i < halfMinutes.length; i++) {
            server.addVisit("bus7", "p", CODE, "p" + (i / 2 + 2), start + halfMinutes[i] * MIN / 2, i % 2 + 1);
        }
    }

    private static Map<String, Object> bus(String id) {
        return map("id", id, "route", "Route " + id, "type", 1L, "name", "Driver " + id, "desc", "Main road",
                "busno", "KA-" + id, "mobile", "9845012345", "dpurl", "drawable://" + R.drawable.ic_bus);
    }

    /**
     * One fix under "l1", with latitude "a", longitude "o", speed "s" and time "t". The header
     * shows the speed times 3.6 in km/h, so 2.5 shows 9 and 10.5 shows 38 after rounding 37.8.
     */
    private static Map<String, Object> fix(double lat, double speed, long time) {
        return map("l1", map("a", lat, "o", 77.5946, "d", 90.5, "s", speed, "y", 12.5, "t", time));
    }

    /**
     * Reads a field declared on the object's own class; inherited fields are not found, and a
     * missing field fails the test. The cast is unchecked, so a wrong type fails at the caller.
     */
    private static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Extras come as key, value pairs; an odd count throws.
     */
    private static ActivityController<VehicleTrackerActivity> start(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VehicleTrackerActivity.class);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(VehicleTrackerActivity.class, intent).setup();
    }

    private static VehicleTrackerActivity launch(String... extras) {
        return start(extras).get();
    }

    /**
     * The activity's map field stays null until the map is ready, which callers wait for.
     */
    private static GoogleMap googleMap(VehicleTrackerActivity activity) {
        return field(activity, "map");
    }

    /**
     * Returns null both before the map exists and when no marker has the title, so it can be
     * polled inside await.
     */
    private static Marker marker(VehicleTrackerActivity activity, String title) {
        if (googleMap(activity) == null) return null;
        for (Marker m : googleMap(activity).getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Calendar is lenient, so minutes past 59 roll into hours: 605 formats as 10:05 AM, and a
     * negative value rolls back into the previous day.
     */
    private static String clock(int minuteOfDay) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, minuteOfDay);
        return new SimpleDateFormat("h:mm a").format(c.getTime());
    }

    /** Launches with bus7 selected, its route and the user's stops on it; bus8 is shown too when asked. */
    private VehicleTrackerActivity launchWithRoute(int pickupStart, int dropStart, boolean alsoShowBus8) {
        // The 3-minute pickup window started a minute ago, so it is active; the drop window starts
        // two hours later and is not. The untitled point between p1 and p2 has no id, so it shapes
        // the line without being a numbered stop. The user's stops are p3 on pickup and d2 on
        // drop.
        put(school + "Data/Vehicles", map("buses", asList(bus("bus7"), bus("bus8"))));
        put(school + "DLoc/bus7", fix(12.9716, 2.5, System.currentTimeMillis()));
        put(school + "DCnf/bus7", map("asc", map("proute", window(pickupStart, 3), "droute", window(dropStart, 60))));
        put(school + "Data/Routes/bus7/p", asList(stop("p1", "School", 1, 12.91), map("lat", 12.915, "lng", 77.51),
                stop("p2", "Oak St", 3, 12.92), stop("p3", "Elm St", 3, 12.93), stop("p4", "Lake Rd", 4, 12.94)));
        put(school + "Data/Routes/bus7/d", asList(stop("d1", "Lake Rd", 3, 12.94), stop("d2", "Elm St", 3, 12.93)));
        VehicleTrackerActivity activity = launch("SHOWONLY", alsoShowBus8 ? "[\"bus7\",\"bus8\"]" : "[\"bus7\"]",
                "PICKUPDROPPOINTS", "{\"bus7\":{\"p\":\"p3\",\"d\":\"d2\"}}");
        // A drawn polyline shows that the schedule and the route have both loaded.
        Fixtures.await(() -> googleMap(activity) != null && !googleMap(activity).getPolylines().isEmpty());
        return activity;
    }

    /**
     * Vehicles placed, SHOWONLY filter, ZOOMTO selection, live moves with labels, a move not
     * cut short by the next fix, login states, no updates once closed.
     */
    @Test
    public void trackerPlacesFiltersSelectsAndFollowsVehicles() {
        long time = System.currentTimeMillis();
        put(school + "Data/Vehicles", map("buses", asList(bus("bus7"), bus("bus8"), bus("bus9"))));
        put(school + "DLoc/bus7", fix(12.9716, 2.5, time));
        put(school + "DLoc/bus8", fix(12.9816, 2.5, time));
        put(school + "DLoc/bus9", fix(12.9916, 2.5, time));
        // DLin holds bus9's login state; setting it to false later hides the marker.
        put(school + "DLin/bus9", true);
        ActivityController<VehicleTrackerActivity> tracker = start("SHOWONLY", "[\"bus7\",\"bus9\"]", "ZOOMTO", "bus9");
        VehicleTrackerActivity activity = tracker.get();
        // Waiting for the last vehicle's marker and then idling lets every location listener
        // deliver before the checks.
        Fixtures.await(() -> marker(activity, "Route bus9") != null);
        Fixtures.idle();
        // bus8 is outside SHOWONLY, so its marker exists but is hidden.
        assertFalse(marker(activity, "Route bus8").isVisible());
        assertTrue(marker(activity, "Route bus7").isVisible());
        // ZOOMTO selects bus9, so the camera centres on it and the header shows its speed, 2.5 *
        // 3.6 = 9 km/h.
        assertEquals(12.9916, googleMap(activity).getCameraPosition().target.latitude, 1e-9);
        assertEquals("9 km/h", text(activity, R.id.sub_header_text));

        put(school + "DLoc/bus9", fix(13.0416, 10.5, time + 5000));
        Fixtures.idle();
        assertEquals(13.0416, marker(activity, "Route bus9").getPosition().latitude, 1e-9);
        assertEquals("38 km/h", text(activity, R.id.sub_header_text));
        assertEquals(new SimpleDateFormat("dd MMM, hh:mm:ss a").format(new Date(time + 5000)), text(activity, R.id.header_text));

        // Two fixes 2 seconds apart. After 5.5 seconds of idling, the marker is still short of the
        // first of them, so a new fix continues the running move instead of jumping to the latest
        // point.
        put(school + "DLoc/bus9", fix(13.0426, 5, time + 8000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        put(school + "DLoc/bus9", fix(13.0436, 5, time + 10000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(marker(activity, "Route bus9").getPosition().latitude < 13.0426);

        put(school + "DLin/bus9", false);
        Fixtures.idle();
        assertFalse(marker(activity, "Route bus9").isVisible());
        put(school + "DLin/bus9", true);
        Fixtures.idle();
        assertTrue(marker(activity, "Route bus9").isVisible());

        // After 20 seconds the marker has settled at 13.0436. Once the screen is destroyed, a
        // later fix must not move it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        activity.finish();
        tracker.pause().stop().destroy();
        put(school + "DLoc/bus9", fix(13.1416, 5, time + 30000));
        Fixtures.idle();
        assertEquals(13.0436, marker(activity, "Route bus9").getPosition().latitude, 1e-9);
    }

    /** First vehicle selected, map type dialog, locate-me, zoom broadcast, route info button. */
    @Test
    public void trackerMapTypeLocateMeZoomBroadcastAndRouteInfo() {
        long time = System.currentTimeMillis();
        put(school + "Data/Vehicles", map("buses", asList(bus("bus7"), bus("bus9"))));
        put(school + "DLoc/bus7", fix(12.9716, 2.5, time));
        put(school + "DLoc/bus9", fix(12.9916, 2.5, time));
        put(school + "Data/Admin/Preference", map("radius", 100L));
        // Without SHOWONLY or ZOOMTO, every vehicle is shown and the first listed, bus7, is
        // selected.
        VehicleTrackerActivity activity = launch();
        Fixtures.await(() -> marker(activity, "Route bus9") != null);
        Fixtures.idle();
        GoogleMap map = googleMap(activity);
        assertEquals(12.9716, map.getCameraPosition().target.latitude, 1e-9);

        // The long-click listener is taken from the map object and called directly, which opens
        // the map type dialog; item 1 selects satellite.
        GoogleMap.OnMapLongClickListener longClick = field(map, "onMapLongClickListener");
        longClick.onMapLongClick(new LatLng(12.9, 77.5));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // The tracker has already asked for location with request code 200. The grant, an enabled
        // GPS provider and a simulated fix must all be in place before locate-me has a position.
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.onRequestPermissionsResult(200, permissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.9555);
        location.setLongitude(77.5555);
        location.setTime(time);
        shadowOf(manager).simulateLocation(location);
        Fixtures.idle();
        activity.findViewById(R.id.locate_button).performClick();
        // Locate-me adds a marker titled with my_location at the fix and zooms the camera to 15.
        Marker me = marker(activity, activity.getString(R.string.my_location));
        assertEquals(12.9555, me.getPosition().latitude, 1e-9);
        assertEquals(15, map.getCameraPosition().zoom, 0);

        // ZOOMTO in the local broadcast moves both selection and camera to bus9, which the route
        // info button then passes as ExtraDriverId.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("event_zoom_to_vehcle").putExtra("ZOOMTO", "bus9"));
        Fixtures.idle();
        assertEquals(12.9916, map.getCameraPosition().target.latitude, 1e-9);
        activity.findViewById(R.id.route_info_button).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("bus9", info.getStringExtra("ExtraDriverId"));
    }

    /** Mistake: an unknown school code shows the connect error alert. */
    @Test
    public void unknownSchoolCodeShowsTheConnectError() {
        // An unknown code makes the connection fail, and the tracker reports this in an alert
        // dialog.
        AppContainer.setGapnId("nosuchschool");
        VehicleTrackerActivity activity = launch();
        String message = activity.getString(R.string.connect_error_message);
        Fixtures.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    /** The active pickup route drawn with numbered stops, the user's highlighted; the inactive drop route not. */
    @Test
    public void activeScheduleDrawsTheRouteWithNumberedAndHighlightedStops() {
        VehicleTrackerActivity activity = launchWithRoute(now() - 1, now() + 120, false);
        Polyline line = googleMap(activity).getPolylines().get(0);
        // Five points: the four stops plus the untitled point.
        assertEquals(5, line.getPoints().size());
        List<String> titles = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        for (Marker m : googleMap(activity).getMarkers()) {
            // Stop markers have titles such as "3. Elm St"; every other marker is skipped.
            if (!m.getTitle().matches("\\d+\\. .+")) continue;
            titles.add(m.getTitle());
            // The drawable resource id is read from the marker's icon descriptor by reflection.
            icons.add(field(field(m, "icon"), "resourceId"));
        }
        assertEquals(asList("1. School", "2. Oak St", "3. Elm St", "4. Lake Rd"), titles);
        // The type 1 stop p1 gets the pickup icon, the user's p3 gets the selected icon, and the
        // others get the plain stop icon.
        assertEquals(asList(R.drawable.ic_pickup, R.drawable.ic_stop, R.drawable.ic_stop_selected, R.drawable.ic_stop), icons);
    }

    /**
     * An arrival record and past runs give the ETA at the user's stop; a record of another
     * shown vehicle at a stop off the selected route gives none; a record of another day hides it.
     */
    @Test
    public void arrivalRecordGivesTheEtaAtTheUsersStop() throws Exception {
        long now = System.currentTimeMillis();
        ReportServer server = new ReportServer();
        // One run a week before now, served on port 18080, supplies the travel times the ETA is
        // based on.
        run(server, now - 7 * DAY, 8, 12, 22, 24, 40);
        server.start(18080);
        try {
            VehicleTrackerActivity activity = launchWithRoute(now() - 1, now() + 120, true);
            View eta = activity.findViewById(R.id.eta_text);
            // An arrival record: bus7 at p2 on the pickup route, timed now.
            put(school + "DAex/bus7", map("ti", now, "si", "p2", "rt", "p", "tt", 1L));
            Fixtures.await(() -> eta.getVisibility() == View.VISIBLE);
            // Seven minutes matches the recorded run's gap between p2 at +4 minutes and the user's
            // stop p3 at +11.
            assertEquals("ETA: " + new SimpleDateFormat("hh:mm a").format(new Date(now + 7 * MIN)), text(activity, R.id.eta_text));
            // bus8 is shown, but x9 is not on bus7's route, so the ETA stays as it was.
            put(school + "DAex/bus8", map("ti", now, "si", "x9", "rt", "p", "tt", 1L));
            Fixtures.idle();
            assertEquals(View.VISIBLE, eta.getVisibility());

            // A record from a day earlier hides the ETA.
            put(school + "DAex/bus7", map("ti", now - DAY, "si", "p2", "rt", "p", "tt", 1L));
            Fixtures.idle();
            assertEquals(View.GONE, eta.getVisibility());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }

    /** Route info: details, stops or description, schedule windows, photo enlarge, call after the grant. */
    @Test
    public void routeInfoShowsDetailsScheduleAndCallsTheDriver() {
        int pickup = now() - 1;
        int drop = now() + 120;
        VehicleTrackerActivity tracker = launchWithRoute(pickup, drop, false);
        // The intent the tracker started is passed to the route info screen unchanged, so the
        // screen sees the same extras.
        tracker.findViewById(R.id.route_info_button).performClick();
        RouteInfoActivity activity = Robolectric.buildActivity(RouteInfoActivity.class,
                shadowOf(tracker).getNextStartedActivity()).setup().get();
        assertEquals("Driver bus7", text(activity, R.id.route_driver_name));
        assertEquals("KA-bus7", text(activity, R.id.route_bus_number));
        assertEquals("Route bus7", text(activity, R.id.route_name));
        // The untitled route point is not listed, and every stop line ends with a newline.
        assertEquals("1. School\n2. Oak St\n3. Elm St\n4. Lake Rd\n", text(activity, R.id.route_stops));
        assertEquals("Main road", text(activity, R.id.route_drop_stops));
        // These are the windows set by launchWithRoute: pickup lasts 3 minutes and drop lasts 60.
        assertEquals(clock(pickup) + " - " + clock(pickup + 3), text(activity, R.id.route_pickup_time));
        assertEquals(clock(drop) + " - " + clock(drop + 60), text(activity, R.id.route_drop_time));

        ImageView full = activity.findViewById(R.id.route_driver_photo_full);
        // The full-size photo loads asynchronously. Tapping the small photo shows it, and back
        // hides it.
        Fixtures.await(() -> full.getDrawable() != null);
        activity.findViewById(R.id.route_driver_photo).performClick();
        assertEquals(View.VISIBLE, full.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, full.getVisibility());

        activity.findViewById(R.id.route_call_button).performClick();
        String[] call = {Manifest.permission.CALL_PHONE};
        assertEquals(call[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Clearing earlier started activities makes the null check below mean only that a denial
        // starts no call.
        shadowOf(activity).clearNextStartedActivities();
        activity.onRequestPermissionsResult(200, call, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(call);
        // After the grant, the call intent dials the mobile number set in bus().
        activity.onRequestPermissionsResult(200, call, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:9845012345", dial.getDataString());
    }
}

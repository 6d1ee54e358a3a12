/*
 * Exercises the main screen: its web home page and link handling, the drawer and options menu, and
 * the bus tracking entry built from the parent's routes. The launch helper builds MainActivity and
 * idles so work posted during start settles. openConnected writes the school code, ISD code and
 * mobile into prefs, seeds and connects the school, and writes the given path/value pairs under
 * its data path. Only then does it launch, because the screen reads that data on start and resume.
 * openTracking waits for the track item before clicking it, and stops reduces the tracker's
 * pickup/drop JSON to a short string for comparison.
 */
package com.brimero.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.brimero.school.activities.AnnouncementsListActivity;
import com.brimero.school.activities.HelpActivity;
import com.brimero.school.activities.LoginActivity;
import com.brimero.school.activities.MainActivity;
import com.brimero.school.activities.SettingsActivity;
import com.brimero.school.activities.SplashScreenActivity;
import com.brimero.school.activities.UserProfileActivity;
import com.brimero.school.app.TheApp;
import com.google.android.material.navigation.NavigationView;
import com.solravex.vtlib.AppContainer;
import com.solravex.vtlib.VehicleTrackerActivity;
import com.solravex.vtschool.R;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen, and opening bus tracking from it, with the show-only and pickup/drop rules. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {

    @Before
    public void setUp() {
        // Reset before each test, so a school connected in one test cannot change which home page
        // the next one loads.
        Fixtures.reset();
    }

    private static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling the main looper lets work posted during create and resume finish before the
        // caller asserts.
        Fixtures.idle();
        return controller;
    }

    /** Opens the main screen connected to the school, as accepting the terms after login does. */
    private static MainActivity openConnected(String code, Object... pathsAndValues) {
        TheApp.getAppPrefs().putString("pref_gapn", code);
        TheApp.getAppPrefs().putString("pref_user_mobile_isd_code", "+91");
        TheApp.getAppPrefs().putString("pref_user_mobile", "9876543210");
        // Fixtures.school returns the school's data path; the pairs below are written relative to
        // it.
        String school = Fixtures.school(code, code + "data");
        Fixtures.connect(code);
        // The varargs alternate path and value, so an odd count throws on pathsAndValues[i + 1];
        // for example Data/Routes/bus7 with a map is stored at the data path plus
        // Data/Routes/bus7.
        for (int i = 0; i < pathsAndValues.length; i += 2) Fixtures.put(school + pathsAndValues[i], pathsAndValues[i + 1]);
        return launch().get();
    }

    private static Object stop(String id, String tag) {
        // Every stop here has type s and the same coordinates; only id and tag differ and matter
        // to the assertions.
        return Fixtures.map("id", id, "tag", tag, "type", "s", "lat", 12.9716, "lng", 77.5946);
    }

    /** Default page without a school page, the school's page once connected, links handed out, version shown. */
    @Test
    public void homePageLinksAndVersion() {
        MainActivity plain = launch().get();
        // With no school connected, the web view falls back to the DefaultHomePage string.
        assertEquals(plain.getString(R.string.DefaultHomePage), shadowOf((WebView) plain.findViewById(R.id.webMain)).getLastLoadedUrl());
        Fixtures.school("greenfield", "gfdata");
        Fixtures.connect("greenfield");
        // Once the school is connected, a newly launched screen loads the school's own page
        // instead.
        MainActivity activity = launch().get();
        WebView web = activity.findViewById(R.id.webMain);
        assertEquals("https://greenfield.example.com/", shadowOf(web).getLastLoadedUrl());
        assertEquals("Version 1.0", ((TextView) ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.txtVersion)).getText().toString());

        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        // The client handles mailto links itself: it returns true and starts a send intent whose
        // only recipient is the address.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:office@greenfield.example.com"));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("[office@greenfield.example.com]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // tel and whatsapp links both become view intents carrying the unchanged URL as their
        // data.
        for (String url : new String[] {"tel:+919876543210", "whatsapp://send?phone=919876543210"}) {
            client.shouldOverrideUrlLoading(web, url);
            Intent view = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // An ordinary web link starts no activity and loads inside the same web view.
        client.shouldOverrideUrlLoading(web, "https://greenfield.example.com/news");
        assertNull(shadow.getNextStartedActivity());
        assertEquals("https://greenfield.example.com/news", shadowOf(web).getLastLoadedUrl());
    }

    /** Drawer items and options menu open their screens; about shows the version. */
    @Test
    public void drawerAndMenuOpenScreens() {
        MainActivity activity = launch().get();
        ShadowActivity shadow = shadowOf(activity);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // items and screens are parallel arrays, so entry i of one must match entry i of the
        // other.
        int[] items = {R.id.mnuAnnoucements, R.id.mnuChangeGAPN, R.id.mnuSettings, R.id.mnuAccount};
        Class<?>[] screens = {AnnouncementsListActivity.class, LoginActivity.class, SettingsActivity.class, UserProfileActivity.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
        shadow.clickMenuItem(R.id.action_help);
        Intent help = shadow.getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // Help passes the HelpUrl string to HelpActivity as an extra rather than loading it here.
        assertEquals(activity.getString(R.string.HelpUrl), help.getStringExtra("ExtraUrl"));
        shadow.clickMenuItem(R.id.action_about);
        // The about message must end with the version label, with two spaces after the colon.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Version:  1.0"));
    }

    /** On resume the parent's routes (by the last 10 digits) give saved alert stops and show tracking. */
    @Test
    public void resumeFetchesRoutesSavesAlertStopsShowsTracking() {
        // The parent entry is keyed by the ten-digit mobile; its one student rides bus7 with
        // pickup s1 and drop s2.
        MainActivity activity = openConnected("greenfield",
                "Data/Routes/bus7", Fixtures.map("p", Arrays.asList(stop("s0", "Main Gate"), stop("s1", "Lake Road")), "d", Arrays.asList(stop("s2", "Park"))),
                "Data/Parents/9876543210", Fixtures.map("asha", Fixtures.map("i", "bus7", "s", Fixtures.map("p", "s1", "d", "s2"), "n", "Asha", "r", "Route 7", "p", "")));
        // Only the chosen stops are saved, grouped by pickup p and drop d: s1 Lake Road out of the
        // two pickup stops, and s2 Park.
        String expected = "{\"p\":{\"s1\":{\"id\":\"s1\",\"tag\":\"Lake Road\"}},\"d\":{\"s2\":{\"id\":\"s2\",\"tag\":\"Park\"}}}";
        // Saving follows asynchronous reads, so the test polls until the saved JSON matches
        // exactly.
        Fixtures.await(() -> expected.equals(AppContainer.getAlertStopsJson("greenfield", "bus7")));
        // Having routes makes both the toolbar track item and the drawer bus-tracking entry
        // visible.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_track_vehicle).isVisible());
        assertTrue(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.mnuBusTracking).isVisible());
    }

    private static Intent openTracking(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The item turns visible only after routes arrive, so a click made earlier would start
        // nothing.
        Fixtures.await(() -> toolbar.getMenu().findItem(R.id.action_track_vehicle).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_track_vehicle);
        Intent tracker = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleTrackerActivity.class.getName(), tracker.getComponent().getClassName());
        return tracker;
    }

    private static String stops(JSONObject points, String vehicle) throws JSONException {
        // Joins pickup and drop ids with a slash, so a vehicle with only a pickup gives s3/ and
        // one with only a drop gives /s4; getString throws if the vehicle or either key is absent.
        return points.getJSONObject(vehicle).getString("p") + "/" + points.getJSONObject(vehicle).getString("d");
    }

    /** A guest connects to the demo school from the splash; with no mobile the main screen falls back to the demo routes. */
    @Test
    public void guestGetsTheDemoRoutes() {
        String demo = Fixtures.school("demoschool", "demodata");
        // The demo routes sit under 1234567890 rather than any user's mobile, and point to busD.
        Fixtures.put(demo + "Data/Parents/1234567890", Fixtures.map("demo", Fixtures.map("i", "busD", "s", Fixtures.map("p", "x1", "d", "x2"))));
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        splash.findViewById(R.id.btnGuestLogin).performClick();
        Fixtures.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // The intent the splash started is reused, so MainActivity starts exactly as it does after
        // a guest login.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // No mobile was set, yet the tracker is limited to busD taken from the demo routes.
        assertEquals("[\"busD\"]", openTracking(activity).getStringExtra("SHOWONLY"));
    }

    /** Without routes, bus tracking only alerts that the mobile is not registered. */
    @Test
    public void busTrackingWithoutRoutesAlertsNotRegistered() {
        MainActivity activity = launch().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.mnuBusTracking, 0);
        assertEquals(activity.getString(R.string.MobileNotRegistered), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The alert replaces starting the tracker, so no activity is queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Rules: show-only ids once in first-seen order with "a,b" split; one id gets all of "s", two split p/d. */
    @Test
    public void trackerGetsShowOnlyIdsAndPickupDropPoints() throws JSONException {
        // Three students: a rides bus7 with stops, b rides bus8 and bus9 with stops, and c rides
        // bus9 and bus7 with no stops.
        MainActivity activity = openConnected("greenfield", "Data/Parents/9876543210", Fixtures.map(
                "a", Fixtures.map("i", "bus7", "s", Fixtures.map("p", "s1", "d", "s2")),
                "b", Fixtures.map("i", "bus8,bus9", "s", Fixtures.map("p", "s3", "d", "s4")),
                "c", Fixtures.map("i", "bus9,bus7")));
        Intent tracker = openTracking(activity);
        // Each id appears once in first-seen order: bus7 from a, bus8 and bus9 from b; c adds
        // nothing new.
        assertEquals("[\"bus7\",\"bus8\",\"bus9\"]", tracker.getStringExtra("SHOWONLY"));
        JSONObject points = new JSONObject(tracker.getStringExtra("PICKUPDROPPOINTS"));
        // Three vehicles get points: a's single id takes both s1 and s2, while b's two ids split
        // them, the first taking pickup s3 and the second drop s4.
        assertEquals(3, points.length());
        assertEquals("s1/s2", stops(points, "bus7"));
        assertEquals("s3/", stops(points, "bus8"));
        assertEquals("/s4", stops(points, "bus9"));
    }
}

/*
 * Holds process-wide singletons (a DataHelper cache, a StopAlert, a PrefsStore and a
 * FirebaseConnector) and the image loader setup, and stores per-account settings and alert-stop
 * selections in PrefsStore. The current account id is kept under "pref_gapn" and appended to most
 * other preference keys, so settings, user id and alert stops are scoped to that account. init
 * must run first: it records the context that every lazy getter passes to its constructor. Methods
 * such as getGapnId and getSettingsJson read the prefs field directly, so they rely on init or
 * getPrefs having run.
 */
package com.solravex.vtlib;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

import b.transit.common.data.DataHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import app.firebase.FirebaseConnector;

public class AppContainer {

    /**
     * Set once by init; a non-null value marks initialization as done, and each service
     * constructor receives it.
     */
    private static Context appContext;

    private static DataHelper cacheStore;
    private static StopAlert dataStore;
    private static PrefsStore prefs;
    private static FirebaseConnector stopsService;

    static boolean initialized = false;

    /**
     * Copies three settings from a JSON string into keys suffixed with the current account id, and
     * stores nothing when no id is set. All three values are read before any is written, so a
     * missing or non-boolean key throws before the first put and leaves every stored setting
     * unchanged.
     */
    public static synchronized void importSettings(String strSettings) {

        try {

            JSONObject joSettings = new JSONObject(strSettings);
            String gapnId = prefs.getString("pref_gapn", "");

            if (gapnId.length() > 0) {
                boolean disableSound = joSettings.getBoolean("pref_disable_alerts_sound");
                boolean disableVibrate = joSettings.getBoolean("pref_disable_alerts_vibrate");
                boolean disableTraffic = joSettings.getBoolean("pref_disable_traffic_on_map");

                prefs.putBoolean("pref_disable_traffic_on_map" + gapnId, disableTraffic);
                prefs.putBoolean("pref_disable_alerts_sound" + gapnId, disableSound);
                prefs.putBoolean("pref_disable_alerts_vibrate" + gapnId, disableVibrate);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Creates the instance on first use; the method is synchronized, so concurrent callers share
     * one object, as with the other lazy getters here.
     */
    public static synchronized DataHelper getCacheStore() {
        if (cacheStore == null) cacheStore = new DataHelper(appContext);
        return cacheStore;
    }

    public static synchronized StopAlert getDataStore() {
        if (dataStore == null) dataStore = new StopAlert(appContext);
        return dataStore;
    }

    public static synchronized PrefsStore getPrefs() {
        if (prefs == null) prefs = new PrefsStore(appContext);
        return prefs;
    }

    public static String getGapnId() {
        return prefs.getString("pref_gapn", "");
    }

    // Pickup ("p", direction 0) and drop ("d", direction 1) alert stops of a route.
    public static synchronized String getAlertStopsJson(String gapnId, String routeId) {

        // Each direction is parsed in its own try, so a missing or unparseable entry only drops
        // that key. When nothing is stored, parsing the empty string fails and the result lacks
        // "p" or "d", down to "{}".
        JSONObject joAlertStops = new JSONObject();

        try {
            // Key example: gapnId "g1" and routeId "r7" read "pref_alert_stopsg1r70" here and
            // "pref_alert_stopsg1r71" for the drop stops.
            JSONObject jo = new JSONObject(getPrefs().getString("pref_alert_stops" + gapnId + routeId + "0", ""));
            joAlertStops.put("p", jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONObject jo = new JSONObject(getPrefs().getString("pref_alert_stops" + gapnId + routeId + "1", ""));
            joAlertStops.put("d", jo);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return joAlertStops.toString();
    }

    /**
     * Reverse of importSettings: it reads the per-account values, each defaulting to false, and
     * returns "{}" when no account id is set.
     */
    public static synchronized String getSettingsJson() {

        JSONObject joSettings = new JSONObject();
        String gapnId = prefs.getString("pref_gapn", "");
        if (gapnId.length() > 0) {
            boolean disableSound = prefs.getBoolean("pref_disable_alerts_sound" + gapnId, false);
            boolean disableVibrate = prefs.getBoolean("pref_disable_alerts_vibrate" + gapnId, false);
            boolean disableTraffic = prefs.getBoolean("pref_disable_traffic_on_map" + gapnId, false);

            try {
                joSettings.put("pref_disable_alerts_vibrate", disableVibrate);
                joSettings.put("pref_disable_alerts_sound", disableSound);
                joSettings.put("pref_disable_traffic_on_map", disableTraffic);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return joSettings.toString();
    }

    public static String getUserId() {

        String gapnId = prefs.getString("pref_gapn", "");
        return prefs.getString("pref_user_id" + gapnId, "");
    }

    public static synchronized FirebaseConnector getStopsService() {
        if (stopsService == null) stopsService = new FirebaseConnector(appContext);
        return stopsService;
    }

    /**
     * Only the first call does anything, because later calls find appContext already set. It
     * creates all four services eagerly and configures the shared ImageLoader with ARGB_8888
     * bitmaps cached in memory and on disk.
     */
    public static void init(Context context) {

        if (appContext != null) return;

        appContext = context;

        if (cacheStore == null) cacheStore = new DataHelper(appContext);
        if (prefs == null) prefs = new PrefsStore(appContext);
        if (stopsService == null) stopsService = new FirebaseConnector(appContext);
        if (dataStore == null) dataStore = new StopAlert(appContext);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        ImageLoader.getInstance().init(config);

    }

    public static void setGapnId(String gapnId) {
        prefs.putString("pref_gapn", gapnId);
    }

    /**
     * Adds or replaces the {id, tag} entry for stopId in the JSON object stored for this account,
     * route and direction, so an existing entry with the same id is overwritten. A call with an
     * empty tag stores nothing.
     */
    public static synchronized void saveAlertStop(String gapnId, String routeId, int direction, String stopId,
                                                  String stopTag) {
        try {
            if (!stopTag.isEmpty()) {
                String jsonStops = prefs.getString("pref_alert_stops" + gapnId + routeId + direction, "");
                JSONObject jo = new JSONObject();
                if (!jsonStops.isEmpty()) {
                    jo = new JSONObject(jsonStops);
                }
                JSONObject joStop = new JSONObject();
                joStop.put("id", stopId);
                joStop.put("tag", stopTag);
                jo.put(stopId, joStop);

                prefs.putString("pref_alert_stops" + gapnId + routeId + direction, jo.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Written under the account id current at call time, so setGapnId has to run first for the id
     * to land under the intended account.
     */
    public static void setUserId(String userId) {
        String gapnId = prefs.getString("pref_gapn", "");
        prefs.putString("pref_user_id" + gapnId, userId);
    }

    /**
     * Stores nothing; it builds an AlertNotifier for the given context and shows an arrival
     * notification built from the vehicle JSON.
     */
    public static void uploadSettings(Context context, JSONObject joVehicle) {

        AlertNotifier notifier = new AlertNotifier(context);
        notifier.showArrivalNotification(joVehicle);

    }
}

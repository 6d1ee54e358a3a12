/*
 * Turns one arrival message into notification text and alert options. parseResponse reads the
 * vehicle id, stop, vehicle name, time, route direction and filter type. It stops without changes
 * unless id, direction and filter type are present, then creates an AlertSettings that loads the
 * saved stop list and the sound and vibrate flags for that vehicle and direction. Results stay in
 * fields read through the getters, so each full parse replaces the previous message's values.
 */
package com.solravex.vtlib;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class StopAlert {

    protected Context context;
    private String title, displayText;
    private PrefsStore prefs;
    /**
     * gapValue is read afresh on every parse; the two labels come from string resources once, in
     * the constructor.
     */
    private String gapValue, pickupLabel, dropLabel;
    private boolean soundDisabled, vibrateEnabled;
    private boolean hasStop = false;
    /**
     * Saved stop list for the current vehicle and direction, keyed by stop id; written by the
     * AlertSettings constructor.
     */
    private JSONObject stopsJson;

    /**
     * Looked up by vehicle id in getRouteName; while empty, every route name is empty.
     */
    private JSONObject routeCache = new JSONObject();

    StopAlert(Context _context) {

        context = _context;

        pickupLabel = context.getString(ResourceKeys.pickupLabel);

        dropLabel = context.getString(ResourceKeys.dropLabel);

        prefs = AppContainer.getPrefs();
    }

    public String getDisplayText() {
        return displayText;
    }

    /**
     * Each field is read only when present; a value of the wrong type is printed and left null.
     */
    void parseResponse(JSONObject data) {

        // Appended to every preference key read for this message.
        gapValue = prefs.getString("pref_gapn", "");

        String fltDeid = null;

        if (data.has("deid")) {

            try {


                fltDeid = data.getString("deid");

            } catch (JSONException e) {

                e.printStackTrace();

            }
        }


        String stopId = null;

        if (data.has("stop")) {

            try {


                stopId = data.getString("stop");

            } catch (JSONException e) {

                e.printStackTrace();

            }
        }


        String strvehicleLabel = null;

        if (data.has("name")) {

            try {


                strvehicleLabel = data.getString("name");

            } catch (JSONException e) {

                e.printStackTrace();

            }
        }


        String strArrivalTime = null;

        if (data.has("time")) {

            try {


                strArrivalTime = data.getString("time");

            } catch (JSONException e) {

                e.printStackTrace();

            }
        }


        String routeDirection = null;

        if (data.has("route")) {

            try {


                routeDirection = data.getString("route");

            } catch (JSONException e) {

                e.printStackTrace();

            }
        }


        String filterType = null;

        if (data.has("fil")) {

            try {

                filterType = data.getString("fil");

            } catch (JSONException e) {

                e.printStackTrace();

            }
        }


        if (fltDeid == null ||

                routeDirection == null ||

                filterType == null) {

            return;
        }




        // Order matters. The AlertSettings constructor loads stopsJson from preferences, so it
        // must run before the hasStop check below.
        AlertSettings alertSetting = new AlertSettings(fltDeid, routeDirection, filterType);

        // True only when a stop list was saved for this vehicle and direction and it contains the
        // message's stop.
        hasStop = stopsJson != null && stopsJson.has(stopId);


        // Direction d uses the drop label and p the pickup label; anything else leaves displayText
        // unchanged. E.g. d, an empty route name and filter i give the drop label, two spaces,
        // then is arriving.
        if (routeDirection.compareTo("d") == 0) {

            displayText = dropLabel + " " + alertSetting.getRouteName() + " " + alertSetting.getArrivalText();


        } else if (routeDirection.compareTo("p") == 0) {

            displayText = pickupLabel + " " + alertSetting.getRouteName() + " " + alertSetting.getArrivalText();
        }


        // E.g. name Bus 12 and time 08:30 give Bus 12 @ 08:30; a missing name leaves the title
        // null.
        title = strvehicleLabel;

        if (title != null && strArrivalTime != null && !strArrivalTime.isEmpty()) {

            title += " @ " + strArrivalTime;
        }



        // Both preferences default to false, so sound and vibration are on unless turned off.
        soundDisabled = alertSetting.isSoundDisabled();

        vibrateEnabled = alertSetting.isVibrateEnabled();
    }

    public String getTitle() {
        return title;
    }

    boolean isSoundEnabled() {
        return !soundDisabled;
    }

    boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public boolean hasStop() {
        return hasStop;
    }

    /**
     * Reads the per-vehicle preferences for one message; its constructor also replaces the outer
     * stopsJson.
     */
    private class AlertSettings {

        String type;
        String route;
        String routeId;
        boolean soundDisabled, vibrateDisabled;

        AlertSettings(String strRouteId, String routeDirection, String filterType) {

            type = filterType;

            route = routeDirection;

            int direction;

            // pickup is 0, drop is 1, anything else -1
            if (routeDirection.compareTo("p") == 0)

                direction = 0;

            else

                direction = -1;


            if (routeDirection.compareTo("d") == 0)

                direction = 1;



            PrefsStore p = AppContainer.getPrefs();

            // Example: gap "2", route id "A7", drop gives the key "pref_alert_stops2A71". If
            // nothing is stored, stopsJson is cleared.
            String strStopInfoNew = p.getString("pref_alert_stops" + gapValue + strRouteId + String.valueOf(direction), "");

            soundDisabled = prefs.getBoolean("pref_disable_alerts_sound" + gapValue, false);

            vibrateDisabled = prefs.getBoolean("pref_disable_alerts_vibrate" + gapValue, false);

            routeId = strRouteId;

            stopsJson = null;

            // Unparseable text is printed and leaves stopsJson null, so hasStop is false.
            if (strStopInfoNew.length() > 0) {

                try {

                    stopsJson = new JSONObject(strStopInfoNew);

                } catch (JSONException e) {

                    e.printStackTrace();

                }
            }
        }


        /**
         * type is never null here, since parseResponse returns before construction when the filter
         * is missing. Filter l reads has reached for pickup and is arriving otherwise; an unknown
         * filter gives an empty string.
         */
        private String getArrivalText() {

            switch (type) {
                case "f":

                    return "has started from";

                case "i":

                    return "is arriving";

                case "l":

                    if (route.compareTo("p") == 0) {

                        return "has reached";
                    }

                    return "is arriving";
            }

            return "";
        }


        /**
         * Returns "" when routeCache has no entry for routeId, or when the entry has no string
         * "route".
         */
        private String getRouteName() {

            String routeName = "";

            if (routeCache != null) {

                if (routeCache.length() == 0) {
                } else {

                    if (routeCache.has(routeId)) {
                        try {

                            routeName = routeCache.getJSONObject(routeId).getString("route");

                        } catch (JSONException e) {

                            e.printStackTrace();
                        }
                    }
                }
            }


            return routeName;
        }

        boolean isSoundDisabled() {
            return soundDisabled;
        }

        /**
         * Inverts the stored flag so callers ask whether vibration is on.
         */
        boolean isVibrateEnabled() {
            return !vibrateDisabled;
        }
    }

}

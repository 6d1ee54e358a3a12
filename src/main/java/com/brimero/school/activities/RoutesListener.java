/*
 * Handles the reply to the parent's route query by rebuilding MainActivity.routes. For each route
 * with a stop object, it then saves pickup and drop alert tags through loadStop, which starts one
 * StopListener per vehicle and type. stopCache holds each vehicle's stop list keyed by vehicle id
 * followed by type, and StopListener fills it. When there are no routes under the demo GAPN, a
 * fixed demo number is queried instead through DemoRoutesListener.
 */
package com.brimero.school.activities;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.solravex.vtlib.AppContainer;
import com.brimero.school.app.TheApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RoutesListener implements ValueEventListener {
    final MainActivity mainActivity;
    Map<String, ArrayList> stopCache;

    RoutesListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        stopCache = new HashMap<>();
    }

    /**
     * On a cache hit the tag is saved at once from the cached list. The stops are fetched either
     * way, and StopListener saves the tag again from the fresh list. Type 0 is pickup and type 1
     * is drop.
     */
    private void loadStop(String vehicleId, int type, String stopId) {
        // First look into the cache
        if(stopCache.containsKey(vehicleId + type)) {
            ArrayList s = stopCache.get(vehicleId + type);
            String tag = mainActivity.findTag(stopId, s);
            AppContainer.saveAlertStop(mainActivity.gapn, vehicleId, type, stopId, tag);
        }

        TheApp.getGapnClient().fetchVehicleStops(vehicleId, new StopListener(this, type, vehicleId, stopId));
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        mainActivity.routes = new JSONArray();
        Object o = dataSnapshot.getValue();
        if(o != null) {
            Map<String, Object> map = (Map<String, Object>)o;

            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Map<String, Object> v = (Map<String, Object>)entry.getValue();

                JSONObject json = new JSONObject(v);
                mainActivity.routes.put(json);
            }
        }

        if(mainActivity.routes.length() > 0) {
            for(int i = 0; i < mainActivity.routes.length(); i++) {
                try {
                    JSONObject jsonObject = mainActivity.routes.getJSONObject(i);
                    String vids = jsonObject.getString("i");

                    if(!jsonObject.has("s"))
                        continue;

                    JSONObject stop = jsonObject.getJSONObject("s");

                    String []t = vids.split(",");
                    // One vehicle serves both pickup and drop. With two vehicles, the first does
                    // pickup and the second does drop; routes with three or more ids are skipped.
                    // A missing "p" or "d" throws and skips only the rest of that route.
                    if(t.length == 1) {
                        loadStop(t[0], 0, stop.getString("p"));
                        loadStop(t[0], 1, stop.getString("d"));
                    }
                    else if(t.length == 2) {
                        loadStop(t[0], 0, stop.getString("p"));
                        loadStop(t[1], 1, stop.getString("d"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            if (mainActivity.gapn.compareTo("demoschool") == 0) {
                TheApp.getGapnClient().getParentByPhone("1234567890", new DemoRoutesListener(this));
            }
        }

        // Only after we get the routes that bus tracking is enabled
        if(mainActivity.trackVehicleItem != null) mainActivity.trackVehicleItem.setVisible(true);
        mainActivity.busTrackingItem.setVisible(true);
    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {
    }
}

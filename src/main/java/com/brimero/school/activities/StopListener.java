/*
 * Receives one vehicle's stop lists for a pickup request (type 0, key "p") or a drop request (type
 * 1, key "d") made by RoutesListener.loadStop. The matching list is cached in the owning
 * RoutesListener under the vehicle id plus the type. The tag of stopId found by findTag is then
 * saved as the alert stop. A null snapshot, a null value or a missing key saves nothing.
 */
package com.brimero.school.activities;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.solravex.vtlib.AppContainer;

import java.util.ArrayList;
import java.util.Map;

class StopListener implements ValueEventListener {
    final RoutesListener routesListener;
    final int type;
    final String vehicleId;
    final String stopId;

    StopListener(RoutesListener routesListener, int type, String vehicleId, String stopId) {
        this.routesListener = routesListener;
        this.type = type;
        this.vehicleId = vehicleId;
        this.stopId = stopId;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if(dataSnapshot == null)
            return;
        else {
            Map<String, Object> map = (Map<String, Object>)dataSnapshot.getValue();
            if(map != null) {
                String matchTag = type == 0 ? "p" : "d";
                if(map.containsKey(matchTag)) {
                    ArrayList s = (ArrayList)map.get(matchTag);
                    // Save in cache
                    routesListener.stopCache.put(vehicleId + type, s);
                    // Find tag from array
                    // Set the alert tag in the bus tracking app container
                    String tag = routesListener.mainActivity.findTag(stopId, s);
                    AppContainer.saveAlertStop(routesListener.mainActivity.gapn, vehicleId, type, stopId, tag);
                }
            }
        }
    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {
    }
}

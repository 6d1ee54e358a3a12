/*
 * Fills MainActivity.routes from the demo account's reply, turning each child value of the
 * snapshot (itself a map) into one JSONObject. It only rebuilds the list: stop tags are not
 * resolved and menu items are not touched.
 */
package com.brimero.school.activities;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class DemoRoutesListener implements ValueEventListener {
    final RoutesListener routesListener;

    DemoRoutesListener(RoutesListener routesListener) {
        this.routesListener = routesListener;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // The list is reset before the null check, so even an empty reply leaves a non-null empty
        // list and bus tracking opens instead of showing the not-registered alert.
        routesListener.mainActivity.routes = new JSONArray();
        if(dataSnapshot == null)
            return;
        else {
            Map<String, Object> map = (Map<String, Object>)dataSnapshot.getValue();

            if(map != null) {
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    Map<String, Object> v = (Map<String, Object>)entry.getValue();

                    JSONObject json = new JSONObject(v);
                    routesListener.mainActivity.routes.put(json);
                }
            }
        }
    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {
    }
}

/*
 * Receives loaded trip records for a route and direction, or an error message.
 */
package com.solravex.vtlib;

import java.util.HashMap;

import org.json.JSONObject;

public interface RouteListener {

    void onRouteLoaded(String routeId, String direction, HashMap<Integer, JSONObject> days);

    void onError(String message);
}

/*
 * Receives the DLoc JSON from fetchLocations, or an empty error message.
 */
package app.firebase;

import org.json.JSONObject;

public interface LocationCallback {

    void onError(String msg);
    void onLocations(JSONObject vLocations);
}

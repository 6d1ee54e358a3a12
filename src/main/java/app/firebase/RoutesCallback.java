/*
 * Receives a route list tagged with its vId and direction, or an error message.
 */
package app.firebase;

import java.util.ArrayList;

public interface RoutesCallback {
    void onError(String msg);
    void onRoutesLoaded(String vId, int direction, ArrayList<Object> routes);
}

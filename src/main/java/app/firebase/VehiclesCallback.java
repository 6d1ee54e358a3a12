/*
 * Receives the Data/Vehicles map, or null when that node is empty.
 */
package app.firebase;

import java.util.HashMap;

public interface VehiclesCallback  {

    void onVehicles(HashMap<String,Object> vList);
}

/*
 * Shows a map of tracked vehicles, lets the user pick one, draws the pickup and drop routes whose
 * schedules are active for it, and shows an estimated arrival time at the user's stored stop. On
 * create it reads launch extras and stored preferences, builds the views, starts the location
 * client and connects to the stops service. Once connected it fetches the vehicle list and then
 * the last known locations; these place markers, rebuild the ordered list, pick a vehicle and
 * subscribe to live location and arrival streams. Picking a vehicle by spinner, route button,
 * marker tap or broadcast ends in selectVehicle, which reloads the stored stops, clears and
 * refetches routes and refreshes the ETA. The asynchronous callbacks share vehiclesById, vehicles,
 * subscribedIds, selectedVehicleId, routeType and stopIds, and no vehicle marker is placed before
 * onMapReady stores the map.
 */
package com.solravex.vtlib;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.client.DataSnapshot;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import app.firebase.ConnectionListener;
import app.firebase.LoginStateListener;
import app.firebase.RoutesCallback;
import app.firebase.ScheduleCallback;
import app.firebase.ServiceListener;
import app.firebase.LocationCallback;
import app.firebase.VehiclesCallback;
import common.ui.dialog.util.DialogUtils;
import tracker.core.util.time.TimeValidator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map arrives asynchronously through onMapReady. Until then map is null, and
 * updateVehicleLocation returns without placing any marker.
 */
public class VehicleTrackerActivity extends Activity implements OnMapReadyCallback {
    private GoogleMap map;
    private TextView headerText;
    private TextView subHeaderText;
    private TextView etaText;
    private Spinner vehicleSpinner;
    private Button routeButton;
    /**
     * Ordered vehicle records behind the spinner. A spinner position, and every index passed to
     * selectVehicle, is an index into this array; rebuildVehicleList replaces it after each
     * location fetch.
     */
    JSONArray vehicles = new JSONArray();
    /**
     * Vehicle records keyed by their "id" field, replaced as a whole by parseVehicles. It decides
     * which location entries get markers and which vehicles subscribeVehicles watches or
     * unwatches.
     */
    private JSONObject vehiclesById = new JSONObject();
    private Button routeInfoButton;
    private Button locateButton;
    private VehicleListAdapter vehicleAdapter = null;
    /**
     * Ids of vehicles whose login state was last reported active, each mapped to true.
     * activeListener adds and removes entries, and updateControls reads them.
     */
    private JSONObject activeVehicles = new JSONObject();
    private TextView statusText;
    private VehicleMarkersManager markerManager;
    private PrefsStore preferences;
    /**
     * Id of the chosen vehicle, or null when none is chosen. onCreate fills it from the ZOOMTO
     * extra or the stored last choice, and selectVehicle overwrites it.
     */
    private String selectedVehicleId;
    private ProgressDialog loadingDialog;
    private ProgressBar progressBar;
    private BitmapDescriptor pickupIcon;
    private BitmapDescriptor defaultStopIcon;
    private BitmapDescriptor selectedStopIcon;
    private BitmapDescriptor busIcon;
    private BitmapDescriptor landmarkIcon;
    /**
     * Maps each route marker to the index of its point in the route list. buildMarkers replaces
     * this map on every call, so it covers only the route built last.
     */
    HashMap<Marker, Integer> markerIndex = new HashMap<>();
    FusedLocationTracker locationHelper;
    /**
     * Latest device fix from the fused tracker, null until the first update arrives; both the
     * locate button and the pickup report depend on it.
     */
    LatLng currentLocation;
    private Marker myLocationMarker;
    /**
     * Lists of {id, tag} objects for the tagged stops of the pickup and drop routes. Each stays
     * null until a route of that kind loads, and loadRoutes resets both to null.
     */
    JSONArray pickupStops = null;
    JSONArray dropStops = null;
    private JSONObject selectedVehicle = null;
    /**
     * Stop ids read from stored preferences by loadPickupDropPoints. buildMarkers highlights the
     * matching stops, and subscribeEta uses one of them as the ETA destination.
     */
    private String pickupPointId;
    private String dropPointId;
    private Polyline pickupPolyline;
    private List<Marker> pickupMarkers;
    private Polyline dropPolyline;
    private List<Marker> dropMarkers;
    /**
     * Context for the location error dialog; onBackPressed sets it to null before the screen
     * finishes.
     */
    private Activity hostActivity = this;
    /**
     * Active route kind: -1 for none, 0 for pickup, 1 for drop. The schedule callbacks in
     * loadRoutes set it, and subscribeEta and showEta read it to choose the direction letter.
     */
    private int routeType = -1;
    // Listed in the order of the map type values, starting at MAP_TYPE_NORMAL
    private static final CharSequence[] mapTypeNames = { "Road Map", "Satellite",
            "Terrain", "Hybrid" };

    /**
     * Stop ids in route order, filled by buildMarkers for tagged points of types 1, 3, 4 and 5; it
     * is passed to etaTracker as the route's stop sequence.
     */
    private ArrayList<String> stopIds = new ArrayList<>();
    /**
     * Appended to preference keys so that stored selections and pickup or drop points are kept
     * apart per value. It comes from the GAPN extra or from AppContainer.
     */
    private String gapn = "";
    private String userId = "";
    /**
     * Optional vehicle ids from the SHOWONLY extra. When set, the list filters and orders the
     * vehicle list; when the extra is absent or fails to parse, every vehicle is listed.
     */
    private JSONArray showOnlyIds = null;
    private PermissionHelper permissionHelper;
    /**
     * Result of the location permission request made with code 200.
     */
    private boolean permissionGranted = false;

    /**
     * Handles a vehicle's location chain. The snapshot key is the vehicle id, and the value maps
     * keys l1, l2, ... to location maps, each queued on that vehicle's marker in numeric order.
     */
    ValueEventListener locationListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            String busId = dataSnapshot.getKey();
            HashMap<String, Object> hmLocChain = dataSnapshot
                    .getValue(HashMap.class);
            Log.v("VehicleTrackerActivity",
                    "mFirebaseVehiclesLocationChainListener onChildChanged "
                            + busId + "hmLocChain " + hmLocChain);
            if (hmLocChain == null)
                return;

            // The loop bound is the number of entries, so only l1 through l<size> are looked up.
            // For example, keys l1 and l3 give a size of 2, and only l1 is queued.
            int size = hmLocChain.size();
            // Iterate over the chained locations l1, l2, ... in order.
            for (int i = 0; i < size; i++) {
                if (hmLocChain.containsKey("l" + (i + 1))) {
                    Map<String, Object> data = (Map<String, Object>) hmLocChain
                            .get("l" + (i + 1));

                    // Queue the location on the vehicle's marker.
                    markerManager.queueAnimation(busId, data);
                }
            }
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    /**
     * Handles a vehicle's latest stop arrival record and feeds it to etaTracker, which reports an
     * estimate back through the inner listener.
     */
    ValueEventListener arrivalListener = new ValueEventListener() {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Hidden first for the selected vehicle, so its null record or invalid timestamp leaves
            // no ETA on screen. Another vehicle's record leaves the shown ETA alone.
            if (dataSnapshot.getKey().equals(selectedVehicleId))
                etaText.setVisibility(View.GONE);

            String vehicleId = dataSnapshot.getKey();
            HashMap<String, Object> hmArivalExitData = dataSnapshot
                    .getValue(HashMap.class);
            Log.v("VehicleTrackerActivity", "mArivalExitListener onChildChanged "
                    + vehicleId + "hmArivalExitData " + hmArivalExitData);
            if (hmArivalExitData == null)
                return;

            // Fields read from the record: ti as a long timestamp, si as the stop id, rt as the
            // direction string and tt as an integer stop type.
            long arrivalTimestamp = ((Long) hmArivalExitData.get("ti"))
                    .longValue();
            String stopId = (String) hmArivalExitData.get("si");
            String direction = (String) hmArivalExitData.get("rt");
            int stopType = ((Integer) hmArivalExitData.get("tt")).intValue();

            if (!TimeValidator.isValid(arrivalTimestamp))
                return;

            // etaTracker gets this vehicle and direction, together with the stop order currently
            // held in stopIds.
            etaTracker.setRoute(vehicleId, direction, stopIds);
            etaTracker.trackArrival(
                    new StopVisit(stopId, arrivalTimestamp, stopType),
                    new ArrivalListener() {
                        @Override
                        public void onArrival(String vehicleId, String stopId, long eta) {
                            if (selectedVehicleId == null
                                    || vehicleId.compareTo(selectedVehicleId) != 0)
                                return;
                            showEta(stopId, eta);
                        }
                    });
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {

        }
    };

    /**
     * Stores the ready map, applies the traffic setting, hands the map to markerManager, wires
     * long presses and marker taps, and connects the location client.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The traffic key combines a fixed prefix with the stored pref_gapn value. With nothing
        // stored, the default of false leaves traffic shown.
        boolean disableTraffic = preferences.getBoolean(
                "pref_disable_traffic_on_map" + preferences.getString("pref_gapn", ""), false);
        map.setTrafficEnabled(!disableTraffic);
        markerManager.setMap(map);
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                showMapTypeDialog();
            }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // A tap resolves to a vehicle id through markerManager, and selectVehicleForId
                // ignores a null or empty id. Returning false keeps the map's default marker
                // behavior.
                String vehicleId = markerManager.getIdForMarker(marker);
                selectVehicleForId(vehicleId);
                return false;
            }
        });

        // The location client is first connected here. Its onConnected callback then either
        // requests location updates or asks for the location permission.
        locationHelper.connect();
    }

    /**
     * Turns a vehicle id into a selection. With several vehicles the selection goes through the
     * spinner, whose listener calls selectVehicle. With exactly one vehicle, index 0 is selected
     * directly whatever the id, since the spinner is hidden then. A null id, an empty id or an
     * empty list does nothing.
     */
    private void selectVehicleForId(String vehicleId) {
        if (vehicleId != null && vehicleId.length() > 0) {
            if (vehicles.length() != 0) {
                if (vehicles.length() > 1) {
                    selectVehicleById(vehicleId);
                } else {
                    selectVehicle(0);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        hostActivity = null;

        super.onBackPressed();
    }

    /**
     * Sets up views, icons and listeners, reads the launch extras, stores any pickup and drop
     * points they carry, starts location tracking and opens the stops service connection behind a
     * blocking progress dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vehicle_tracker);

        // Initialize the maps library
        MapsInitializer.initialize(getApplicationContext());

        // Find the map fragment in the view
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(
                R.id.map);

        // Initialized early because the GAPN and USERID fallbacks and the stops service used below
        // all come from AppContainer.
        AppContainer.init(this);

        permissionHelper = new PermissionHelper(this);

        // Set so that screen does not turn off while map is viewed
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        preferences = new PrefsStore(getApplicationContext());

        // The map is requested here but arrives later through onMapReady.
        mapFragment.getMapAsync(this);
        headerText = (TextView) findViewById(R.id.header_text);
        subHeaderText = (TextView) findViewById(R.id.sub_header_text);
        etaText = (TextView) findViewById(R.id.eta_text);
        routeInfoButton = (Button) findViewById(R.id.route_info_button);
        statusText = (TextView) findViewById(R.id.status_text);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        vehicleSpinner = (Spinner) findViewById(R.id.vehicle_spinner);
        routeButton = (Button) findViewById(R.id.route_button);
        locateButton = (Button) findViewById(R.id.locate_button);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        routeButton.setBackgroundColor(Color.TRANSPARENT);

        pickupIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_pickup);
        defaultStopIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_stop);
        selectedStopIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_stop_selected);
        busIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_bus);
        landmarkIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_landmark);

        // Opens RouteInfoActivity with the selected vehicle as JSON text, the pickup and drop stop
        // lists once they have loaded, and the selected id. With no selection the tap does
        // nothing.
        routeInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedVehicle != null) {
                    // Pass the selected vehicle to the route info screen
                    Intent intent = new Intent(VehicleTrackerActivity.this,
                            RouteInfoActivity.class);
                    intent.putExtra("ExtraPersonDetail",
                            selectedVehicle.toString());
                    if (pickupStops != null) {
                        intent.putExtra("ExtraPickupStops",
                                pickupStops.toString());
                    }

                    if (dropStops != null) {
                        intent.putExtra("ExtraDropStops",
                                dropStops.toString());
                    }

                    intent.putExtra("ExtraDriverId",
                            selectedVehicleId);

                    startActivity(intent);
                }
            }
        });

        // With a fix, the my-location marker is created on the first tap and moved on later taps,
        // then the camera zooms to level 15 on it. Without a fix the location client is connected
        // again so that a fix can arrive.
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentLocation != null) {
                    if (myLocationMarker == null) {
                        myLocationMarker = map.addMarker(new MarkerOptions()
                                .position(
                                        currentLocation)
                                .icon(BitmapDescriptorFactory
                                        .fromResource(R.drawable.ic_my_location))
                                .title(getString(R.string.my_location)));
                    } else {
                        myLocationMarker.setPosition(currentLocation);
                    }
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation,
                            15));
                } else {
                    locationHelper.connect();
                }
            }
        });

        setTitle("");
        Intent intent = getIntent();
        // Launch extras take priority over the AppContainer defaults for GAPN and USERID.
        if (intent.hasExtra("GAPN")) {
            gapn = intent.getStringExtra("GAPN");
        } else {
            gapn = AppContainer.getGapnId();
        }

        if (intent.hasExtra("USERID")) {
            userId = intent.getStringExtra("USERID");
        } else {
            userId = AppContainer.getUserId();
        }

        // A SHOWONLY value that is not a JSON array is logged and leaves showOnlyIds null.
        showOnlyIds = null;
        if (intent.hasExtra("SHOWONLY")) {
            String showOnly = intent.getStringExtra("SHOWONLY");
            try {
                showOnlyIds = new JSONArray(showOnly);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        // Decode the pickup/drop point, if any
        if (intent.hasExtra("PICKUPDROPPOINTS")) {
            // The extra is a JSON object keyed by vehicle id, each entry holding p and d stop ids,
            // and each entry is stored under pref_pickup_drop_point + gapn + vehicle id. Example:
            // {"v7":{"p":"p12","d":"d3"}} stores {"pickuppointid":"p12","droppointid":"d3"} for
            // v7. An entry without p or d throws to the outer catch, so the entries after it are
            // not stored.
            String pdPoints = intent.getStringExtra("PICKUPDROPPOINTS");

            try {
                JSONObject vePd = new JSONObject(pdPoints);
                Iterator keys = vePd.keys();
                while (keys.hasNext()) {
                    String veId = (String) keys.next();
                    JSONObject pdInfo = vePd.getJSONObject(veId);
                    String pickupId = pdInfo.getString("p");
                    String dropId = pdInfo.getString("d");

                    JSONObject pickupDropPoint = new JSONObject();
                    try {
                        pickupDropPoint.put("pickuppointid", pickupId);
                        pickupDropPoint.put("droppointid", dropId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    preferences.putString(
                            "pref_pickup_drop_point" + gapn + veId,
                            pickupDropPoint.toString());
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        // ZOOMTO picks the vehicle to show. Otherwise the stored last choice is used, and an empty
        // stored value becomes null so that onLocations selects the first vehicle.
        if (intent.hasExtra("ZOOMTO")) {
            selectedVehicleId = intent.getStringExtra("ZOOMTO");
        } else {

            selectedVehicleId = preferences.getString(
                    "pref_last_selected_vehicle_id" + gapn, "");
            if (selectedVehicleId.length() <= 0) {
                selectedVehicleId = null;
            }

        }

        // Initialize the maps library
        MapsInitializer.initialize(getApplicationContext());

        // markerManager writes vehicle labels into the header and sub-header views.
        markerManager = new VehicleMarkersManager();
        markerManager.setLabelViews(subHeaderText, headerText);
        vehicleAdapter = new VehicleListAdapter(getApplicationContext());

        // Register location service
        locationHelper = new FusedLocationTracker(this, connectionCallback,
                connectionFailedListener);
        locationHelper.startTracking(new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                currentLocation = new LatLng(
                        location.getLatitude(),
                        location.getLongitude());
            }
        });

        // The adapter reads vehicles directly, so calling notifyDataSetChanged after
        // rebuildVehicleList refreshes the rows.
        vehicleSpinner.setAdapter(vehicleAdapter);

        // Shown only when there is exactly one vehicle. Tapping it reselects that vehicle, which
        // reloads its routes and ETA.
        routeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    selectedVehicle = vehicles.getJSONObject(0);
                    String veId = selectedVehicle.getString("id");
                    selectVehicleForId(veId);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        });
        vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Spinner positions equal indexes in vehicles, because the adapter builds its rows
                // from that array.
                selectVehicle(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                Log.v("VehicleTrackerActivity", "onNothingSelected");
            }
        });

        // A non-cancellable dialog blocks the screen until the stops service connection succeeds
        // or fails.
        loadingDialog = ProgressDialog.show(this, getString(R.string.loading_title),
                getString(R.string.loading_message), true);
        loadingDialog.setCancelable(false);

        // On success the vehicle fetch starts, and its callback chains into the location fetch;
        // the pickup report check starts alongside it. On failure an alert is shown and the dialog
        // is removed.
        AppContainer.getStopsService().initializeConnection(gapn, userId,
                new ConnectionListener() {
                    @Override
                    public void onReady(boolean reconnect) {
                        dismissLoading();
                        showStatus(R.string.status_loading);
                        AppContainer.getStopsService().fetchVehicles(
                                vehiclesLoadedListener);
                        watchPickupLocation();
                    }

                    @Override
                    public void onFailure() {
                        DialogUtils
                                .showAlert(VehicleTrackerActivity.this,
                                        getString(R.string.connect_error_title),
                                        getString(R.string.connect_error_message),
                                        0, null);
                        dismissLoading();
                    }
                });
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Location updates stop here, and every parsed vehicle is unwatched with the same listener
     * instances that were used to watch it, however the screen ends.
     */
    @Override
    protected void onDestroy() {
        Iterator keys = vehiclesById.keys();
        while (keys.hasNext()) {
            String veId = (String) keys.next();
            AppContainer.getStopsService().unwatchLocation(veId, locationListener);
            AppContainer.getStopsService().unwatchAex(veId, arrivalListener);
        }

        // Ends the login-state callbacks to activeListener that onLocations registered.
        AppContainer.getStopsService().stopLoginListening();

        if (locationHelper != null) {
            locationHelper.stopLocationUpdates();
        }
        super.onDestroy();
    }

    /**
     * Code 200 matches the request made in onConnected. Only the first result is checked; when it
     * is not granted, no updates start and currentLocation stays null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 200:
                permissionGranted = (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted) {
                    locationHelper.requestLocationUpdates();
                }
                break;
        }
    }

    /**
     * Removes one route's polyline and markers from the map: 1 means drop, 0 means pickup, and
     * other values do nothing. The fields keep the removed objects until the next route of that
     * kind replaces them.
     */
    private void clearRoute(int type) {
        // Clear any previous routes
        if (type == 1) {
            if (dropPolyline != null) {
                dropPolyline.remove();
            }
            if (dropMarkers != null) {
                for (int i = 0; i < dropMarkers.size(); i++) {
                    dropMarkers.get(i).remove();
                }
            }
        } else if (type == 0) {
            if (pickupPolyline != null) {
                pickupPolyline.remove();
            }
            if (pickupMarkers != null) {
                for (int i = 0; i < pickupMarkers.size(); i++) {
                    pickupMarkers.get(i).remove();
                }
            }
        }
    }

    /**
     * Stored stop points load before the routes because buildMarkers highlights stops by them.
     * loadRoutes resets routeType to -1, so unless a schedule callback has already set it,
     * subscribeEta here only hides the old ETA; routeCallback calls it again once a route arrives.
     * The choice is stored for the next launch.
     */
    private void selectVehicle(int vehicleIndex) {
        try {
            selectedVehicle = vehicles.getJSONObject(vehicleIndex);
            selectedVehicleId = selectedVehicle.getString("id");
            markerManager.focusVehicle(selectedVehicleId);
            markerManager.selectVehicle(selectedVehicleId);
            loadPickupDropPoints();
            loadRoutes();
            subscribeEta();

            preferences.putString("pref_last_selected_vehicle_id" + gapn, selectedVehicleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the vehicle's position by linear search and moves the spinner there, and the spinner's
     * listener then makes the selection. An unmatched id changes nothing, and an unreadable entry
     * is skipped.
     */
    private void selectVehicleById(String vehicleId) {
        // Find the spinner item with this vehicle
        for (int i = 0; i < vehicles.length(); i++) {
            try {
                JSONObject veInfo = vehicles.getJSONObject(i);
                String veId = veInfo.getString("id");
                if (veId.compareTo(vehicleId) == 0) {
                    vehicleSpinner.setSelection(i);
                    break;
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    /**
     * Sets the selection fields to the first record before passing its id to selectVehicleForId;
     * an empty list leaves the fields as they were.
     */
    private void selectFirstVehicle() {
        // Select the first bus in the list
        if (vehicles.length() > 0) {
            try {
                selectedVehicle = vehicles.getJSONObject(0);
                selectedVehicleId = selectedVehicle.getString("id");

                selectVehicleForId(selectedVehicleId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the progress bar together with a status string; hideProgress hides both again.
     */
    private void showStatus(int messageId) {
        statusText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        statusText.setText(messageId);
    }

    /**
     * Called after rebuildVehicleList, so subscribedIds reflects the current filter.
     */
    private void subscribeVehicles() {
        // Subscribe to the shown vehicles, unsubscribe from the others
        Iterator keys = vehiclesById.keys();
        while (keys.hasNext()) {
            String veId = (String) keys.next();
            if (subscribedIds.containsKey(veId)) {
                markerManager.setVehicleVisible(veId, true);
                AppContainer.getStopsService().watchLocation(veId,
                        locationListener);
                AppContainer.getStopsService()
                        .watchAex(veId, arrivalListener);
            } else {
                markerManager.setVehicleVisible(veId, false);
                AppContainer.getStopsService().unwatchLocation(veId,
                        locationListener);
                AppContainer.getStopsService().unwatchAex(veId,
                        arrivalListener);
            }
        }
    }

    /**
     * Reads the stored JSON for the selected vehicle. The default "{}" changes nothing, and each
     * id is assigned only when its key is present.
     */
    private void loadPickupDropPoints() {
        String pickupdropPoint = preferences.getString(
                "pref_pickup_drop_point" + gapn
                        + selectedVehicleId, "{}");
        try {
            JSONObject pickupDrop = new JSONObject(pickupdropPoint);

            if (pickupDrop.has("pickuppointid")) {
                pickupPointId = pickupDrop.getString("pickuppointid");
            }

            if (pickupDrop.has("droppointid")) {
                dropPointId = pickupDrop.getString("droppointid");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both route kinds are cleared, then the service is asked whether schedule 0 (pickup) and
     * schedule 1 (drop) is active. Each active schedule sets routeType and fetches its route into
     * routeCallback.
     */
    private void loadRoutes() {
        pickupStops = null;
        dropStops = null;

        clearRoute(0);
        clearRoute(1);

        routeType = -1;

        AppContainer.getStopsService().checkScheduleActive(selectedVehicleId, 0,
                new ScheduleCallback() {
                    @Override
                    public void onResult(boolean active) {
                        // The callback reads selectedVehicleId when it runs, not when the check
                        // was made. If both schedules are active, both routes are fetched, and
                        // routeType keeps the value from whichever callback ran last.
                        if (active) {
                            routeType = 0;
                            AppContainer.getStopsService().fetchRoutes(
                                    selectedVehicleId, routeType, routeCallback);
                        }
                    }
                });

        AppContainer.getStopsService().checkScheduleActive(selectedVehicleId, 1,
                new ScheduleCallback() {
                    @Override
                    public void onResult(boolean active) {
                        if (active) {
                            routeType = 1;
                            AppContainer.getStopsService().fetchRoutes(
                                    selectedVehicleId, routeType, routeCallback);
                        }
                    }
                });
    }

    /**
     * Points etaTracker at the user's stop on the active route and asks for an estimate. Example:
     * routeType 1 with dropPointId "d3" gives direction "d" and destination d3. With no active
     * route or no stored stop, the ETA stays hidden.
     */
    private void subscribeEta() {
        etaText.setVisibility(View.GONE);

        if (routeType == -1)
            return;
        String direction = (routeType == 1) ? "d" : "p";
        String stopId = (routeType == 1) ? dropPointId : pickupPointId;
        if (stopId == null)
            return;

        etaTracker.setDestinationStop(stopId);

        etaTracker.setRoute(
                selectedVehicleId, direction, stopIds);

        etaTracker.requestArrival(new ArrivalListener() {
            @Override
            public void onArrival(String vehicleId, String stopId, long eta) {
                showEta(stopId, eta);
            }
        });
    }

    /**
     * Chooses controls by list size. With no vehicles, the route button, spinner and route info
     * button are hidden. With one, the route button shows that vehicle's route and the spinner is
     * hidden. With several, the spinner is shown instead of the route button.
     */
    private void updateControls() {
        if (routeButton == null || vehicleSpinner == null)
            return;

        if (vehicles == null || vehicles.length() == 0) {
            routeButton.setVisibility(View.GONE);
            vehicleSpinner.setVisibility(View.GONE);
            routeInfoButton.setVisibility(View.GONE);
        } else {
            if (vehicles.length() == 1) {
                routeButton.setVisibility(View.VISIBLE);
                vehicleSpinner.setVisibility(View.GONE);
                routeInfoButton.setVisibility(View.VISIBLE);
                try {
                    JSONObject routeInfo = vehicles.getJSONObject(0);
                    String veId = routeInfo.getString("id");
                    String routeText = routeInfo.getString("route");

                    // The route name gets three leading spaces, the same as in the spinner rows.
                    routeButton.setText(String.format("   %s", routeText));

                    if (activeVehicles.has(veId)) {
                        routeButton
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.ic_route,
                                        0, 0, 0);
                    } else {
                        routeButton
                                .setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.ic_route,
                                        0, 0, 0);
                    }

                } catch (JSONException je) {
                    je.printStackTrace();
                }
            } else {
                // Show spinner
                routeButton.setVisibility(View.GONE);
                vehicleSpinner.setVisibility(View.VISIBLE);
                routeInfoButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives login-state changes. Only ids in subscribedIds affect markers, activeVehicles and
     * the controls, and the list redraws after each such change.
     */
    private LoginStateListener activeListener = new LoginStateListener() {
        @Override
        public void onLoginState(String veId, boolean active) {
            if (subscribedIds.containsKey(veId)) {
                markerManager.showVehicle(veId, active);

                if (active) {
                    try {
                        activeVehicles.put(veId, true);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                } else {
                    activeVehicles.remove(veId);
                }
                vehicleAdapter.notifyDataSetChanged();
                updateControls();
            }
        }
    };

    /**
     * Reports the user's location against the stored pickup point of the selected vehicle, and
     * location updates stop once a report succeeds. Only a "loguserloc" flag set to false blocks
     * the report. It is skipped when there is no stored point, no fix yet or no selected vehicle.
     */
    private void watchPickupLocation() {
        AppContainer.getStopsService().fetchAdminPreference(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot ds) {
                        // Missing admin preferences count as allowing the report.
                        Map<String, Object> adminPrefs = (Map<String, Object>) ds
                                .getValue();
                        if (adminPrefs != null
                                && Boolean.FALSE.equals(adminPrefs.get("loguserloc")))
                            return;

                        // Unlike loadPickupDropPoints, the default here is empty, which ends the
                        // check when the vehicle has no stored points.
                        String pickupDrop = preferences.getString(
                                "pref_pickup_drop_point" + gapn
                                        + selectedVehicleId, "");
                        if (pickupDrop.isEmpty())
                            return;

                        if (currentLocation == null)
                            return;
                        if (selectedVehicleId == null)
                            return;

                        try {
                            JSONObject pdInfo = new JSONObject(pickupDrop);
                            // A stored record without pickuppointid throws, and the report is
                            // skipped.
                            String pickupId = pdInfo.getString("pickuppointid");
                            boolean reported = AppContainer.getStopsService()
                                    .reportUserLocation(selectedVehicleId,
                                            pickupId, currentLocation.latitude,
                                            currentLocation.longitude);
                            // One successful report stops location updates, so currentLocation
                            // stays at that fix afterwards.
                            if (reported) {
                                locationHelper.stopLocationUpdates();
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {

                    }
                });
    }

    /**
     * Receives the last known locations of all vehicles, keyed by vehicle id, and completes the
     * load sequence that vehiclesLoadedListener started.
     */
    private LocationCallback vehicleUpdateListener = new LocationCallback() {

        @Override
        public void onError(String message) {
            // On failure an alert is shown and the status row is hidden; no vehicle list is built.
            DialogUtils.showAlert(hostActivity,
                    getString(R.string.error_title),
                    getString(R.string.error_message), 0, null);
            hideProgress();
        }

        @Override
        public void onLocations(JSONObject locations) {
            // Only ids present in vehiclesById get markers; any other ids are ignored.
            Iterator keys = locations.keys();
            while (keys.hasNext()) {
                String veId = (String) keys.next();
                try {
                    JSONObject veLoc = locations.getJSONObject(veId);
                    if (vehiclesById.has(veId)) {
                        JSONObject veInfo = vehiclesById
                                .getJSONObject(veId);

                        // Update the vehicle location
                        updateVehicleLocation(veId, veInfo, veLoc);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

            // The list is rebuilt before the selection because selection indexes vehicles.
            // subscribeVehicles comes last because it reads the subscribedIds that the rebuild
            // fills.
            rebuildVehicleList();

            updateControls();

            vehicleAdapter.notifyDataSetChanged();

            hideProgress();

            // Login-state listening starts only now, once subscribedIds is filled, since
            // activeListener ignores ids that are not in it.
            AppContainer.getStopsService().listenLoginStates(
                    activeListener);

            // Select the stored vehicle, or the first one if none is stored
            if (selectedVehicleId == null) {
                selectFirstVehicle();
            } else {
                selectVehicleForId(selectedVehicleId);
            }

            // Subscribe to the vehicles' updates
            subscribeVehicles();
        }

    };

    /**
     * subscribedIds and vehicles are refilled from scratch. With a SHOWONLY list, its order sets
     * the list order and ids unknown to vehiclesById are skipped. Without one, the order follows
     * the key iteration of vehiclesById.
     */
    private void rebuildVehicleList() {
        subscribedIds.clear();
        // Example: SHOWONLY ["b2","b9"] with records b1 and b2 gives vehicles [b2] and
        // subscribedIds {b2}, so b1 is neither listed nor watched.
        if (showOnlyIds != null) {
            vehicles = new JSONArray();
            for (int i = 0; i < showOnlyIds.length(); i++) {
                try {
                    String id = showOnlyIds.getString(i);
                    if (vehiclesById.has(id)) {
                        JSONObject vehicleInfo = vehiclesById
                                .getJSONObject(id);
                        vehicles.put(vehicleInfo);

                        subscribedIds.put(id, true);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        } else {
            Iterator vehicleIds = vehiclesById.keys();
            vehicles = new JSONArray();
            while (vehicleIds.hasNext()) {
                String vehicleId = (String) vehicleIds.next();
                try {
                    JSONObject vehicleInfo = vehiclesById
                            .getJSONObject(vehicleId);
                    vehicles.put(vehicleInfo);

                    subscribedIds.put(vehicleId, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void hideProgress() {
        statusText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Handles the vehicle list fetch. A null result only hides the status row. Otherwise the
     * records are parsed and passed to markerManager, and the location fetch starts, with the
     * ready status shown until it answers.
     */
    private VehiclesCallback vehiclesLoadedListener = new VehiclesCallback() {
        @Override
        public void onVehicles(HashMap<String, Object> vehicleValue) {
            hideProgress();
            if (vehicleValue != null) {
                parseVehicles(new JSONObject(vehicleValue));
                markerManager.setVehicleInfo(vehiclesById);

                showStatus(R.string.status_ready);

                // Fetch the current vehicle locations
                AppContainer.getStopsService().fetchLocations(
                        vehicleUpdateListener);
                AppContainer.getStopsService().fetchConfiguration();
                AppContainer.getStopsService().setCallback(
                        new ServiceListener() {

                        });
            }
        }

    };

    /**
     * Rebuilds vehiclesById from the "buses" array, keyed by each record's id. A missing array
     * keeps the previous map, and records without an id are skipped. A repeated id keeps the later
     * record, since JSONObject.put replaces the earlier value.
     */
    private void parseVehicles(JSONObject data) {
        JSONArray buses = null;
        try {
            buses = data.getJSONArray("buses");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (buses != null) {
            vehiclesById = new JSONObject();

            for (int i = 0; i < buses.length(); i++) {
                try {
                    JSONObject vehicleInfo = buses.getJSONObject(i);
                    String veId = vehicleInfo.getString("id");
                    vehiclesById.put(veId, vehicleInfo);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
    }

    /**
     * Places or updates a vehicle marker from the newest entry of its location chain, the one
     * named l<count>; for a chain of l1, l2 and l3 that is l3. Both short and long field names are
     * accepted and stored under the short name, so lng becomes o, lat becomes a, acy becomes y,
     * dir becomes d, spd becomes s and tim becomes t. When both names exist, the short name wins.
     */
    private void updateVehicleLocation(String vehicleId, JSONObject carrierInfo,
                                       JSONObject locations) {
        // Nothing is drawn before onMapReady, so locations fetched earlier leave no marker.
        if (map == null || locations == null)
            return;

        int size = locations.length();
        String routeString = "";

        try {
            // A record without a route field leaves the label empty.
            routeString = carrierInfo.getString("route");
        } catch (JSONException e) {
            e.printStackTrace();
        }

            try {
                // A missing l<count> entry throws before addVehicle is reached, so that vehicle
                // gets no marker.
                JSONObject lastLocation = locations.getJSONObject("l"
                        + (size));

                Map<String, Object> dataMap = new HashMap<String, Object>();
                if (lastLocation.has("o")) {
                    dataMap.put("o", lastLocation.getDouble("o"));
                } else if (lastLocation.has("lng")) {
                    dataMap.put("o", lastLocation.getDouble("lng"));
                }

                if (lastLocation.has("a")) {
                    dataMap.put("a", lastLocation.getDouble("a"));
                } else if (lastLocation.has("lat")) {
                    dataMap.put("a", lastLocation.getDouble("lat"));
                }

                if (lastLocation.has("y")) {
                    dataMap.put("y", lastLocation.getDouble("y"));
                } else if (lastLocation.has("acy")) {
                    dataMap.put("y", lastLocation.getDouble("acy"));
                }

                if (lastLocation.has("d")) {
                    dataMap.put("d", lastLocation.getDouble("d"));
                } else if (lastLocation.has("dir")) {
                    dataMap.put("d", lastLocation.getDouble("dir"));
                }

                if (lastLocation.has("s")) {
                    dataMap.put("s", lastLocation.getDouble("s"));
                } else if (lastLocation.has("spd")) {
                    dataMap.put("s", lastLocation.getDouble("spd"));
                }

                if (lastLocation.has("t")) {
                    dataMap.put("t", lastLocation.getLong("t"));
                } else if (lastLocation.has("tim")) {
                    dataMap.put("t", lastLocation.getLong("tim"));
                }

                markerManager.addVehicle(vehicleId, routeString, dataMap);


            } catch (JSONException je) {
                je.printStackTrace();
            }

    }

    /**
     * Receives fetched route points. The routeType used inside is the callback's parameter, not
     * the field.
     */
    RoutesCallback routeCallback = new RoutesCallback() {

        @Override
        public void onError(String message) {
            Log.v("VehicleTrackerActivity", "fetchRoute Error: " + message);
        }

        @Override
        public void onRoutesLoaded(String vehicleId, int routeType, ArrayList routes) {
            // An empty route leaves that kind cleared, as loadRoutes left it.
            if (routes == null || routes.size() <= 0)
                return;

            // The stop list, polyline and markers are built for the route kind that arrived.
            buildStopList(routes, routeType);

            if (routeType == 1) {
                // Both route kinds are drawn 12 pixels wide in blue.
                dropPolyline = buildPolyline(routes, 12,
                        Color.BLUE);

                dropMarkers = buildMarkers(routes);
            }
            if (routeType == 0) {
                pickupPolyline = buildPolyline(routes, 12,
                        Color.BLUE);

                pickupMarkers = buildMarkers(routes);
            }

            // Retries the ETA with the field routeType, which the schedule callback set before it
            // fetched this route.
            subscribeEta();
        }

    };

    /**
     * Ids of vehicles to show and watch, each mapped to true. rebuildVehicleList fills it, and
     * subscribeVehicles and activeListener read it.
     */
    private HashMap<String, Boolean> subscribedIds = new HashMap<String, Boolean>();

    /**
     * Fills pickupStops or dropStops with {id, tag} for tagged points of types 1, 3, 4 and 5. Type
     * 2 points, untagged points and points without a type (taken as 0) are left out, and route
     * kinds other than 0 and 1 collect nothing.
     */
    private void buildStopList(List<Map> routes, int routeType) {
        if (routes == null || routes.size() == 0)
            return;

        if (routeType == 0) {
            pickupStops = new JSONArray();
        }
        if (routeType == 1) {
            dropStops = new JSONArray();
        }

        for (int i = 0; i < routes.size(); i++) {
            Map<String, Object> route = routes.get(i);

            JSONObject stopInfo = new JSONObject(route);
            int pointType = 0;
            try {
                if (stopInfo.has("type")) {
                    pointType = stopInfo.getInt("type");
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            try {
                if (pointType == 1 || pointType == 3 || pointType == 4
                        || pointType == 5) {
                    if (stopInfo.has("tag")) {
                        String stopTag = stopInfo.getString("tag");
                        // A tagged point without an id throws and is skipped.
                        String stopId = stopInfo.getString("id");

                        JSONObject stopObj = new JSONObject();
                        stopObj.put("id", stopId);
                        stopObj.put("tag", stopTag);

                        if(routeType == 0) {
                            pickupStops.put(stopObj);
                        }
                        if(routeType == 1) {
                            dropStops.put(stopObj);
                        }
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    /**
     * Shared by arrivalListener and subscribeEta; each sets the route or destination on it just
     * before asking for arrivals.
     */
    private ArrivalEstimator etaTracker = new ArrivalEstimator();

    /**
     * Rows are built straight from vehicles on each call. getItem and getItemId return 0, so
     * selection relies on the position alone.
     */
    private class VehicleListAdapter extends BaseAdapter {
        private Context context;

        VehicleListAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            if(vehicles == null)
                return 0;
            return vehicles.length();
        }

        public Object getItem(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call instead of reusing convertView.
            VehicleRowView row = new VehicleRowView(context, null);
            try {
                JSONObject routeObj = vehicles.getJSONObject(position);
                row.vehicleId = routeObj.getString("id");
                String routeString = routeObj.getString("route");
                row.routeText.setText(String.format("   %s", routeString));
                row.routeText
                        .setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_route, 0,
                                0, 0);
            } catch (JSONException je) {
                je.printStackTrace();
            }
            return row;
        }

    }

    /**
     * Spinner row inflated from vehicle_row, with the route label in white; vehicleId records
     * which vehicle the row shows.
     */
    private class VehicleRowView extends LinearLayout {
        String vehicleId;
        TextView routeText = null;

        public VehicleRowView(Context context, AttributeSet attrs) {
            super(context, attrs);

            LayoutInflater linf = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            linf.inflate(R.layout.vehicle_row,
                    this);

            routeText = (TextView) findViewById(R.id.route_text);
            routeText.setTextColor(Color.WHITE);
        }

    }

    /**
     * Opens on a long press. The current map type minus one gives the checked row, because the map
     * type constants run from 1 to 4, normal to hybrid, in the same order as mapTypeNames. For
     * example, satellite (2) checks row 1, and MAP_TYPE_NONE (0) gives -1, so no row is checked.
     */
    private void showMapTypeDialog() {
        // prepare the dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Map Type");

        int mapType = map.getMapType() - 1;

        // Switch the map to the type picked in the dialog
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int selectedIndex) {
                switch (selectedIndex) {
                    // Unexpected indexes fall through to the normal map.
                    default:
                    case 0:
                        map.setMapType(
                                GoogleMap.MAP_TYPE_NORMAL);
                        break;
                    case 1:
                        map.setMapType(
                                GoogleMap.MAP_TYPE_SATELLITE);
                        break;
                    case 2:
                        map.setMapType(
                                GoogleMap.MAP_TYPE_TERRAIN);
                        break;
                    case 3:
                        map.setMapType(
                                GoogleMap.MAP_TYPE_HYBRID);
                        break;
                }
                dialog.dismiss();

            }
        };

        builder.setSingleChoiceItems(mapTypeNames, mapType, listener);
        Dialog alertDialog = builder.create();

        // Tapping outside the dialog closes it without changing the map type.
        alertDialog.setCanceledOnTouchOutside(true);

        // display the dialog on the screen
        alertDialog.show();
    }

    /**
     * Draws a geodesic line through the points' lat and lng values at z-index 100. Points missing
     * either value are logged and skipped, and an empty list returns null without drawing
     * anything.
     */
    private Polyline buildPolyline(List routePoints, float width,
                                             int color) {
        PolylineOptions polylineOptions = new PolylineOptions();

        if (routePoints == null || routePoints.size() == 0)
            return null;

        List<LatLng> latLngs = new ArrayList<LatLng>();
        for (int i = 0; i < routePoints.size(); i++) {
            Map<String, Object> point = (Map<String, Object>) routePoints
                    .get(i);
            JSONObject pointInfo = new JSONObject(point);
            try {
                double y = pointInfo.getDouble("lat");
                double x = pointInfo.getDouble("lng");
                latLngs.add(new LatLng(
                        y, x));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        polylineOptions.addAll(latLngs);
        polylineOptions.width(width);

        polylineOptions.color(color);

        Polyline polyline = map
                .addPolyline(polylineOptions);

        polyline.setGeodesic(true);
        polyline.setZIndex(100);

        return polyline;
    }

    /**
     * Adds a marker for each drawable route point and returns the markers. It also clears stopIds
     * and replaces markerIndex, so after both route kinds load, those two hold only the later
     * route's stops.
     */
    private List<Marker> buildMarkers(List routePoints) {
        List<Marker> markers = new ArrayList<Marker>();

        if (routePoints == null || routePoints.size() == 0)
            return markers;

        stopIds.clear();
        markerIndex = new HashMap<Marker, Integer>();
        // Numbering counts every tagged point in order, whether or not it gets a marker. Example:
        // a tagged type 3 point A, an untagged landmark and then a tagged type 1 point B are
        // titled "1. A" and "2. B".
        int stopIndex = 1;
        for (int i = 0; i < routePoints.size(); i++) {
            Map<String, Object> point = (Map<String, Object>) routePoints
                    .get(i);
            JSONObject pointInfo = new JSONObject(point);
            try {
                double y = pointInfo.getDouble("lat");
                double x = pointInfo.getDouble("lng");
                int pointType = 0;
                if (pointInfo.has("type")) {
                    pointType = pointInfo.getInt("type");
                }
                LatLng markerPos = new LatLng(
                        y, x);

                Marker marker = null;

                String stopTag = null;
                if (pointInfo.has("tag")) {
                    stopTag = stopIndex + ". " + pointInfo.getString("tag");
                    stopIndex++;
                }
                switch (pointType) {
                    // Pickup pins are anchored at the bottom centre, so the icon's lower edge sits
                    // on the position; the other kinds are centred on it.
                    case 1: {
                        // Pickup point
                        MarkerOptions markerOptions = new MarkerOptions();
                        if (stopTag != null) {
                            String stopId = pointInfo.getString("id");

                            markerOptions
                                    .position(markerPos)
                                    .anchor(0.5f,
                                            1.0f)
                                    .icon(pickupIcon);
                            markerOptions.title(stopTag);
                            marker = map
                                    .addMarker(markerOptions);

                            stopIds.add(stopId);
                        }
                        break;
                    }
                    case 2:
                        // Landmark, only shown when enabled
                        if (AppContainer.initialized) {
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions
                                    .position(markerPos)
                                    .anchor(0.5f,
                                            0.5f)
                                    .icon(landmarkIcon);
                            marker = map
                                    .addMarker(markerOptions);
                        }
                        break;
                    case 3:
                    case 4: {
                        // Stop, highlighted when it is the user's pickup or drop point
                        MarkerOptions markerOptions = new MarkerOptions();
                        if (stopTag != null) {
                            String stopId = pointInfo.getString("id");
                            if (dropPointId != null
                                    && dropPointId.compareTo(stopId) == 0) {
                                markerOptions
                                        .position(
                                                markerPos)
                                        .anchor(0.5f,
                                                0.5f)
                                        .icon(selectedStopIcon);
                            } else if (pickupPointId != null
                                    && pickupPointId.compareTo(stopId) == 0) {
                                markerOptions
                                        .position(
                                                markerPos)
                                        .anchor(0.5f,
                                                0.5f)
                                        .icon(selectedStopIcon);
                            } else {
                                markerOptions
                                        .position(
                                                markerPos)
                                        .anchor(0.5f,
                                                0.5f)
                                        .icon(defaultStopIcon);
                            }

                            markerOptions.title(stopTag);
                            marker = map
                                    .addMarker(markerOptions);

                            stopIds.add(stopId);
                        }
                        break;
                    }
                    // Type 5 points use the bus icon. Like types 1, 3 and 4, they need a tag to be
                    // drawn and added to stopIds.
                    case 5: {
                        MarkerOptions markerOptions = new MarkerOptions();
                        if (stopTag != null) {
                            String stopId = pointInfo.getString("id");

                            markerOptions
                                    .position(markerPos)
                                    .anchor(0.5f,
                                            0.5f)
                                    .icon(busIcon)
                                    .title(stopTag);
                            marker = map
                                    .addMarker(markerOptions);

                            stopIds.add(stopId);
                        }
                        break;
                    }
                }

                if (marker != null) {

                    // The saved index is the point's place in routePoints, which also counts
                    // points without markers.
                    markerIndex.put(
                            marker, i);
                    markers.add(marker);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return markers;
    }

    /**
     * Shows the estimate only when it is positive and the first letter of the stop id matches the
     * active direction, p for pickup or d for drop. Example: with routeType 0, stop "p12" is
     * shown, while "d3" is ignored and the text stays as it was. A non-positive time hides the
     * text.
     */
    private void showEta(String stopId, long arrivalTimestamp) {
        if (arrivalTimestamp > 0) {
            String direction = null;
            if (routeType == 0) {
                direction = "p";
            }
            if (routeType == 1) {
                direction = "d";
            }
            if (direction == null)
                return;

            if (stopId.substring(0, 1).compareTo(direction) != 0)
                return;

            Date date = new Date(arrivalTimestamp);
            // Twelve-hour time in the device's time zone and locale, for example "ETA: 01:05 PM".
            DateFormat formatter = new SimpleDateFormat("hh:mm a");

            formatter.setTimeZone(TimeZone.getDefault());
            String dateFormatted = formatter.format(date);

            etaText.setVisibility(View.VISIBLE);
            etaText.setText(String.format("ETA: %s", dateFormatted));
        } else {
            etaText.setVisibility(View.GONE);
        }
    }

    /**
     * Once connected, updates start if fine location is already granted. Otherwise both location
     * permissions are requested with code 200, and onRequestPermissionsResult starts updates when
     * they are granted.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallback = new GoogleApiClient.ConnectionCallbacks() {
        @Override

        public void onConnected(Bundle connectionHint) {
            if (permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                locationHelper.requestLocationUpdates();
            } else {
                String[] permissions = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION };
                permissionHelper.requestPermissions(permissions, 200);
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {

        }

    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

        @Override
        public void onConnectionFailed(ConnectionResult result) {

        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // The zoom receiver is registered only while the screen is in the foreground, and only
        // broadcasts with exactly this action string reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(zoomReceiver,
                new IntentFilter("event_zoom_to_vehcle"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(zoomReceiver);

        super.onPause();
    }

    /**
     * Handles a zoom request: the vehicle with the ZOOMTO id is selected through the spinner, and
     * its marker is focused.
     */
    private BroadcastReceiver zoomReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String vehicleId = intent.getStringExtra("ZOOMTO");
            Log.d("receiver", "Got message: " + vehicleId);

            selectVehicleById(vehicleId);
            markerManager.focusVehicle(vehicleId);
        }
    };

}

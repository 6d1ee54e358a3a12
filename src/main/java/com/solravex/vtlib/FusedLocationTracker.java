/*
 * Wraps Google Play services fused location for one activity. startTracking checks that Play
 * services are usable and builds the client with the caller's connection callbacks; connect starts
 * the connection. Once the caller learns it is connected, requestLocationUpdates picks an accuracy
 * from the enabled providers or asks the user to open location settings. Fixes go to the listener
 * given to startTracking, and stopLocationUpdates and disconnect undo the steps.
 */
package com.solravex.vtlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * apiClient is assigned only when checkPlayServices passes. Without it, connect, disconnect,
 * requestLocationUpdates and stopLocationUpdates do nothing.
 */
public class FusedLocationTracker {

    private Activity activity;
    /**
     * Application context for system services and the client; the activity is still needed for
     * dialogs and opening settings.
     */
    private Context appContext;

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks;
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener;

    GoogleApiClient apiClient;
    /**
     * Rebuilt on each requestLocationUpdates with the chosen priority.
     */
    LocationRequest locationRequest;

    /**
     * Removal uses whatever listener startTracking last stored.
     */
    LocationListener locationListener;

    public FusedLocationTracker(Activity _activity, GoogleApiClient.ConnectionCallbacks _connectionCallbacks,

                                GoogleApiClient.OnConnectionFailedListener _connectionFailedListener) {

        activity = _activity;

        appContext = activity.getApplicationContext();


        connectionCallbacks = _connectionCallbacks;

        connectionFailedListener = _connectionFailedListener;
    }

    /**
     * Asks for a fix about every 10 s, accepts them as often as every 5 s, and only after a move
     * of at least 10 m; accuracy is a LocationRequest priority constant.
     */
    private void createLocationRequest(int accuracy) {

        locationRequest = new LocationRequest();

        locationRequest.setInterval(10000);

        locationRequest.setFastestInterval(5000);

        locationRequest.setPriority(accuracy);

        locationRequest.setSmallestDisplacement(10);
    }



    /**
     * Shows the Play services error dialog, request code 0, only when the user can resolve the
     * problem; any failure returns false.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        int result = apiAvailability.isGooglePlayServicesAvailable(appContext);

        if (result != ConnectionResult.SUCCESS) {

            if (apiAvailability.isUserResolvableError(result)) {

                apiAvailability.getErrorDialog(activity, result, 0).show();
            }

            return false;
        }

        return true;

    }

    public void connect() {

        if (apiClient == null) return;

        apiClient.connect();
    }

    public void disconnect() {

        if (apiClient == null) return;

        apiClient.disconnect();
    }


    /**
     * Stores the listener even when Play services are unavailable; each call builds a new client,
     * which stays unconnected until connect.
     */
    public void startTracking(LocationListener locationListener) {

        this.locationListener = locationListener;

        if (checkPlayServices()) {

            apiClient = new GoogleApiClient.Builder(appContext)

                    .addApi(LocationServices.API)

                    .addConnectionCallbacks(connectionCallbacks)

                    .addOnConnectionFailedListener(connectionFailedListener)

                    .build();
        }
    }

    public void requestLocationUpdates() {

        // Returns silently until connected, so it belongs in or after the onConnected callback.
        if(apiClient == null || !apiClient.isConnected()) return;

        try {

            LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

            boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

            boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            Log.d("FusedGPSTracker", "isNetworkEnabled " + isNetworkEnabled + " isGPSEnabled " + isGPSEnabled);

            // GPS wins over network: GPS on gives high accuracy, GPS off with network on gives
            // balanced power, and neither opens the settings dialog.
            if (isGPSEnabled) {

                createLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY);

                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);

                Log.d("FusedGPSTracker", "Location PRIORITY_HIGH_ACCURACY ");

            } else if (isNetworkEnabled) {

                createLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);

                Log.d("FusedGPSTracker", "Location PRIORITY_BALANCED_POWER_ACCURACY: ");

            } else {

                showGpsDialog();

            }

        } catch (Exception e) {

            // Any exception is only printed; the caller is not told.
            e.printStackTrace();
        }
    }

    public void stopLocationUpdates() {

        if (apiClient == null) return;

        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);

        Log.d("FusedGPSTracker", "Location update stopped .......................");
    }


    /**
     * Settings opens the system location source screen; Cancel just closes the dialog, and updates
     * are not requested again from here.
     */
    public void showGpsDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        alertDialog.setTitle("GPS is settings");

        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                activity.startActivity(intent);
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });

        alertDialog.show();
    }

}

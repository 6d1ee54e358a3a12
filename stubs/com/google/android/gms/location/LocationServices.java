// Stand-in for play-services-location's com.google.android.gms.location.LocationServices. Fixes
// come from the phone's own LocationManager: GPS_PROVIDER for PRIORITY_HIGH_ACCURACY, otherwise
// NETWORK_PROVIDER, at most one per fastest interval and only after the smallest displacement,
// delivered on the main looper to the app's LocationListener until removeLocationUpdates.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API =
            new Api<Api.ApiOptions.NoOptions>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedApi();

    private LocationServices() {
    }

    private static final class FusedApi implements FusedLocationProviderApi {

        private final Map<LocationListener, Forwarder> registered = new HashMap<>();

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
                LocationRequest request, LocationListener listener) {
            // A second request for the same listener replaces the first.
            stop(listener);
            // Whether the client is connected is never checked, while the real API throws
            // IllegalStateException for a client that is not connected yet; getContext() also only
            // works on a client from this stub's Builder.
            LocationManager manager =
                    (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            Forwarder forwarder = new Forwarder(manager, listener);
            // The fastest interval is the only rate passed on, so updates come as often as that
            // allows, not at the requested interval as with the real fused provider.
            manager.requestLocationUpdates(provider, request.getFastestInterval(),
                    request.getSmallestDisplacement(), forwarder, Looper.getMainLooper());
            registered.put(listener, forwarder);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
                LocationListener listener) {
            stop(listener);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        private void stop(LocationListener listener) {
            Forwarder old = registered.remove(listener);
            if (old != null) {
                old.manager.removeUpdates(old);
            }
        }
    }

    private static final class Forwarder implements android.location.LocationListener {

        final LocationManager manager;
        final LocationListener target;

        Forwarder(LocationManager manager, LocationListener target) {
            this.manager = manager;
            this.target = target;
        }

        @Override
        public void onLocationChanged(Location location) {
            target.onLocationChanged(location);
        }
    }
}

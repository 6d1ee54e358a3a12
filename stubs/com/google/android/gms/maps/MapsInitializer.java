// Stand-in for Google Maps (com.google.android.gms:play-services-maps): MapsInitializer. There is
// no map renderer to load, so initializing only reports success.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}

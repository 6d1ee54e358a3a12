// Stand-in for play-services-location's com.google.android.gms.location.LocationRequest, with the
// real defaults (balanced power, fastest interval a sixth of the interval, 1 hour by default,
// until set explicitly, no smallest displacement).
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long fastestInterval = 600000L;
    private boolean fastestIntervalExplicitlySet;
    private float smallestDisplacement;

    public LocationRequest() {
    }

    public final LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public final int getPriority() {
        return priority;
    }

    /**
     * Only the derived fastest interval is kept, and a negative interval is not rejected, while
     * the real setInterval throws IllegalArgumentException. With no explicit fastest interval,
     * setInterval(60000) gives 10000.
     */
    public final LocationRequest setInterval(long millis) {
        if (!fastestIntervalExplicitlySet) {
            fastestInterval = (long) (millis / 6.0);
        }
        return this;
    }

    public final LocationRequest setFastestInterval(long millis) {
        fastestIntervalExplicitlySet = true;
        fastestInterval = millis;
        return this;
    }

    public final long getFastestInterval() {
        return fastestInterval;
    }

    public final LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public final float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}

/*
 * Abstract Runnable holding the start and end LatLng, zoom, timing and a linear interpolator for
 * animating a map position; subclasses supply run. updateDuration turns the gap between successive
 * location timestamps into the animation length.
 */
package com.solravex.vtlib;

import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;

public abstract class PositionAnimation implements Runnable {

    LatLng toPosition;

    LatLng fromPosition;

    float zoomLevel = 16;

    long lastTimestamp = 0;
    long startTime;
    Interpolator interpolator;

    public long getDuration() {

        return durationMillis;
    }

    private long durationMillis = 3000;

    public void updateDuration(long currentLocTimestamp) {

        Log.v("PositionAnimation", " lngCurrentLocTimestamp " + currentLocTimestamp + " , lngLastLocTimestamp " + lastTimestamp);

        // E.g. 1000 then 4500 gives 3500 ms; the first call measures from 0 and is capped at
        // 10000.
        long duration = currentLocTimestamp - lastTimestamp;

        if (duration <= 0) duration = 50;

        if (duration > 10000) duration = 10000;


        durationMillis = duration;

        lastTimestamp = currentLocTimestamp;

    }

    public void setDuration(long duration) {

        durationMillis = duration;
    }

    public PositionAnimation() {

        interpolator = new LinearInterpolator();

    }

}

package com.solravex.vtlib;

import android.os.SystemClock;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public abstract class RotationAnimation implements Runnable {

    private static final long ANIMATION_SPEED_PER_DEGREE = 50;

    long duration = 0;

    public long startTime;
    float startAngle, endRotation;
    Interpolator interpolator;



    public RotationAnimation() {


        interpolator = new LinearInterpolator();
    }


    /**
     * The duration is in ms: 300 when faster, otherwise 50 ms per degree. For
     * example, 350 to 10 gives a diff of 20, 1000 ms, and endRotation 370, which is not wrapped
     * to 0..360.
     */
    public void animateRotation(float startRotation, float toRotation, boolean faster) {

        Log.v("RotationAnimation", "startRot " + startRotation + ", toRot " + toRotation);

        float fltAngleDiff = toRotation - startRotation;

        final float normalizedEndAbsAngle = 180f;

        // bring the difference into [-180, 180) so the shorter way round is taken
        fltAngleDiff = ((fltAngleDiff + normalizedEndAbsAngle) % 360f + 360f) % 360f - normalizedEndAbsAngle;

        if (faster)

            duration = 300;

        else

            duration = (long) Math.abs(fltAngleDiff) * ANIMATION_SPEED_PER_DEGREE;

        // Java % keeps the sign, so -30 stays -30.
        startAngle = startRotation % 360.0f;

        endRotation = startAngle + fltAngleDiff;

        Log.v("RotationAnimation", "startRotation " + startAngle + ", toRotation " + endRotation + " fltAngleDiff " + fltAngleDiff);


        // Uptime clock. run() must compare against the same clock.
        startTime = SystemClock.uptimeMillis();

    }


}

/*
 * Static aliases for R.drawable ids, so callers refer to one class; each field holds the same int
 * as the resource it names, and nothing here loads or checks a drawable.
 */
package com.solravex.vtlib;

/**
 * Drawable resource ids the tracking library draws with: marker icon per vehicle type,
 * notification icons and the backgrounds of the location labels by age.
 */
public final class DrawableIds {
    /**
     * Ten separate fields, 0 to 9, with no array, so matching a vehicle type number to its icon is
     * left to the caller.
     */
    public static final int vehicleTypeIcon0 = R.drawable.ic_vehicle_type_0;
    public static final int vehicleTypeIcon1 = R.drawable.ic_vehicle_type_1;
    public static final int vehicleTypeIcon2 = R.drawable.ic_vehicle_type_2;
    public static final int vehicleTypeIcon3 = R.drawable.ic_vehicle_type_3;
    public static final int vehicleTypeIcon4 = R.drawable.ic_vehicle_type_4;
    public static final int vehicleTypeIcon5 = R.drawable.ic_vehicle_type_5;
    public static final int vehicleTypeIcon6 = R.drawable.ic_vehicle_type_6;
    public static final int vehicleTypeIcon7 = R.drawable.ic_vehicle_type_7;
    public static final int vehicleTypeIcon8 = R.drawable.ic_vehicle_type_8;
    public static final int vehicleTypeIcon9 = R.drawable.ic_vehicle_type_9;
    public static final int largeIcon = R.drawable.ic_alert_large;
    public static final int smallIcon = R.drawable.ic_alert_small;
    /**
     * Three backgrounds, fresh, stale and old; nothing in this class picks among them.
     */
    public static final int labelBackgroundFresh = R.drawable.label_background_fresh;
    public static final int labelBackgroundStale = R.drawable.label_background_stale;
    public static final int labelBackgroundOld = R.drawable.label_background_old;
}

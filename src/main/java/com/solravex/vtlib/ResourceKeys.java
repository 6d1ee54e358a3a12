/*
 * Static aliases for R.string ids, named as the resources are, in mixed snake and camel case; each
 * field holds the same int as its R entry.
 */
package com.solravex.vtlib;

/**
 * String resource ids the tracking library reads, in one place (values in res/values/strings.xml).
 */
public final class ResourceKeys {
    /**
     * Every field is a resource id, not text: it has to go through Context.getString or a similar
     * lookup before it is shown or used.
     */
    public static final int connection_failed_message = R.string.connection_failed_message;
    public static final int connection_failed_title = R.string.connection_failed_title;
    public static final int dropLabel = R.string.dropLabel;
    /**
     * gapnsUrl and serverUrl, like the rest, change by editing the string resource, with no change
     * needed here.
     */
    public static final int gapnsUrl = R.string.gapnsUrl;
    public static final int inbound_stops_failed = R.string.inbound_stops_failed;
    public static final int loading_inbound_stops = R.string.loading_inbound_stops;
    public static final int loading_outbound_stops = R.string.loading_outbound_stops;
    public static final int outbound_stops_failed = R.string.outbound_stops_failed;
    public static final int pickupLabel = R.string.pickupLabel;
    public static final int prefsName = R.string.prefsName;
    public static final int progress_message = R.string.progress_message;
    public static final int progress_title = R.string.progress_title;
    public static final int route_desc_label = R.string.route_desc_label;
    public static final int route_name_label = R.string.route_name_label;
    public static final int serverUrl = R.string.serverUrl;
    public static final int stops_loaded = R.string.stops_loaded;
}

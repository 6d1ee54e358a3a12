/*
 * Predicts when a vehicle will reach a chosen destination stop from averages over recorded trips
 * on the same route and direction. setDestinationStop must come before setRoute, since setRoute
 * resolves the destination's index. trackArrival and requestArrival fetch trip records through the
 * stops service while either average map is empty, computeSegmentTimes fills the maps, and
 * estimateArrival sums them up to the destination and reports to the ArrivalListener. The latest
 * visit per route stays in pendingStops so requestArrival can recompute later.
 */
package com.solravex.vtlib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.firebase.FirebaseConnector;
import util.stats.running.average.RunningAverage;

public class ArrivalEstimator {

    /**
     * Position of destinationStop in stopIds, or -1 when it is not on the route.
     */
    private int targetIndex = -1;
    private String routeId;
    private String direction;
    private String destinationStop;
    /**
     * Average ms between entering and leaving each stop; the first and last stops never get an
     * entry.
     */
    private HashMap<String, Long> stopDwellMillis;
    /**
     * Average ms from leaving the previous stop to entering this one, keyed by the segment's end
     * stop, so a complete set has one entry fewer than stopIds.
     */
    private HashMap<String, Long> segmentTravelMillis;
    private HashMap<String, StopVisit> pendingStops;
    private ArrayList<String> stopIds = new ArrayList<>();
    private HashMap<String, Integer> stopIndex = new HashMap<>();
    /**
     * Today's date at the average trip start hour and minute; 0 until some trip recorded a start.
     */
    private long startTimeMillis = 0;

    public ArrivalEstimator() {
        stopDwellMillis = new HashMap<>();
        segmentTravelMillis = new HashMap<>();
        pendingStops = new HashMap<>();
    }

    /**
     * Each map value is one recorded trip, a JSON object keyed by stop id whose entries may hold
     * ent and ext times in ms; the map keys are not read. A trip missing either stop of a segment
     * throws, is printed, and is left out of that segment.
     */
    private void computeSegmentTimes(HashMap<Integer, JSONObject> stops) {

        RunningAverage tripStartAvg = new RunningAverage();
        RunningAverage travelTimeAvg = new RunningAverage();
        RunningAverage dwellTimeAvg = new RunningAverage();

        if (stopIds.size() < 2) return;

        for (int i = 1; i < stopIds.size(); i++) {

            // Reset per segment so each average covers one segment; tripStartAvg keeps collecting
            // across trips.
            travelTimeAvg.reset();
            dwellTimeAvg.reset();

            String currentStopId = stopIds.get(i);
            String prevStopId = stopIds.get(i - 1);

            for (Map.Entry<Integer, JSONObject> run : stops.entrySet()) {

                JSONObject stop = run.getValue();

                try {
                    JSONObject currStopDef = stop.getJSONObject(currentStopId);
                    JSONObject prevStopDef = stop.getJSONObject(prevStopId);

                    // Trip start is the exit from the first stop, kept as minutes after midnight
                    // in local time, e.g. 07:45 gives 465.
                    if (i == 1 && prevStopDef.has("ext")) {

                        long start = prevStopDef.getLong("ext");

                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(start);

                        tripStartAvg.add(cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE));
                    }

                    if (currStopDef.has("ent") && prevStopDef.has("ext")) {

                        long travelTime = currStopDef.getLong("ent") - prevStopDef.getLong("ext");

                        // A zero or negative gap still counts, as 3 minutes.
                        if (travelTime > 0) travelTimeAvg.add(travelTime);
                        else travelTimeAvg.add(3 * 60 * 1000);
                    }

                    if (i < stopIds.size() - 1 && currStopDef.has("ext") && currStopDef.has("ent")) {

                        long dwellTime = currStopDef.getLong("ext") - currStopDef.getLong("ent");

                        if (dwellTime > 0) dwellTimeAvg.add(dwellTime);
                        else dwellTimeAvg.add(2 * 60 * 1000);
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }

            if (travelTimeAvg.getCount() > 0) {

                segmentTravelMillis.put(currentStopId, travelTimeAvg.getAverage());
            }

            if (i < stopIds.size() - 1 && dwellTimeAvg.getCount() > 0) {

                stopDwellMillis.put(currentStopId, dwellTimeAvg.getAverage());
            }
        }

        // An average of 465 sets 7:45 on today's date; seconds and ms stay at the current time's.
        if (tripStartAvg.getCount() > 0) {

            long mins = tripStartAvg.getAverage();

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, (int) (mins / 60));
            cal.set(Calendar.MINUTE, (int) (mins % 60));

            startTimeMillis = cal.getTimeInMillis();
        }
    }

    /**
     * Does nothing if the destination or the visited stop is not on the route, or the vehicle is
     * at or past the destination.
     */
    private void estimateArrival(StopVisit stopVisit, ArrivalListener listener) {

        String currentStopId = stopVisit.stopId;
        long atMillis = stopVisit.timeMillis;
        int visitType = stopVisit.visitType;

        if (targetIndex == -1 || !stopIndex.containsKey(currentStopId)) return;

        int currentStopIndex = stopIndex.get(currentStopId);

        if (currentStopIndex >= targetIndex) return;

        long sum = atMillis;

        // For visitType 1 the dwell at the current stop is added too, 2 minutes when unknown.
        if (visitType == 1) {

            if (stopDwellMillis.containsKey(currentStopId)) {

                sum += stopDwellMillis.get(currentStopId);
            } else {

                sum += (2 * 60 * 1000);
            }
        }

        // Travel into each stop is keyed by that stop, so starting at current+1 covers the segment
        // leaving the current stop. E.g. stops A,B,C,D, at A, target D: dwell B plus travel A-B,
        // dwell C plus travel B-C, then travel C-D below. Missing travel averages add nothing.
        for (int i = currentStopIndex + 1; i < targetIndex; i++) {

            String thisStopId = stopIds.get(i);

            if (stopDwellMillis.containsKey(thisStopId)) {

                sum += stopDwellMillis.get(thisStopId);
            } else {

                sum += (2 * 60 * 1000);
            }

            if (segmentTravelMillis.containsKey(thisStopId)) {

                sum += segmentTravelMillis.get(thisStopId);
            }
        }

        if (segmentTravelMillis.containsKey(destinationStop)) {

            sum += segmentTravelMillis.get(destinationStop);
        }

        // An absolute time on the same clock as StopVisit.timeMillis, not a duration.
        listener.onArrival(routeId, currentStopId, sum);
    }

    /**
     * Re-estimates for the visit last stored by trackArrival; if none is stored for this route,
     * nothing is reported.
     */
    public void requestArrival(final ArrivalListener listener) {

        if (stopDwellMillis.size() == 0 || segmentTravelMillis.size() == 0) {

            FirebaseConnector stopsService = AppContainer.getStopsService();

            stopsService.loadArrivalReport(routeId, direction, new RouteListener() {

                @Override
                public void onRouteLoaded(String routeId, String direction, HashMap<Integer, JSONObject> days) {

                    computeSegmentTimes(days);

                    // ArrivalEstimator.this.routeId is used because the callback's routeId
                    // parameter hides the field. The estimate needs every segment averaged and a
                    // trip start found.
                    if (segmentTravelMillis.size() == stopIds.size() - 1 &&

                            startTimeMillis > 0 &&

                            pendingStops.containsKey(ArrivalEstimator.this.routeId)) {

                        StopVisit cur = pendingStops.get(ArrivalEstimator.this.routeId);

                        estimateArrival(cur, listener);
                    }
                }

                // Load errors are dropped, so the listener is never called.
                @Override
                public void onError(String message) {

                }
            });

        } else {

            if (pendingStops.containsKey(routeId)) {

                StopVisit cur = pendingStops.get(routeId);

                estimateArrival(cur, listener);
            }
        }
    }

    /**
     * Stores the visit first so a later requestArrival can reuse it, then estimates at once or
     * after loading. Unlike requestArrival, the loaded path does not require a trip start time.
     */
    public void trackArrival(final StopVisit stopVisit, final ArrivalListener listener) {

        pendingStops.put(routeId, stopVisit);

        if (stopDwellMillis.size() == 0 || segmentTravelMillis.size() == 0) {

            FirebaseConnector stopsService = AppContainer.getStopsService();

            stopsService.loadArrivalReport(routeId, direction, new RouteListener() {

                @Override
                public void onRouteLoaded(String routeId, String direction, HashMap<Integer, JSONObject> days) {

                    computeSegmentTimes(days);

                    if (segmentTravelMillis.size() == stopIds.size() - 1) {

                        estimateArrival(stopVisit, listener);
                    }
                }

                @Override
                public void onError(String message) {

                }
            });

        } else {
            estimateArrival(stopVisit, listener);
        }
    }


    public void setDestinationStop(String _destinationStop) {

        destinationStop = _destinationStop;
    }


    /**
     * The list itself is kept, so later changes to it show here but not in stopIndex; with a
     * repeated id the later position wins.
     */
    public void setRoute(String fltRouteId, String _direction, ArrayList<String> ids) {

        routeId = fltRouteId;

        direction = _direction;

        stopIds = ids;

        stopIndex.clear();

        for (int i = 0; i < stopIds.size(); i++) {

            stopIndex.put(stopIds.get(i), i);
        }

        targetIndex = stopIndex.containsKey(destinationStop) ? stopIndex.get(destinationStop) : -1;
    }
}

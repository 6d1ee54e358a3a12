/*
 * Three Robolectric tests of tracking rules, each run after Fixtures.reset. The first covers
 * ArrivalEstimator's estimates from two past runs served by a local ReportServer. The second
 * covers checkScheduleActive's answer per vehicle and direction, from entries put under the
 * school's DCnf path. The third covers loadArrivalReport's per-weekday grouping of a report cached
 * in prefs. The first two tests start by calling connect. Answers come back through callbacks into
 * a list or map, are waited for with Fixtures.await or Fixtures.idle where needed, and are then
 * compared whole.
 */
package com.solravex.vtlib;

import static com.brimero.school.Fixtures.map;
import static com.brimero.school.Fixtures.put;
import static com.solravex.vtlib.TrackingJobsTest.CODE;
import static com.solravex.vtlib.TrackingJobsTest.DAY;
import static com.solravex.vtlib.TrackingJobsTest.MIN;
import static com.solravex.vtlib.TrackingJobsTest.now;
import static com.solravex.vtlib.TrackingJobsTest.run;
import static com.solravex.vtlib.TrackingJobsTest.window;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.brimero.school.Fixtures;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.firebase.FirebaseConnector;
import vees.ReportServer;

/** Rules: the arrival estimate, the schedule window, the grouping of past runs. */
@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    /**
     * Makes the school fixture for CODE and fails unless connecting answers exactly ready; the
     * returned string is the prefix of the DCnf paths the schedule test writes.
     */
    private static String connect() {
        String school = Fixtures.school(CODE, "gfdata");
        assertEquals(asList("ready"), ContainerCallsJobTest.connect(CODE));
        return school;
    }

    /** ArrivalEstimator: averaged dwell and travel, 2-min dwell and 3-min travel defaults, entry adds dwell, none at the destination. */
    @Test
    public void estimateAddsAveragedDwellAndTravelUpToTheDestination() throws Exception {
        connect();
        long start = System.currentTimeMillis() - 7 * DAY;
        ReportServer server = new ReportServer();
        run(server, start, 8, 12, 20, 22, 40);
        run(server, start + DAY, 12, 20, 20, 20, 60);
        // The server starts only after both runs are recorded, and the finally block stops it even
        // when an assertion fails.
        server.start(18080);
        try {
            List<Long> etas = new ArrayList<>();
            ArrivalEstimator estimator = new ArrivalEstimator();
            estimator.setDestinationStop("p4");
            estimator.setRoute("bus7", "p", new ArrayList<>(asList("p1", "p2", "p3", "p4")));
            long t = System.currentTimeMillis();
            // Each callback stores eta minus t, which is a duration. Only this first answer is
            // awaited, so the later answers must already be in when the assertion runs.
            estimator.trackArrival(new StopVisit("p2", t, 1), (vehicle, stop, eta) -> etas.add(eta - t));
            Fixtures.await(() -> etas.size() == 1);
            estimator.trackArrival(new StopVisit("p2", t, 2), (vehicle, stop, eta) -> etas.add(eta - t));
            estimator.trackArrival(new StopVisit("p1", t, 1), (vehicle, stop, eta) -> etas.add(eta - t));
            estimator.requestArrival((vehicle, stop, eta) -> etas.add(eta - t));
            estimator.trackArrival(new StopVisit("p4", t, 1), (vehicle, stop, eta) -> etas.add(eta - t));
            // Five calls meet four expected values, so one of the calls gives no callback; in
            // minutes the expected durations are 22.5, 19.5, 29.5 and 29.5.
            assertEquals(asList(45 * MIN / 2, 39 * MIN / 2, 59 * MIN / 2, 59 * MIN / 2), etas);
        } finally {
            server.stop();
        }
    }

    /** checkScheduleActive: active inside its direction's window only; half-day defaults without a schedule for it. */
    @Test
    public void scheduleIsActiveOnlyInsideTheWindowOfItsDirection() {
        String school = connect();
        int now = now();
        put(school + "DCnf/bus7", map("asc", map("proute", window(now - 1, 3), "droute", window(now + 5, 10))));
        put(school + "DCnf/bus8", map("asc", map("proute", window(now - 20, 10), "droute", window(now - 2, 5))));
        put(school + "DCnf/bus6", map("asc", map("proute", window(now - 1, 3))));
        Map<String, Boolean> active = new HashMap<>();
        // Keys are the vehicle plus the direction, for example bus71; the expected map pairs
        // direction 0 with the proute entry and direction 1 with droute, and bus9 has neither.
        for (String vehicle : asList("bus6", "bus7", "bus8", "bus9")) {
            for (int direction = 0; direction < 2; direction++) {
                String key = vehicle + direction;
                AppContainer.getStopsService().checkScheduleActive(vehicle, direction, result -> active.put(key, result));
            }
        }
        Fixtures.idle();
        // now is read again after the answers, so the clock-dependent cases use a current value:
        // where a direction has no entry, bus61 and bus91 are expected true only when now > 720,
        // and bus90 only when 0 < now < 720.
        now = now();
        assertEquals(map("bus60", true, "bus61", now > 720, "bus70", true, "bus71", false, "bus80", false, "bus81", true,
                "bus90", now > 0 && now < 720, "bus91", now > 720), active);
    }

    /** groupStopsByDay via loadArrivalReport's cache: groups per weekday, latest ent/ext per stop, no-ti stops dropped. */
    @Test
    public void pastRunsAreGroupedByDayWithTheLatestEntryAndExitPerStop() throws Exception {
        long a = System.currentTimeMillis() - 7 * DAY;
        long b = a + DAY;
        JSONArray stops = new JSONArray()
                .put(stop("p1", a + 10 * MIN, 2)).put(stop("p2", a + 20 * MIN, 1)).put(stop("p2", a + 5 * MIN, 1))
                .put(stop("p2", a + 25 * MIN, 2)).put(new JSONObject().put("si", "p1").put("tt", 2)).put(stop("p1", b, 2));
        // The cache is stored under pref_arival_dept_report plus the vehicle and direction, the
        // same pair that loadArrivalReport is called with, and carries today's day of year under
        // fdoy.
        JSONObject cached = new JSONObject().put("fdoy", Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
                .put("report", new JSONObject().put("stops", stops));
        AppContainer.getPrefs().putString("pref_arival_dept_report" + "bus7" + "p", cached.toString());
        List<HashMap<Integer, JSONObject>> got = new ArrayList<>();
        FirebaseConnector service = AppContainer.getStopsService();
        service.loadArrivalReport("bus7", "p", new RouteListener() {
            @Override
            public void onRouteLoaded(String routeId, String direction, HashMap<Integer, JSONObject> days) {
                got.add(days);
            }

            @Override
            public void onError(String message) {
            }
        });
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(a);
        int dayA = day.get(Calendar.DAY_OF_WEEK);
        day.setTimeInMillis(b);
        // got is read without waiting, so the listener must be called inside loadArrivalReport. On
        // day a, p2's tt 1 records at a+5 and a+20 minutes keep only a+20 as ent, its tt 2 record
        // at a+25 becomes ext, p1 keeps ext a+10, and the record without ti is dropped. Day b, a
        // different weekday, holds only p1's ext b.
        assertEquals(2, got.get(0).size());
        assertEquals("{\"p2\":{\"ent\":" + (a + 20 * MIN) + ",\"ext\":" + (a + 25 * MIN) + "},\"p1\":{\"ext\":" + (a + 10 * MIN) + "}}",
                got.get(0).get(dayA).toString());
        assertEquals("{\"p1\":{\"ext\":" + b + "}}", got.get(0).get(day.get(Calendar.DAY_OF_WEEK)).toString());
    }

    private static JSONObject stop(String id, long time, int type) throws Exception {
        return new JSONObject().put("si", id).put("ti", time).put("tt", type);
    }
}

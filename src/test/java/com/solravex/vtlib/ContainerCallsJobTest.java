/*
 * Exercises the container calls that other apps make: connecting the stops service to a school,
 * reporting a user location, caching vehicle configuration, importing per-school settings and
 * saving alert stops. connect() starts a connection and waits until the listener reports. The
 * tests then read back stored data through Fixtures and the JSON getters. AppContainer carries the
 * current school code and user id from one call to the next.
 */
package com.solravex.vtlib;

import static com.brimero.school.Fixtures.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimero.school.Fixtures;

import app.firebase.ConnectionListener;
import app.firebase.FirebaseConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The container calls other apps use, and the settings and alert stop rules. */
@RunWith(RobolectricTestRunner.class)
public class ContainerCallsJobTest {

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    /**
     * Collects listener callbacks in arrival order and waits for the first one. The list is
     * returned so a caller can check that exactly one outcome arrived.
     */
    static List<String> connect(String code) {
        List<String> events = new ArrayList<>();
        AppContainer.getStopsService().initializeConnection(code, "uparent", new ConnectionListener() {
            @Override
            public void onReady(boolean requireUpdate) {
                events.add("ready");
            }

            @Override
            public void onFailure() {
                events.add("failure");
            }
        });
        Fixtures.await(() -> !events.isEmpty());
        return events;
    }


    /** Ids, location report and configuration cache of a connected school (schedule check: TrackingRulesTest). */
    @Test
    public void connectedServiceReportsLocationAndCachesConfiguration() throws Exception {
        String data = Fixtures.school("greenfield", "gfdata");
        // Only the configuration node is stored here. fetchConfiguration must later hand it back
        // as JSON under the vehicle id.
        Fixtures.put(data + "DCnf/bus7/asc", map("proute", map("h", 0L, "m", -1L, "d", 1442L)));
        AppContainer.setGapnId("greenfield");
        AppContainer.setUserId("u1");
        FirebaseConnector service = AppContainer.getStopsService();
        // Before any connection has succeeded, reporting fails even though a school code and user
        // id are set.
        assertFalse(service.reportUserLocation("u1", "stop3", 12.5, 77.25));
        assertEquals(Arrays.asList("failure"), connect("nosuchschool"));
        assertEquals(Arrays.asList("ready"), connect("greenfield"));

        // A null user id is refused even on a connected service.
        assertFalse(service.reportUserLocation(null, "stop3", 12.5, 77.25));
        assertTrue(service.reportUserLocation(AppContainer.getUserId(), "stop3", 12.5, 77.25));
        // The report sits under a key the test does not know, so the map's single value is read by
        // iteration.
        Map<?, ?> reports = (Map<?, ?>) Fixtures.read(data + "Data/ULoc/u1/stop3");
        assertEquals(1, reports.size());
        Map<?, ?> report = (Map<?, ?>) reports.values().iterator().next();
        assertEquals(12.5, report.get("a"));
        assertEquals(77.25, report.get("o"));
        // "t" is a timestamp stored as a Long; the service sets it, because the call passes none.
        assertTrue(report.get("t") instanceof Long);

        // The schedule is empty until fetchConfiguration has run and the data has been delivered,
        // hence the idle before the second read.
        assertEquals("", service.getAlertSchedule("bus7"));
        service.fetchConfiguration();
        Fixtures.idle();
        assertEquals(1442, new JSONObject(service.getAlertSchedule("bus7")).getJSONObject("proute").getInt("d"));

        // Switching schools clears the saved user id.
        AppContainer.setGapnId("other");
        assertEquals("", AppContainer.getUserId());
    }

    private static boolean flag(String name) throws Exception {
        return new JSONObject(AppContainer.getSettingsJson()).getBoolean(name);
    }

    /** Rule: settings need a school, import only when all three flags are given, and are kept per school. */
    @Test
    public void settingsImportWholeAndPerSchool() throws Exception {
        String all = "{pref_disable_alerts_sound:true, pref_disable_alerts_vibrate:false, pref_disable_traffic_on_map:true}";
        AppContainer.importSettings(all);
        // With no school code set, the import is dropped and the settings stay empty.
        assertEquals("{}", AppContainer.getSettingsJson());

        AppContainer.setGapnId("a");
        // A set missing one of the three flags is dropped whole, so both flags stay false. flag()
        // still finds them, because once a school is set the JSON lists every flag.
        AppContainer.importSettings("{pref_disable_alerts_sound:true, pref_disable_alerts_vibrate:true}");
        assertFalse(flag("pref_disable_alerts_sound"));
        assertFalse(flag("pref_disable_alerts_vibrate"));

        AppContainer.importSettings(all);
        assertTrue(flag("pref_disable_alerts_sound"));
        assertFalse(flag("pref_disable_alerts_vibrate"));
        assertTrue(flag("pref_disable_traffic_on_map"));

        // Settings belong to the school code: b starts with defaults, and a keeps its import.
        AppContainer.setGapnId("b");
        assertFalse(flag("pref_disable_alerts_sound"));
        assertFalse(flag("pref_disable_traffic_on_map"));
        AppContainer.setGapnId("a");
        assertTrue(flag("pref_disable_traffic_on_map"));
    }

    /** Rule: alert stops skip empty tags, replace a repeated stop id and leave out unsaved directions. */
    @Test
    public void alertStopsJsonRules() throws Exception {
        assertEquals("{}", AppContainer.getAlertStopsJson("a", "bus7"));
        // Direction 0 is written under "p" and direction 1 under "d". A stop with an empty tag is
        // not saved at all.
        AppContainer.saveAlertStop("a", "bus7", 0, "s1", "");
        assertEquals("{}", AppContainer.getAlertStopsJson("a", "bus7"));

        AppContainer.saveAlertStop("a", "bus7", 0, "s1", "Gate");
        // Saving s1 again replaces its entry, so the last tag wins and s1 counts once.
        AppContainer.saveAlertStop("a", "bus7", 0, "s1", "Park");
        AppContainer.saveAlertStop("a", "bus7", 0, "s2", "Mall");
        JSONObject stops = new JSONObject(AppContainer.getAlertStopsJson("a", "bus7"));
        assertFalse(stops.has("d"));
        JSONObject pickup = stops.getJSONObject("p");
        assertEquals(2, pickup.length());
        assertEquals("Park", pickup.getJSONObject("s1").getString("tag"));
        assertEquals("s2", pickup.getJSONObject("s2").getString("id"));

        AppContainer.saveAlertStop("a", "bus7", 1, "s9", "Home");
        stops = new JSONObject(AppContainer.getAlertStopsJson("a", "bus7"));
        assertEquals("Home", stops.getJSONObject("d").getJSONObject("s9").getString("tag"));
        assertEquals(2, stops.getJSONObject("p").length());
    }
}

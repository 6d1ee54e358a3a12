/*
 * Feeds push payloads to one StopAlert and checks the title and text it builds, and whether the
 * stop passes its saved-stop filter. setUp saves st1 as a pickup stop and st5 as a drop stop for
 * bus7, so the filter has known stops to match.
 */
package com.solravex.vtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimero.school.Fixtures;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of StopAlert: the arrival texts it builds, and which stops and settings pass its filter. */
@RunWith(RobolectricTestRunner.class)
public class StopAlertRulesTest {

    private StopAlert alert;

    @Before
    public void setUp() {
        Fixtures.reset();
        AppContainer.setGapnId("greenfield");
        AppContainer.saveAlertStop("greenfield", "bus7", 0, "st1", "Gate");
        AppContainer.saveAlertStop("greenfield", "bus7", 1, "st5", "Market");
        alert = new StopAlert(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a push for vehicle deid at a stop on route p or d, with event fil. time is added only
     * when it is not null, so a null time and an empty time can both be tested.
     */
    private StopAlert parse(String deid, String stop, String route, String fil, String time) throws Exception {
        JSONObject push = new JSONObject().put("deid", deid).put("stop", stop).put("route", route).put("fil", fil).put("name", "Bus 7");
        alert.parseResponse(time == null ? push : push.put("time", time));
        return alert;
    }

    /**
     * Collapses runs of spaces so the check does not depend on how the text pads its parts.
     */
    private static String text(StopAlert alert) {
        return alert.getDisplayText().replaceAll(" +", " ");
    }

    /** Texts: start, arriving and reached for pickup; drop "l" is arriving; title with or without time. */
    @Test
    public void arrivalAndExitTexts() throws Exception {
        // The same StopAlert is reused, so each parse must replace the title and text left by the
        // previous one.
        assertEquals("Pickup bus has started from", text(parse("bus7", "st1", "p", "f", "07:40")));
        assertEquals("Bus 7 @ 07:40", alert.getTitle());
        assertEquals("Pickup bus is arriving", text(parse("bus7", "st1", "p", "i", null)));
        assertEquals("Bus 7", alert.getTitle());
        assertEquals("Pickup bus has reached", text(parse("bus7", "st1", "p", "l", "")));
        assertEquals("Bus 7", alert.getTitle());
        assertEquals("Drop bus is arriving", text(parse("bus7", "st5", "d", "l", null)));
    }

    /** Filter: only the stops saved for that vehicle and direction pass. */
    @Test
    public void onlySavedStopsPass() throws Exception {
        assertTrue(parse("bus7", "st1", "p", "i", null).hasStop());
        // The stop must be saved for both this vehicle and this direction, so bus8 fails, and so
        // does st5 on pickup.
        assertFalse(parse("bus8", "st1", "p", "i", null).hasStop());
        assertFalse(parse("bus7", "st5", "p", "i", null).hasStop());
        assertTrue(parse("bus7", "st5", "d", "i", null).hasStop());
    }
}

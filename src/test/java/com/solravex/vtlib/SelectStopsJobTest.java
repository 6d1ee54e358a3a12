/*
 * Drives the stop-selection screen for one vehicle. The screen loads the pickup and drop stops of
 * the route ids it is given and checks the boxes of stops already saved for alerts. On save, it
 * stores exactly the checked stops and finishes. The last part passes two comma-separated ids, one
 * of which has no data, and waits for the drop list's failure text.
 */
package com.solravex.vtlib;

import static com.brimero.school.Fixtures.put;
import static com.solravex.vtlib.TrackingJobsTest.stop;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brimero.school.Fixtures;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Selecting the alert stops of a route. */
@RunWith(RobolectricTestRunner.class)
public class SelectStopsJobTest {

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    /**
     * The route id extra may hold several ids separated by commas, as the second launch uses.
     */
    private static SelectStopsActivity launch(String routeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectStopsActivity.class)
                .putExtra("ExtraRouteId", routeId).putExtra("ExtraRouteName", "Route 7/Main road");
        return Robolectric.buildActivity(SelectStopsActivity.class, intent).setup().get();
    }

    /**
     * Each list row holds its checkbox under R.id.cbox, and rows are read in display order.
     */
    private static List<CheckBox> boxes(SelectStopsActivity activity, int listId) {
        ViewGroup list = activity.findViewById(listId);
        List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) boxes.add(list.getChildAt(i).findViewById(R.id.cbox));
        return boxes;
    }

    /** Saved stops start checked, changed boxes are saved for alerts; a missing drop route shows its failure. */
    @Test
    public void savedStopsStartCheckedAndSaveStoresTheNewSelection() {
        String school = Fixtures.school("greenfield", "gfdata");
        AppContainer.setGapnId("greenfield");
        AppContainer.setUserId("uparent");
        put(school + "Data/Routes/bus7/p", asList(stop("p1", "School", 1, 12.91), stop("p2", "Oak St", 3, 12.92),
                stop("p3", "Elm St", 3, 12.93)));
        put(school + "Data/Routes/bus7/d", asList(stop("d1", "Elm St", 3, 12.93), stop("d2", "School", 5, 12.91)));
        AppContainer.saveAlertStop("greenfield", "bus7", 0, "p2", "Oak St");

        SelectStopsActivity activity = launch("bus7");
        // The drop list filling to two rows is taken as the sign that loading is done before the
        // pickup list is read.
        Fixtures.await(() -> boxes(activity, R.id.linear_inbound_stops).size() == 2);
        List<CheckBox> pickup = boxes(activity, R.id.linear_outbound_stops);
        assertEquals("Elm St", pickup.get(2).getText().toString());
        assertEquals(asList(false, true, false), asList(pickup.get(0).isChecked(), pickup.get(1).isChecked(), pickup.get(2).isChecked()));
        // Unchecks the saved p2, checks p3, and checks the first drop stop, d1.
        pickup.get(1).performClick();
        pickup.get(2).performClick();
        boxes(activity, R.id.linear_inbound_stops).get(0).performClick();
        activity.findViewById(R.id.save_select_stops).performClick();
        assertTrue(activity.isFinishing());
        // Saving replaces the earlier selection: p2 is gone, and each kept stop is stored under
        // its id with its tag.
        assertEquals("{\"p\":{\"p3\":{\"id\":\"p3\",\"tag\":\"Elm St\"}},\"d\":{\"d1\":{\"id\":\"d1\",\"tag\":\"Elm St\"}}}",
                AppContainer.getAlertStopsJson("greenfield", "bus7"));

        // bus404 has no routes stored, so its load fails and the status line shows the
        // inbound-stops failure message.
        SelectStopsActivity missing = launch("bus7,bus404");
        TextView status = missing.findViewById(R.id.select_stops_status);
        String failed = missing.getString(ResourceKeys.inbound_stops_failed);
        Fixtures.await(() -> failed.equals(status.getText().toString()));
    }
}

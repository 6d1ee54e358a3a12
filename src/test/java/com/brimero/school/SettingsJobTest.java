/*
 * Checks the settings screen for the current school. Its alert and traffic check boxes are saved
 * per school, and it shows one row per student of the parent with photo, route name, saved alert
 * stops and a link to stop selection. login writes the school code and mobile into prefs, chooses
 * the school in AppContainer and connects it. launch builds the screen and idles so data loaded
 * after start is shown. row finds a student's row by name and throws an AssertionError if none is
 * shown.
 */
package com.brimero.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimero.school.activities.SettingsActivity;
import com.brimero.school.app.TheApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solravex.vtlib.AppContainer;
import com.solravex.vtlib.SelectStopsActivity;
import com.solravex.vtschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Alert flags per school, the parent's students with route, stops and link to stop selection. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    private static void login(String code, String mobile) {
        TheApp.getAppPrefs().putString("pref_gapn", code);
        TheApp.getAppPrefs().putString("pref_user_mobile", mobile);
        // The container is set as well as the prefs, because the saved alert stops are kept per
        // school there.
        AppContainer.setGapnId(code);
        Fixtures.connect(code);
    }

    private static SettingsActivity launch() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Fixtures.idle();
        return activity;
    }

    /**
     * Rows are looked up by name, so the assertions do not depend on the order of rows.
     */
    private static View row(SettingsActivity activity, String name) {
        LinearLayout holder = activity.findViewById(R.id.layoutRouteItemsHolder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            View row = holder.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.txtStudentName)).getText().toString())) return row;
        }
        throw new AssertionError("no row for " + name);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Flags saved per school and shown again; students with photo, route, stops and stop-selection link. */
    @Test
    public void flagsAndStudentsWithStopSelectionLinks() {
        String data = Fixtures.school("greenfield", "gfdata");
        // The entry is keyed by the ten-digit number while login stores the mobile with its +91
        // prefix, so the screen must match on the last ten digits.
        Fixtures.put(data + "Data/Parents/9876543210", Fixtures.map(
                "asha", Fixtures.map("i", "bus7", "s", Fixtures.map("p", "st1", "d", "st2"), "n", "Asha", "r", "Route 7",
                        "p", "https%3A%2F%2Fimg.example.com%2Fasha.png"),
                "ravi", Fixtures.map("i", "bus8,bus9", "n", "Ravi", "r", "Route 8", "p", "")));
        Fixtures.school("oakwood", "owdata");
        // One saved alert stop, pickup Gate on bus7, which Asha's stops line should show.
        AppContainer.saveAlertStop("greenfield", "bus7", 0, "st1", "Gate");
        login("greenfield", "+919876543210");

        SettingsActivity activity = launch();
        ((CheckBox) activity.findViewById(R.id.chkAlertWithoutBeep)).performClick();
        View asha = row(activity, "Asha");
        assertEquals("Route 7", text(asha, R.id.txtRouteName));
        // Pickup stops are numbered from 1, and a missing drop stop shows as None.
        assertEquals("Pickup : 1. Gate\nDrop : None", text(asha, R.id.txtAlertStops));
        // The photo address is stored URL-encoded and decoded before loading, hence the plain
        // address prefix.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView((ImageView) asha.findViewById(R.id.imgDP))
                .startsWith("https://img.example.com/asha.png"));
        View ravi = row(activity, "Ravi");
        // Ravi has no saved stops, so his stops line is hidden, and an empty photo falls back to
        // the default picture.
        assertEquals(View.GONE, ravi.findViewById(R.id.txtAlertStops).getVisibility());
        assertEquals(R.drawable.default_profile_picture,
                shadowOf(((ImageView) ravi.findViewById(R.id.imgDP)).getDrawable()).getCreatedFromResId());

        TextView note = ravi.findViewById(R.id.txtAlertStopsNote);
        Spanned link = (Spanned) note.getText();
        // The note holds a clickable span over the word Select; clicking it opens stop selection
        // for that student's route.
        ClickableSpan select = link.getSpans(0, link.length(), ClickableSpan.class)[0];
        assertEquals("Select", link.subSequence(link.getSpanStart(select), link.getSpanEnd(select)).toString());
        select.onClick(note);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectStopsActivity.class.getName(), next.getComponent().getClassName());
        // The route id is passed whole, with both vehicle ids and the comma.
        assertEquals("bus8,bus9", next.getStringExtra("ExtraRouteId"));
        assertEquals("Route 8", next.getStringExtra("ExtraRouteName"));

        SettingsActivity again = launch();
        assertTrue(((CheckBox) again.findViewById(R.id.chkAlertWithoutBeep)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.chkAlertWithoutVibration)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.chkDisableTrafficOnMap)).isChecked());

        // After switching to oakwood, which has no students seeded, the flags start unchecked and
        // the student list is hidden.
        login("oakwood", "+919876543210");
        SettingsActivity other = launch();
        assertFalse(((CheckBox) other.findViewById(R.id.chkAlertWithoutBeep)).isChecked());
        assertEquals(View.GONE, other.findViewById(R.id.layoutRouteItemsHolder).getVisibility());
    }

    /** Demo school: students are read from the demo path whatever the mobile. */
    @Test
    public void demoSchoolReadsTheDemoPath() {
        String data = Fixtures.school("demoschool", "demodata");
        // The demo student is seeded under 5550100100, not under the mobile that logs in below.
        Fixtures.put(data + "Data/Parents/5550100100", Fixtures.map(
                "kid", Fixtures.map("i", "demobus", "n", "Demo Kid", "r", "Demo Route", "p", "")));
        login("demoschool", "9876543210");
        SettingsActivity activity = launch();
        // Rows appear after an asynchronous read, so the test waits until exactly one is shown.
        Fixtures.await(() -> ((LinearLayout) activity.findViewById(R.id.layoutRouteItemsHolder)).getChildCount() == 1);
        assertEquals("Demo Route", text(row(activity, "Demo Kid"), R.id.txtRouteName));
    }
}

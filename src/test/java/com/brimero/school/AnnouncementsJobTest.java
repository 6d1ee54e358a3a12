/*
 * Robolectric tests of the announcements list and message screens, driven only through stored
 * preferences and the UI. Each test stores a JSON array of announcements under KEY, builds an
 * activity, then works it with the helpers: search types into the toolbar SearchView, open taps a
 * grid row and returns the intent it starts, and delete taps trash and confirms. The checks read
 * the adapter's rows, or read the stored array back with storedTitles.
 */
package com.brimero.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.brimero.school.activities.AnnouncementMessageActivity;
import com.brimero.school.activities.AnnouncementsListActivity;
import com.brimero.school.app.TheApp;
import com.solravex.vtschool.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The announcements list, one announcement, and the filter / delete-by-index rules. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsJobTest {

    /**
     * The stored list key is this prefix followed by the school code set as pref_gapn in setUp;
     * the two must agree, or the activities find no list.
     */
    private static final String KEY = "pref_announcements_list" + "greenfield";

    @Before
    public void setUp() {
        Fixtures.reset();
        TheApp.getAppPrefs().putString("pref_gapn", "greenfield");
    }

    private static String item(String title, String message) throws Exception {
        JSONObject o = new JSONObject().put("title", title).put("time", "01 Jan, 08:00 AM");
        // A null message leaves the key out entirely, giving entries with no message; every item
        // has the same fixed time string.
        return (message == null ? o : o.put("message", message)).toString();
    }

    private static void store(String... items) {
        // The items are already JSON text, so joining them with commas inside brackets makes a
        // valid array string.
        TheApp.getAppPrefs().putString(KEY, "[" + String.join(",", items) + "]");
    }

    private static GridView grid(AnnouncementsListActivity activity) {
        return activity.findViewById(R.id.gridAnnouncements);
    }

    private static TextView text(GridView grid, int position, int id) {
        // Asks the adapter for a fresh row, with no view to reuse, so the text shows what the
        // adapter binds at that position now.
        return grid.getAdapter().getView(position, null, grid).findViewById(id);
    }

    private static void search(AnnouncementsListActivity activity, String query) {
        Toolbar bar = activity.findViewById(R.id.action_bar);
        ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        Fixtures.idle();
    }

    private static String title(GridView grid, int position) {
        return text(grid, position, R.id.txtTitle).getText().toString();
    }

    private static void delete(AnnouncementMessageActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_trash);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
    }

    private static Intent open(AnnouncementsListActivity activity, int position) {
        GridView grid = grid(activity);
        // performItemClick runs the grid's item click listener; getNextStartedActivity also takes
        // that intent off the queue.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Newest first, search with highlights, a tap opens one, a stored change refreshes. */
    @Test
    public void listShowsNewestFirstSearchesOpensAndRefreshes() throws Exception {
        String untitled = "{\"time\":\"x\",\"message\":\"no title\"}";
        store(item("Bus late", "Route 4 runs late"), untitled, item("Holiday", "School closed Friday"));
        AnnouncementsListActivity activity = Robolectric.buildActivity(AnnouncementsListActivity.class).setup().get();
        Fixtures.idle();
        GridView grid = grid(activity);
        // Three are stored and two are shown: the entry without a title is dropped, and Holiday,
        // stored last, comes first, so rows run in reverse stored order.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Holiday", title(grid, 0));

        search(activity, "friday");
        assertEquals(1, grid.getAdapter().getCount());
        Spanned message = (Spanned) text(grid, 0, R.id.txtMessage).getText();
        BackgroundColorSpan[] spans = message.getSpans(0, message.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        // One span, starting after "School closed " (offset 14) and covering "Friday".
        assertEquals("School closed ".length(), message.getSpanStart(spans[0]));

        Intent intent = open(activity, 0);
        assertEquals(AnnouncementMessageActivity.class.getName(), intent.getComponent().getClassName());
        JSONObject opened = new JSONObject(intent.getStringExtra("extra_announcement"));
        assertEquals("Holiday", opened.getString("title"));
        // index is the stored position, counting the untitled entry (Bus late 0, untitled 1,
        // Holiday 2), even though Holiday shows as row 0.
        assertEquals(2, opened.getInt("index"));

        // The stored list is rewritten while "friday" is still typed: the list refreshes and stays
        // filtered, showing Holiday by its message and Friday trip by its title, newest first.
        store(item("Bus late", "Route 4 runs late"), item("Holiday", "School closed Friday"), item("Friday trip", "Zoo"));
        Fixtures.idle();
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Friday trip", title(grid, 0));
    }

    /** Fields shown, share sends the text, delete after confirmation removes it. */
    @Test
    public void messageShowsSharesAndDeletes() throws Exception {
        store(item("A", "a"), item("B", "b"), item("C", "c"));
        // The extra carries its own index 1, which is B's stored position, and a url, which the
        // web view must load.
        JSONObject b = new JSONObject(item("B", "Sports day moved")).put("url", "https://greenfield.example.com/n/1").put("index", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnnouncementMessageActivity.class).putExtra("extra_announcement", b.toString());
        AnnouncementMessageActivity activity = Robolectric.buildActivity(AnnouncementMessageActivity.class, intent).setup().get();
        assertEquals("B", activity.getTitle().toString());
        assertEquals("01 Jan, 08:00 AM", ((TextView) activity.findViewById(R.id.txtTime)).getText().toString());
        assertEquals("Sports day moved", ((TextView) activity.findViewById(R.id.txtMessage)).getText().toString());
        assertEquals("https://greenfield.example.com/n/1", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Sports day moved"));

        delete(activity);
        // Deleting index 1 leaves A and C, and the screen closes itself.
        assertEquals("[\"A\",\"C\"]", storedTitles());
        assertTrue(activity.isFinishing());

        // With no message and no url, both the web view and the message text are hidden.
        Intent bare = new Intent(activity, AnnouncementMessageActivity.class).putExtra("extra_announcement", item("D", null));
        AnnouncementMessageActivity plain = Robolectric.buildActivity(AnnouncementMessageActivity.class, bare).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.webView).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.txtMessage).getVisibility());
    }

    private static String storedTitles() throws Exception {
        JSONArray list = new JSONArray(TheApp.getAppPrefs().getString(KEY, "")), out = new JSONArray();
        for (int i = 0; i < list.length(); i++) out.put(list.getJSONObject(i).getString("title"));
        return out.toString();
    }

    /** Rules: title or message matches, ignoring case; deleting from a filtered list removes the stored entry. */
    @Test
    public void filterMatchesTitleOrMessageAndDeleteUsesStoredIndex() throws Exception {
        // Sports Day matches by title and Fees by its upper-case message; Trip and the entry with
        // no message don't match.
        store(item("Sports Day", "Wear white"), item("Fees", "Due on SPORTS day"), item("Trip", "Zoo"), item("No message", null));
        AnnouncementsListActivity list = Robolectric.buildActivity(AnnouncementsListActivity.class).setup().get();
        Fixtures.idle();
        search(list, "sPoRtS");
        GridView grid = grid(list);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Fees", title(grid, 0));

        // Row 1 of the filtered list is Sports Day, stored at index 0; the delete must remove
        // stored index 0, whereas using row index 1 would have removed Fees.
        Intent intent = open(list, 1);
        delete(Robolectric.buildActivity(AnnouncementMessageActivity.class, intent).setup().get());
        assertEquals("[\"Fees\",\"Trip\",\"No message\"]", storedTitles());
        // The list that is still open stays filtered on "sPoRtS" and refreshes to the one match
        // left.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Fees", title(grid, 0));
    }
}

/*
 * Lists the announcements stored as a JSON array in preferences under a key built from the current
 * gapn, showing the last stored entry first, with live search and highlighting. loadAnnouncements
 * parses the stored text into allAnnouncements. filterAnnouncements copies matching entries, with
 * their stored positions, into filteredAnnouncements, and the adapter draws that filtered array.
 * The same load, filter and notify sequence runs on create, and the filter and notify steps also
 * run on every query change and when the preference listener sees the list key change. Tapping a
 * cell passes the copied JSON to AnnouncementMessageActivity.
 */
package com.brimero.school.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.solravex.vtschool.R;
import com.brimero.school.app.TheApp;
import com.brimero.school.app.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementsListActivity extends AppCompatActivity {
    private GridView gridView = null;
    private AnnouncementAdapter adapter = null;
    private String searchQuery = "";
    private AppPreferences prefs = null;
    /**
     * The parsed stored list, in stored order; the stored positions in it are what the message
     * screen deletes by.
     */
    private JSONArray allAnnouncements = null;
    /**
     * What the grid shows: copies in reverse stored order, each carrying an index field.
     */
    private JSONArray filteredAnnouncements = null;

    /**
     * If nothing is stored or the text is not a JSON array, the catch leaves allAnnouncements
     * unchanged, so the grid keeps its previous entries or stays empty.
     */
    private void loadAnnouncements() {
        String gapn = prefs.getString("pref_gapn","");
        String preference_name = "pref_announcements_list" + gapn;
        String data = prefs.getString(preference_name, "");
        try {
            allAnnouncements = new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void filterAnnouncements(String query) {
        filteredAnnouncements = new JSONArray();
        if (allAnnouncements != null && allAnnouncements.length() != 0) {
            // Walking from the end puts the last stored entry first; with three entries the grid
            // shows stored positions 2, 1, 0.
            for (int i = allAnnouncements.length() - 1; i >= 0; i--) {
                try {
                	// Creates new object for each iteration.
                    JSONObject obj = allAnnouncements.getJSONObject(i);
                    // A fresh copy leaves the stored object untouched while adding index, the
                    // stored position the message screen uses to delete this entry.
                    JSONObject item = new JSONObject();
                    // Title and time are required: if either is missing, getString throws and the
                    // catch skips the entry.
                    item.put("title", obj.getString("title"));
                    item.put("time", obj.getString("time"));
                    item.put("index", i);
                    if (obj.has("message")) {
                        item.put("message", obj.getString("message"));
                    }
                    if (obj.has("url")) {
                        item.put("url", obj.getString("url"));
                    }

                    boolean include = true;
                    if (query.length() > 0) {
                        // The || stops after a title match. Otherwise getString("message") throws
                        // when the message is absent, so under a query an entry with no message is
                        // kept only if its title matches.
                        include =
                                shared.ui.helpers.text.TextHelper.matchesQuery(obj.getString("title"), query) ||
                                        shared.ui.helpers.text.TextHelper.matchesQuery(obj.getString("message"), query);
                    }

                    if (include) {
                        filteredAnnouncements.put(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void openAnnouncement(JSONObject item) {
        Intent intent = new Intent(this, AnnouncementMessageActivity.class);
        intent.putExtra("extra_announcement", item.toString());
        startActivity(intent);
    }

    /**
     * Only a change to the list key for the current gapn triggers a reload. The gapn is reread on
     * each call, so the key being watched follows the current gapn. The delete in
     * AnnouncementMessageActivity writes this key.
     */
    private  SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            String gapn = prefs.getString("pref_gapn","");
            String preferenceName = "pref_announcements_list" + gapn;
            if (preferenceName.equals(key)) {
                loadAnnouncements();
                filterAnnouncements(searchQuery);
                adapter.notifyDataSetChanged();
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcements_list);
        prefs = TheApp.getAppPrefs();
        // Registered here and unregistered in onDestroy, so the listener is removed when the
        // activity is destroyed.
        prefs.registerListener(prefsListener);

        gridView = (GridView) findViewById(R.id.gridAnnouncements);
        adapter = new AnnouncementAdapter(getApplicationContext());
        try {
            gridView.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        loadAnnouncements();
        filterAnnouncements(searchQuery);
        // The adapter is attached before the data is loaded, so it is notified once the first
        // filter has filled filteredAnnouncements.
        adapter.notifyDataSetChanged();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // The position indexes filteredAnnouncements, the same array getCount sizes,
                    // so it matches what the grid currently shows.
                    JSONObject obj = filteredAnnouncements.getJSONObject(position);
                    openAnnouncement(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu_announcements_list, menu);
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView)searchMenuItem.getActionView();
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(queryListener);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        prefs.unregisterListener(prefsListener);
        super.onDestroy();
    }

    private  SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to the SearchView, since filtering already
            // happens on every change.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Stored so that reloads from the preference listener and the highlighting in getView
            // use the current query.
            searchQuery = query;
            filterAnnouncements(query);
            adapter.notifyDataSetChanged();
            return false;
        }
    };

    private class AnnouncementAdapter extends BaseAdapter {

        private Context context;

        public AnnouncementAdapter(Context context) {
            super();
            this.context = context;
        }

        public int getCount() {
            // Returns zero until the first filter has run.
            return filteredAnnouncements == null ? 0 : filteredAnnouncements.length();
        }

        public Object getItem(int i) {
            // Items are never looked up through getItem or getItemId; the click listener reads
            // filteredAnnouncements by position instead.
            return 0;
        }

        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated for every cell and convertView is not reused.
            AnnouncementItemView itemView = new AnnouncementItemView(context, null);
            try {
                JSONObject obj = filteredAnnouncements.getJSONObject(position);

                String title = obj.getString("title");
                // The second line combines url and message: url "u" and message "m" give "u\nm",
                // only one of them gives just that one, and neither gives an empty line.
                String message = "";
                if (obj.has("url")) {
                    message = obj.getString("url");
                }
                if (obj.has("message")) {
                    String messageText = obj.getString("message");
                    if (message.length() > 0) {
                        message = message + "\n" + messageText;
                    } else {
                        message = messageText;
                    }
                }
                String time = obj.getString("time");
                shared.ui.helpers.text.TextHelper.setHighlightedText(itemView.titleText, title, searchQuery);
                shared.ui.helpers.text.TextHelper.setHighlightedText(itemView.messageText, message, searchQuery);
                shared.ui.helpers.text.TextHelper.setHighlightedText(itemView.timeText, time, searchQuery);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return itemView;
        }

    }

    private class AnnouncementItemView extends LinearLayout {
        TextView titleText = null;
        TextView messageText = null;
        TextView timeText = null;

        public AnnouncementItemView(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.list_item_announcement, this);

            titleText = (TextView) findViewById(R.id.txtTitle);
            messageText = (TextView) findViewById(R.id.txtMessage);
            timeText = (TextView) findViewById(R.id.txtTime);
        }
    }


}

/*
 * Shows one announcement, passed as JSON in the extra_announcement extra, and lets the user delete
 * or share it. showAnnouncement fills the title, the time, the message text and an optional
 * WebView from the object's fields. To delete, the activity rereads the stored list for the
 * current gapn from preferences, drops the entry at the object's index field, writes the list back
 * and finishes. That index is the entry's position in the stored list when the list screen built
 * its copy.
 */
package com.brimero.school.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solravex.vtschool.R;
import com.brimero.school.app.TheApp;
import com.brimero.school.app.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementMessageActivity extends AppCompatActivity {
    private WebView webView = null;
    private TextView messageText = null;
    private TextView timeText = null;
    private AppPreferences prefs = null;
    /**
     * Holds the object parsed from the extra, or null if the extra was missing or not valid JSON;
     * the trash and share actions do nothing while it is null.
     */
    JSONObject announcement = null;
    private JSONArray announcements = null;
    private int selectedIndex = -1;

    /**
     * Builds a new array without position idx instead of removing in place, so later entries shift
     * down by one; for example, removing index 1 from [a,b,c] gives [a,c]. An idx outside the
     * array keeps every entry.
     */
    private void removeAnnouncement(int idx) {
        JSONArray out = new JSONArray();
        if (announcements != null) {
            for (int i = 0; i < announcements.length(); i++) {
                if (i != idx) {
                    try {
                        out.put(announcements.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        announcements = out;
    }


    /**
     * Each field is read in its own try, so one missing key skips only that field. A missing time
     * leaves timeText as it was, and a missing or empty url or message hides that view.
     */
    private void showAnnouncement(JSONObject obj) {
        String title = null;
        String message = null;
        String url = null;
        try {
            title = obj.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            message = obj.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String time = obj.getString("time");
            timeText.setText(time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            url = obj.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (title != null) {
            setTitle(title);
        }

        boolean hasUrl = url != null && url.length() != 0;
        if (hasUrl) {
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        } else {
            webView.setVisibility(View.GONE);
        }
        if (message != null && message.length() != 0) {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(message);
        } else {
            messageText.setVisibility(View.GONE);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement_message);

        webView = (WebView) findViewById(R.id.webView);
        messageText = (TextView) findViewById(R.id.txtMessage);
        timeText = (TextView) findViewById(R.id.txtTime);
        // Returning false makes links followed inside the page load in this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        prefs = TheApp.getAppPrefs();

        Intent intent = getIntent();
        if (intent.hasExtra("extra_announcement")) {
            String announcementString = intent.getStringExtra("extra_announcement");
            try {
                announcement = new JSONObject(announcementString);
                showAnnouncement(announcement);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu_announcement_message, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            case R.id.action_trash:
                String title = getString(R.string.DeleteConfirmation);
                // The deletion runs only inside the confirmation callback, so dismissing the
                // dialog changes nothing.
                common.ui.dialog.util.DialogUtils.showConfirmation(AnnouncementMessageActivity.this, title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        JSONObject obj = announcement;
                        if (obj != null) {
                            try {
                                // The index field is added by the list screen and refers to the
                                // entry's position in the stored array, not to its place in the
                                // filtered, reversed grid.
                                int originalNdx = obj.getInt("index");

                                String gapn = prefs.getString("pref_gapn","");
                                // The key is built the same way as in the list screen, so the same
                                // gapn selects the same stored array.
                                final String preference_name = "pref_announcements_list" + gapn;

                                String data = prefs.getString(preference_name, "");
                                try {
                                    // The list is reread from preferences at delete time instead
                                    // of relying on memory, so the removal applies to the
                                    // currently stored array.
                                    announcements = new JSONArray(data);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                removeAnnouncement(originalNdx);
                                prefs.putString(preference_name, announcements.toString());
                                // Finishing returns to the list screen, whose preference listener
                                // watches this same key.
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                return true;

            case R.id.action_share:
                if (announcement != null) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The shared text is the object's raw JSON, including the index field added by
                    // the list screen.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, announcement.toString());
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }

}

/*
 * Home screen that shows the school's web page in a WebView with a drawer and an options menu, and
 * turns the parent's routes into bus tracking. onResume sets routes to null and asks the GAPN
 * client for the parent's routes by the stored mobile number. RoutesListener then fills routes and
 * resolves stop tags with findTag. Once routes is filled, openBusTracking converts it into the
 * SHOWONLY and PICKUPDROPPOINTS extras for VehicleTrackerActivity. Each route carries "i", a
 * comma-separated list of vehicle ids, and optionally "s", a stop object with a "p" pickup id and
 * a "d" drop id.
 */
package com.brimero.school.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import common.ui.dialog.util.DialogUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;
import com.solravex.vtlib.AppContainer;
import com.solravex.vtlib.VehicleTrackerActivity;
import com.solravex.vtschool.R;
import com.brimero.school.app.AppPreferences;
import com.brimero.school.app.TheApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set in onCreate and again on each resume; the route listeners read it when saving alert
     * stops.
     */
    String gapn;
    MenuItem trackVehicleItem;
    MenuItem busTrackingItem;
    /**
     * Null means the routes are not loaded yet for this resume; each listener reply replaces it
     * with a new array.
     */
    JSONArray routes = null;
    private LinearLayout loadingLayout;

    /**
     * Returns the "tag" of the first stop whose "id" equals id, or "" when the list is null, empty
     * or has no match. Stops without "tag" are skipped. A tagged stop without "id" throws inside
     * the try and is skipped as well. Example: [{id:"s1",tag:"A"},{id:"s2",tag:"B"}] with id "s2"
     * gives "B".
     */
    final String findTag(String id, ArrayList stops) {
        if(stops == null || stops.size() == 0)
            return "";

        for(int i= 0; i < stops.size(); i++) {
            Map<String, Object> map = (Map<String, Object>)stops.get(i);
            JSONObject stop = new JSONObject(map);
            if(!stop.has("tag"))
                continue;

            try {
                String tag = stop.getString("tag");

                String stopId = stop.getString("id");
                if(stopId.compareTo(id) == 0)
                    return tag;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "";
    }

    private void openBusTracking() {
        // routes is null between onResume and the first reply, so the user gets the not-registered
        // alert rather than an empty tracker.
        if(routes == null) {
            DialogUtils.showAlert(this, getString(R.string.About), getString(R.string.MobileNotRegistered), 0, null);
            return;
        }

        Intent i = new Intent(this, VehicleTrackerActivity.class);

        String showOnly = buildShowOnlyIds();

        String pd = buildPickupDropPoints();
        i.putExtra("PICKUPDROPPOINTS", pd);

        i.putExtra("SHOWONLY", showOnly);

        startActivity(i);
    }

    /**
     * Maps each vehicle id to the stops it serves. With one id, the route's whole stop object goes
     * under that id. With two or more, the first id gets only the pickup and the second only the
     * drop; any further ids are ignored. Example: i "V1,V2" with s {p:"S1",d:"S9"} gives
     * {"V1":{"p":"S1","d":""},"V2":{"p":"","d":"S9"}}. A later route with the same id overwrites
     * an earlier one.
     */
    private String buildPickupDropPoints() {
        JSONObject jsonMap = new JSONObject();
        // The try wraps the whole loop, so a malformed route, such as one with "s" but no "i",
        // ends it and the map built so far is returned.
        try {
            for(int i = 0; i < routes.length(); i++) {
                JSONObject route = routes.getJSONObject(i);
                if(!route.has("s"))
                    continue;

                JSONObject stop = route.getJSONObject("s");
                String vids = route.getString("i");
                String []t = vids.split(",");

                if(t.length == 1) {
                    jsonMap.put(t[0], stop);
                }
                else {
                    JSONObject s1 = new JSONObject();
                    JSONObject s2 = new JSONObject();
                    s1.put("p", stop.has("p")?stop.getString("p"):"");
                    s1.put("d", "");
                    s2.put("p", "");
                    s2.put("d", stop.has("d")?stop.getString("d"):"");

                    jsonMap.put(t[0], s1);
                    jsonMap.put(t[1], s2);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonMap.toString();
    }

    /**
     * Lists every vehicle id from all routes once, in first-seen order, with idmap recording the
     * ids already added. Example: routes "V1,V2" and "V2" give ["V1","V2"]. Every route needs "i"
     * here; a missing one ends the loop and keeps the ids collected so far.
     */
    private String buildShowOnlyIds() {
        JSONArray ids = new JSONArray();
        Map<String, Boolean> idmap = new HashMap<>();
        try {
            for(int i = 0; i < routes.length(); i++) {
                JSONObject o = routes.getJSONObject(i);
                String vids = o.getString("i");
                String []t = vids.split(",");

                for(String id: t) {
                    if(!idmap.containsKey(id))
                        ids.put(id);

                    idmap.put(id, true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ids.toString();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        // Each drawer entry either opens bus tracking or starts another screen; the drawer is
        // closed afterwards in every case, and true marks the item as handled.
        switch (item.getItemId()) {
            case R.id.mnuBusTracking:
                openBusTracking();
                break;
            case R.id.mnuAnnoucements:
                intent = new Intent(this, AnnouncementsListActivity.class);
                startActivity(intent);
                break;
            case R.id.mnuChangeGAPN:
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.mnuSettings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.mnuAccount:
                intent = new Intent(this, UserProfileActivity.class);
                startActivity(intent);
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // An unset GAPN falls back to the demo GAPN before it is passed to the tracking library,
        // together with the same "uparent" user that LoginActivity connects with.
        gapn = TheApp.getAppPrefs().getString("pref_gapn", "");
        if(gapn.isEmpty())
            gapn = "demoschool";

        AppContainer.setGapnId(gapn);
        AppContainer.setUserId("uparent");


        final WebView webView = (WebView) findViewById(R.id.webMain);

        loadingLayout = (LinearLayout) findViewById(R.id.layoutLoadingProgress);

        // Enable Javascript
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");

        GoogleApiAvailability g = GoogleApiAvailability.getInstance();
        int result = g.isGooglePlayServicesAvailable(this);
        // Without Play Services an error dialog (request code 10) is shown and onCreate stops
        // here, so no page is loaded and the drawer and version text are never set up.
        if (result != ConnectionResult.SUCCESS) {
            g.getErrorDialog(this, result, 10).show();
            return;
        }

        webView.setWebViewClient(new WebViewClient()
        {

            // Builds an email send intent; EXTRA_EMAIL and EXTRA_CC take arrays, and the
            // message/rfc822 type marks the content as an email message.
            private Intent buildMailIntent(String to, String subject, String body, String cc) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
                intent.putExtra(Intent.EXTRA_TEXT, body);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                if (cc != null) intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
                intent.setType("message/rfc822");
                return intent;
            }

            // mailto links open an email app with the link's address, body and cc and a fixed
            // subject, then reload the page. tel and whatsapp links go to whichever app handles
            // the URI. Any other URL loads inside this WebView.
            private void openUrl(WebView view, String url) {
                if(url.startsWith("mailto:")) {
                    Activity activity=MainActivity.this;
                    if(activity != null) {
                        MailTo mailTo=MailTo.parse(url);
                        activity.startActivity(buildMailIntent(mailTo.getTo(), "Query regarding uSchool app", mailTo.getBody(), mailTo.getCc()));
                        view.reload();
                    }
                }
                else if(url.startsWith("tel:")) {
                    Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MainActivity.this.startActivity(intent);
                }
                else if(url.startsWith("whatsapp:")) {
                    Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MainActivity.this.startActivity(intent);
                }
                else
                    view.loadUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                openUrl(view, request.getUrl().toString());
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openUrl(view, url);
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingLayout.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hide the progress layout
                loadingLayout.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });

        String homePage = TheApp.getGapnClient().getWebUrl();
        // A null or empty web URL from the GAPN client falls back to the default home page string
        // resource.
        if(homePage == null || homePage.length() <= 0)
            homePage = getString(R.string.DefaultHomePage);
        webView.loadUrl(homePage);

        // For drawer menu
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View header = navigationView.getHeaderView(0);

        // Set version text
        TextView txtVersion = header.findViewById(R.id.txtVersion);

        Menu m = navigationView.getMenu();
        // Kept so that RoutesListener can make bus tracking visible once the routes reply arrives.
        busTrackingItem = m.findItem(R.id.mnuBusTracking);

        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            // Reads this app's own versionName; a NameNotFoundException is only printed, and the
            // text keeps its layout default.
            info = manager.getPackageInfo(this.getPackageName(), 0);
            String version=info.versionName;

            txtVersion.setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu_main, menu);

        trackVehicleItem = menu.findItem(R.id.action_track_vehicle);
        // The options menu may be built before or after the routes reply. The item stays hidden
        // while routes is null, and RoutesListener shows it when the reply comes later.
        trackVehicleItem.setVisible(routes != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        switch (id) {
            case R.id.action_track_vehicle:
                openBusTracking();
                return true;
            case R.id.action_about:
                PackageManager manager = this.getPackageManager();
                PackageInfo info = null;
                try {
                    info = manager.getPackageInfo(this.getPackageName(), 0);
                    String version=info.versionName;
                    String msg = getString(R.string.app_name) + " Version:  " + version;
                    DialogUtils.showAlert(this, getString(R.string.About), msg, 0, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                return true;
            case R.id.action_help:
                Intent i = new Intent(this, HelpActivity.class);
                i.putExtra("ExtraTitle", getString(R.string.Help));
                i.putExtra("ExtraUrl",getString(R.string.HelpUrl));
                startActivity(i);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppPreferences prefs = TheApp.getAppPrefs();

        // Re-read on each resume so that a GAPN chosen in LoginActivity takes effect; unlike in
        // onCreate, an empty value stays empty here.
        gapn = prefs.getString("pref_gapn", "");

        String mobile = prefs.getString("pref_user_mobile_isd_code", "");
        // The ISD code and the number are concatenated into one string; for example, "+1" and
        // "555" give "+1555".
        mobile += prefs.getString("pref_user_mobile", "");
        // Cleared so that tracking shows the not-registered alert until this resume's reply
        // arrives, instead of reusing routes from an earlier resume.
        routes = null;

        // Fall back to a default number when none is stored
        if (mobile.isEmpty()) {
            mobile = "5550100100";
        }

        TheApp.getGapnClient().getParentByPhone(mobile, new RoutesListener(this));
    }
}

/*
 * Lets the user choose alert stops for the outbound (direction 0) and inbound (direction 1) legs
 * of a route. onCreate takes the route name and ids from intent extras. loadStops then opens the
 * stops service connection and fetches outbound stops, then inbound stops, and showStops renders
 * each set as one checkbox per stop. Checked stops are held in outboundStops and inboundStops as
 * {id, tag} objects keyed by stop id, seeded from preferences. The Save button writes them back
 * under "pref_alert_stops" plus account id, route id and direction, the keys that
 * AppContainer.saveAlertStop and getAlertStopsJson use; Back finishes without saving.
 */
package com.solravex.vtlib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.ui.dialog.util.DialogUtils;
import app.firebase.ConnectionListener;
import app.firebase.RoutesCallback;

public class SelectStopsActivity extends Activity {

    private PrefsStore prefs;
    private String gapnId;
    private String inboundRouteId;
    private String outboundRouteId;
    private TextView statusView;
    private ProgressBar progressBar;

    /**
     * Null until showStops runs for that direction; Save skips a null selection, so a direction
     * whose stops never loaded keeps its stored value.
     */
    JSONObject outboundStops;
    JSONObject inboundStops;

    private ProgressDialog progressDialog;

    // Keeps only the stops of types 1, 3, 4 and 5 that carry a tag, as {id, tag} objects.
    private JSONArray buildStopsArray(String routeId, int direction, ArrayList listStops) {

        JSONArray stopsArray;

        // A null or empty list yields null, which showStops treats as nothing to show.
        if (listStops == null || listStops.size() == 0) {
            return null;
        }

        stopsArray = new JSONArray();

        // Each element is a Map turned into a JSONObject, and a missing or unreadable "type"
        // counts as 0 and is dropped. Example: {type 3, tag "Gate", id "s9"} becomes
        // {"id":"s9","tag":"Gate"}, while a type 2 stop is skipped.
        for (int i = 0; i < listStops.size(); i++) {
            JSONObject jo = new JSONObject((Map) listStops.get(i));

            int stopType = 0;
            try {
                if (jo.has("type")) {
                    stopType = jo.getInt("type");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (stopType == 1 || stopType == 3 || stopType == 4 || stopType == 5) {
                    if (jo.has("tag")) {
                        String stopTag = jo.getString("tag");
                        // A tagged stop without an "id" throws here and is left out of the array.
                        String stopId = jo.getString("id");

                        JSONObject joStop = new JSONObject();
                        joStop.put("id", stopId);
                        joStop.put("tag", stopTag);
                        stopsArray.put(joStop);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return stopsArray;
    }

    /**
     * The inline progress bar is hidden here only when a dialog was shown.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressBar.setVisibility(View.GONE);
        }
    }

    private void loadStops() {

        progressDialog = ProgressDialog.show(SelectStopsActivity.this, getString(ResourceKeys.progress_title),
                getString(ResourceKeys.progress_message), true);
        // The dialog cannot be cancelled, so the user waits until onReady or onFailure dismisses
        // it.
        progressDialog.setCancelable(false);

        AppContainer.getStopsService().initializeConnection(gapnId, AppContainer.getUserId(), new ConnectionListener() {
            // Second stage, which fetches the inbound stops; success and failure both hide the
            // progress bar and set the final status text.
            private void loadRoutes() {
                statusView.setText(getString(ResourceKeys.loading_inbound_stops));
                AppContainer.getStopsService().fetchRoutes(inboundRouteId, 1, new RoutesCallback() {
                    @Override
                    public void onRoutesLoaded(String routeId, int direction, ArrayList routes) {
                        progressBar.setVisibility(View.GONE);
                        showStops(inboundRouteId, 1, routes);
                        statusView.setText(getString(ResourceKeys.stops_loaded));
                    }

                    @Override
                    public void onError(String error) {
                        progressBar.setVisibility(View.GONE);
                        statusView.setText(getString(ResourceKeys.inbound_stops_failed));
                    }
                });
            }

            @Override
            public void onReady(boolean success) {

                dismissProgress();
                statusView.setText(getString(ResourceKeys.loading_outbound_stops));
                // Outbound stops are fetched first. The success and error callbacks both call
                // loadRoutes, so inbound stops load even when the outbound fetch fails.
                AppContainer.getStopsService().fetchRoutes(outboundRouteId, 0, new RoutesCallback() {
                    @Override
                    public void onRoutesLoaded(String routeId, int direction, ArrayList routes) {
                        showStops(outboundRouteId, 0, routes);
                        loadRoutes();
                    }

                    @Override
                    public void onError(String error) {
                        progressBar.setVisibility(View.GONE);
                        statusView.setText(getString(ResourceKeys.outbound_stops_failed));
                        loadRoutes();
                    }
                });
            }

            @Override
            public void onFailure() {
                // A connection failure shows an alert, and no stops are fetched.
                DialogUtils.showAlert(SelectStopsActivity.this, getString(ResourceKeys.connection_failed_title),
                        getString(ResourceKeys.connection_failed_message), 0, null);
                dismissProgress();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Also closes the progress dialog and bar if a dialog was shown.
        dismissProgress();
    }

    private void showStops(String routeId, int direction, ArrayList listStops) {

        JSONArray joStops = buildStopsArray(routeId, direction, listStops);

        // With nothing to show, this direction gets no rows and its selection field is not
        // touched.
        if (joStops == null) return;

        final LinearLayout linearStops;
        LinearLayout lis;
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Key example: gapnId "g2", routeId "42" and direction 1 give "pref_alert_stopsg242" +
        // "1". Concatenating the int yields the same digit that Save appends as "0" or "1". When
        // nothing is saved, the selection starts empty.
        String strJsonStops = AppContainer.getPrefs().getString("pref_alert_stops" + gapnId + routeId + direction, "");
        if (strJsonStops.isEmpty()) {
            if (direction == 0) {
                outboundStops = new JSONObject();
            }
            if (direction == 1) {
                inboundStops = new JSONObject();
            }
        } else {
            // A stored value that fails to parse leaves the field as it was before this call.
            try {
                if (direction == 0) outboundStops = new JSONObject(strJsonStops);
                if (direction == 1) inboundStops = new JSONObject(strJsonStops);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (direction == 1) {
            linearStops = (LinearLayout) findViewById(R.id.linear_inbound_stops);
            linearStops.setVisibility(View.VISIBLE);
        } else {
            linearStops = (LinearLayout) findViewById(R.id.linear_outbound_stops);
            linearStops.setVisibility(View.VISIBLE);
        }
        // Cleared so that showing a direction again replaces its rows instead of adding a second
        // set.
        linearStops.removeAllViews();

        for (int i = 0; i < joStops.length(); i++) {
            JSONObject joStop;
            try {
                joStop = joStops.getJSONObject(i);
                lis = (LinearLayout) vi.inflate(R.layout.item_check_dialog, null);
                final CheckBox cb = (CheckBox) lis.findViewById(R.id.cbox);
                final String stopId = joStop.getString("id");

                final JSONObject stop = joStop;

                cb.setText(joStop.getString("tag"));
                // The saved state is applied before the listener is attached, so restoring it does
                // not fire onCheckedChanged.
                if (direction == 0) cb.setChecked(outboundStops.has(stopId));
                if (direction == 1) cb.setChecked(inboundStops.has(stopId));
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        Log.v("SettingsActivity", "Stop Id " + stopId);
                        if (direction == 1) {
                            try {
                                if (isChecked) {
                                    inboundStops.put(stopId, stop);
                                } else {
                                    inboundStops.remove(stopId);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (direction == 0) {
                            try {
                                if (isChecked) {
                                    outboundStops.put(stopId, stop);
                                } else {
                                    outboundStops.remove(stopId);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                linearStops.addView(lis);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_stops);

        prefs = AppContainer.getPrefs();
        gapnId = prefs.getString("pref_gapn", "");

        Button saveButton = (Button) findViewById(R.id.save_select_stops);
        TextView routeNameView = (TextView) findViewById(R.id.select_stops_route_name);
        TextView routeDescView = (TextView) findViewById(R.id.select_stops_route_desc);
        statusView = (TextView) findViewById(R.id.select_stops_status);

        progressBar = (ProgressBar) findViewById(R.id.route_select_progress);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Writes each loaded direction, then finishes. Equal inbound and outbound ids
                // still get separate keys, because the direction digit differs.
                PrefsStore prefs = AppContainer.getPrefs();
                if (prefs != null) {
                    if (outboundStops != null)
                        prefs.putString("pref_alert_stops" + gapnId + outboundRouteId + "0", outboundStops.toString());
                    if (inboundStops != null)
                        prefs.putString("pref_alert_stops" + gapnId + inboundRouteId + "1", inboundStops.toString());
                }

                finish();
            }
        });

        Intent i = getIntent();
        if (i.hasExtra("ExtraRouteName")) {
            String routeName = i.getStringExtra("ExtraRouteName");
            // The name is split on "/": "North/Via Park" gives "North" for the title and "Via
            // Park" for the description. With no slash, the single part fills both, each prefixed
            // with its label.
            String[] routeNames = routeName.split("/");
            String title, desc;

            if (routeNames.length == 1) {
                title = MessageFormat.format("{0} {1}", getString(ResourceKeys.route_name_label), routeNames[0]);
                desc = MessageFormat.format("{0} {1}", getString(ResourceKeys.route_desc_label), routeNames[0]);
            } else {
                title = MessageFormat.format("{0} {1}", getString(ResourceKeys.route_name_label), routeNames[0]);
                desc = MessageFormat.format("{0} {1}", getString(ResourceKeys.route_desc_label), routeNames[1]);
            }

            routeNameView.setText(title);
            routeDescView.setText(desc);
        }

        if (i.hasExtra("ExtraRouteId")) {
            String routeId = i.getStringExtra("ExtraRouteId");
            // The ids are split on ",": "12,34" gives outbound "12" and inbound "34", and "12"
            // alone serves both directions. Stops are loaded only when this extra is present.
            String[] routeIds = routeId.split(",");

            if (routeIds.length == 1) {
                outboundRouteId = routeIds[0];
                inboundRouteId = routeIds[0];
            } else {
                outboundRouteId = routeIds[0];
                inboundRouteId = routeIds[1];
            }

            loadStops();
        }

    }
}

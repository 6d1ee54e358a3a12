/*
 * Shows a vehicle's driver details, route, pickup and drop stop lists and time windows, all taken
 * from JSON intent extras and the stops service. onCreate parses the "ExtraPickupStops" and
 * "ExtraDropStops" arrays before bindVehicle runs, because bindVehicle lists those stops and falls
 * back to the vehicle's "desc" text when they are absent. With "ExtraDriverId", the schedule from
 * AppContainer.getStopsService supplies the pickup and drop time windows. The driver photo loads
 * into a thumbnail and then into a full-size overlay that tapping opens and Back closes. The call
 * button dials the driver's number after a CALL_PHONE permission check, and asks for that
 * permission with request code 200 when it is missing.
 */
package com.solravex.vtlib;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import tracker.core.util.time.TimeValidator;

public class RouteInfoActivity extends Activity {

    PrefsStore prefs;

    private String personId;
    /**
     * Driver number from the vehicle's "mobile" field; the click handler and the permission result
     * both use it to build the tel: URI.
     */
    private String mobile;
    /**
     * Parsed from intent extras in onCreate; it stays null when the extra is missing or
     * unparseable, and bindVehicle then shows "desc" instead.
     */
    private JSONArray pickupStops;
    private JSONArray dropStops;

    private TextView nameView;
    private TextView mobileView;
    private TextView busView;
    private TextView routeView;
    private TextView pickupTimeView;
    private TextView dropTimeView;
    private ImageView photoView;
    private ImageView fullPhotoView;
    private TextView pickupStopsView;
    private TextView dropStopsView;

    private ImageLoader imageLoader;
    private boolean imageLoaded = false;
    private Button callButton;

    @Override
    public void onBackPressed() {
        // Back first hides the full-size photo overlay if it is open, and only a second press
        // leaves the activity.
        if (fullPhotoView.getVisibility() == View.VISIBLE) {
            fullPhotoView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_info);

        prefs = new PrefsStore(getApplicationContext());

        busView = (TextView) findViewById(R.id.route_bus_number);
        nameView = (TextView) findViewById(R.id.route_driver_name);
        mobileView = (TextView) findViewById(R.id.route_driver_mobile);
        routeView = (TextView) findViewById(R.id.route_name);
        pickupTimeView = (TextView) findViewById(R.id.route_pickup_time);
        dropTimeView = (TextView) findViewById(R.id.route_drop_time);
        pickupStopsView = (TextView) findViewById(R.id.route_stops);
        dropStopsView = (TextView) findViewById(R.id.route_drop_stops);
        photoView = (ImageView) findViewById(R.id.route_driver_photo);
        fullPhotoView = (ImageView) findViewById(R.id.route_driver_photo_full);
        callButton = (Button) findViewById(R.id.route_call_button);

        imageLoader = ImageLoader.getInstance();


        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // imageLoaded is set only by the thumbnail's load listener, so taps before the
                // load completes, or after a failed load, do nothing.
                if (imageLoaded) fullPhotoView.setVisibility(View.VISIBLE);
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper permissionHelper = new PermissionHelper(RouteInfoActivity.this);

                // With the permission already granted the call is placed at once; otherwise it is
                // requested with code 200, and onRequestPermissionsResult places the same call
                // once it is granted.
                if (permissionHelper.hasPermission(Manifest.permission.CALL_PHONE)) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                    // Returns without dialing when the system reports the permission missing, so
                    // ACTION_CALL is started only with CALL_PHONE granted.
                    if (ContextCompat.checkSelfPermission(RouteInfoActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    startActivity(callIntent);
                } else {
                    permissionHelper.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 200);
                }

            }
        });

        Intent i = getIntent();
        // A parse failure leaves the array null, which bindVehicle treats the same as a missing
        // extra.
        if (i.hasExtra("ExtraPickupStops")) {
            String strStops = i.getStringExtra("ExtraPickupStops");
            try {
                pickupStops = new JSONArray(strStops);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (i.hasExtra("ExtraDropStops")) {
            String strStops = i.getStringExtra("ExtraDropStops");
            try {
                dropStops = new JSONArray(strStops);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Without "ExtraPersonDetail" the text views keep their layout defaults and the call
        // button keeps its layout visibility.
        if (i.hasExtra("ExtraPersonDetail")) {
            String strJson = i.getStringExtra("ExtraPersonDetail");
            try {
                JSONObject joVehicle = new JSONObject(strJson);
                bindVehicle(joVehicle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (i.hasExtra("ExtraDriverId")) {
            String driverId = i.getStringExtra("ExtraDriverId");
            // An empty string means there is no schedule, and both time views stay unchanged.
            String strJsonSchedule = AppContainer.getStopsService().getAlertSchedule(driverId);
            if (strJsonSchedule.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(strJsonSchedule);
                    // "proute" and "droute" hold JSON text rather than nested objects, so each is
                    // parsed a second time. Both share one try, so a failure on the pickup route
                    // also skips the drop route.
                    String strPickupRoute = jsonObject.getString("proute");
                    JSONObject pickupRoute = new JSONObject(strPickupRoute);
                    showTimeWindow(pickupTimeView, pickupRoute);

                    String strDropRoute = jsonObject.getString("droute");
                    JSONObject dropRoute = new JSONObject(strDropRoute);
                    showTimeWindow(dropTimeView, dropRoute);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Shows "start - end", where end is the start time plus the duration in minutes ("d").
    private void showTimeWindow(TextView tv, JSONObject joTime) {
        // The calendar starts at the current moment, and "h" and "m" overwrite only the hour of
        // day and the minute. Missing keys keep the current values, and a missing "d" gives a
        // zero-length window. Example: h=7, m=45, d=30 gives a start of 7:45 and, after adding 30
        // minutes, an end of 8:15; a start of 23:45 with d=30 rolls the end over to 0:15.
        int minute = 0;
        int hour;
        int duration = 0;

        Calendar cal = Calendar.getInstance();

        if (joTime.has("m")) {
            try {
                minute = joTime.getInt("m");
                cal.set(Calendar.MINUTE, minute);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (joTime.has("h")) {
            try {
                hour = joTime.getInt("h");
                cal.set(Calendar.HOUR_OF_DAY, hour);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (joTime.has("d")) {
            try {
                duration = joTime.getInt("d");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The start is formatted before the add, because add changes the calendar in place.
        String timeString = TimeValidator.format(cal, "h:mm a");
        cal.add(Calendar.MINUTE, duration);
        String endTimeString = TimeValidator.format(cal, "h:mm a");

        tv.setText(timeString + " - " + endTimeString);
    }

    /**
     * Each field is read in its own try, so a missing key leaves only its view unchanged and the
     * other fields still bind.
     */
    private void bindVehicle(JSONObject joVehicle) {
        Log.v("ConfigureVehicle", "joVehicle " + joVehicle.toString());

        try {
            String name = joVehicle.getString("name");
            nameView.setText(name);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String route = joVehicle.getString("route");
            routeView.setText(route);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        String strStops = "";
        // Stops are numbered from 1 in array order: tags "Main St" and "Park" give "1. Main St\n2.
        // Park\n". An entry without "tag" is skipped but keeps its index, so the next number
        // jumps.
        if ((pickupStops != null) && (pickupStops.length() > 0)) {
            for (int i = 0; i < pickupStops.length(); i++) {
                JSONObject jsonObject;
                try {
                    jsonObject = pickupStops.getJSONObject(i);
                    String stopTag = jsonObject.getString("tag");
                    strStops += (i + 1) + ". " + stopTag + "\n";

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            pickupStopsView.setText(strStops);
        } else {
            try {
                // Without a stop list, the vehicle's free-text "desc" fills the view instead.
                String desc = joVehicle.getString("desc");
                pickupStopsView.setText(desc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if ((dropStops != null) && (dropStops.length() > 0)) {
            // Reset before reuse so the pickup list does not carry over into the drop list.
            strStops = "";
            for (int i = 0; i < dropStops.length(); i++) {
                JSONObject jsonObject;
                try {
                    jsonObject = dropStops.getJSONObject(i);
                    String stopTag = jsonObject.getString("tag");
                    strStops += (i + 1) + ". " + stopTag + "\n";

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            dropStopsView.setText(strStops);
        } else {
            try {
                String desc = joVehicle.getString("desc");
                dropStopsView.setText(desc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            String bus = joVehicle.getString("busno");
            busView.setText(bus);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both are hidden first, so a missing or empty "mobile" leaves the number and the call
        // button hidden.
        mobileView.setVisibility(View.GONE);
        callButton.setVisibility(View.GONE);

        try {
            mobile = joVehicle.getString("mobile");
            if (mobile.length() > 0) {
                mobileView.setVisibility(View.VISIBLE);
                callButton.setVisibility(View.VISIBLE);
                mobileView.setText(mobile);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            personId = joVehicle.getString("id");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            final String url = joVehicle.getString("dpurl");

            // Reset so the overlay stays closed until this URL's thumbnail has loaded.
            imageLoaded = false;

            imageLoader.displayImage(url, photoView, new ImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageLoaded = true;
                    // The same URL goes into the full-size view only after the thumbnail succeeds.
                    // With the default options set in AppContainer.init, the loader can serve it
                    // from its memory or disk cache.
                    imageLoader.displayImage(url, fullPhotoView);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 200) {
            // An empty result array, which Android delivers when the request is interrupted,
            // counts as denied.
            boolean callPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (callPermissionGranted) {
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                if (ContextCompat.checkSelfPermission(RouteInfoActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                startActivity(callIntent);
            }
        }
    }

}

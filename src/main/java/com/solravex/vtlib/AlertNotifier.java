/*
 * Posts a system notification for one vehicle-arrival message given as JSON.
 * showArrivalNotification pulls the vehicle id, stop and optional sound name, and gives up when
 * the id or stop is missing or empty. It then hands the same message to the shared StopAlert,
 * which decides from saved preferences whether the stop is one to alert on and supplies the text
 * and the sound and vibrate choices. Tapping the notification opens VehicleTrackerActivity focused
 * on that vehicle.
 */
package com.solravex.vtlib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;

public class AlertNotifier {

    private Context context;

    public AlertNotifier(Context context) {

        this.context = context;
    }

    public void showArrivalNotification(JSONObject data) {

        try {

            String filterID = null;
            String stopId = null;
            String strAudioUrl = null;

            if (data.has("deid")) {

                filterID = data.getString("deid");
            }

            if (data.has("stop")) {

                stopId = data.getString("stop");
            }

            if (data.has("SOUND_URL")) {

                strAudioUrl = data.getString("SOUND_URL");
            }


            // Null is checked first so the length test below cannot throw; a message with deid A7
            // and an empty stop ends at the next check.
            if (stopId == null) {

                return;
            }


            if (stopId.length() <= 0 ||

                    filterID == null ||

                    filterID.length() <= 0) {

                return;
            }


            Intent intent = new Intent(context, VehicleTrackerActivity.class);

            intent.putExtra("ZOOMTO", filterID);

            // The tracker gets the bare id to zoom to and a bracketed one-element list to filter
            // on, e.g. A7 and [A7].
            intent.putExtra("SHOWONLY", "[" + filterID + "]");

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            final int N_CALL_NOTIFY_ID = 3000;

            // Derived from the vehicle id, so a later alert for the same vehicle replaces the
            // earlier notification; the int sum wraps on overflow.
            final int notificationId = filterID.hashCode() + N_CALL_NOTIFY_ID;

            // The request code is the notification's id, so each vehicle's alert opens its own.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);


            // The returned StopAlert keeps parsed values in fields, so its getters are only read
            // after parseResponse.
            StopAlert alert = AppContainer.getDataStore();

            alert.parseResponse(data);


            if (!alert.hasStop()) {

                return;
            }

            String strDisplayText = alert.getDisplayText();

            String vehicleLabel = alert.getTitle();

            if (strDisplayText == null) {

                return;
            }

            Bitmap icon = BitmapFactory.decodeResource(context.getResources(),

                    DrawableIds.largeIcon);

            // Lights are green, 3 s on and 3 s off.
            androidx.core.app.NotificationCompat.Builder mBuilder = new androidx.core.app.NotificationCompat.Builder(context)

                    .setContentTitle(strDisplayText)

                    .setContentText(vehicleLabel)

                    .setLargeIcon(icon)

                    .setSmallIcon(DrawableIds.smallIcon)

                    .setContentIntent(contentIntent)

                    .setAutoCancel(true)

                    .setLights(Color.GREEN, 3000, 3000);




            if (alert.isSoundEnabled() && strAudioUrl != null)

                mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + strAudioUrl));




            if (alert.isVibrateEnabled()) {

                // The first value is the delay before vibrating, then on and off times alternate,
                // all 1000 ms.
                long[] pattern = {1000, 1000, 1000, 1000, 1000};

                mBuilder.setVibrate(pattern);
            }



            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)

                mBuilder.setColor(Color.rgb(0x03, 0x55, 0x00));


            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotifyMgr.notify(notificationId, mBuilder.build());

        } catch (Exception e) {

            // Any failure, including a wrong JSON type, is only printed and no notification is
            // posted.
            e.printStackTrace();
        }

    }

}

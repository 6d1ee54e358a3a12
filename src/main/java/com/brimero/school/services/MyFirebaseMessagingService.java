/*
 * Handles Firebase Cloud Messaging pushes and token refreshes. A data message carries a numeric
 * "type": type 0 is tagged with a sound name and handed to AppContainer.uploadSettings; type 1 is
 * rebuilt as an announcement with its title, message, url and the local receive time, then shown
 * as a notification and appended to a per-account list kept in AppPreferences. On a new token,
 * updateFcmToken compares it with the stored token and sends it through the shared
 * FirebaseConnector only when it differs. The static notificationId counter links each
 * notification to its own pending intent.
 */
package com.brimero.school.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.connector.FirebaseConnector;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solravex.vtlib.AppContainer;
import com.solravex.vtschool.R;
import com.brimero.school.activities.AnnouncementMessageActivity;
import com.brimero.school.app.TheApp;
import com.brimero.school.app.AppPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    // Static Section

    private static int notificationId = 2000;


    // Instance section
    private String formatTime(long timeInMs) {
        Date date = new Date(timeInMs);
        // Gives the day, an abbreviated month name, then 12-hour clock time with an AM/PM marker,
        // using the device's default time zone and default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, hh:mm a");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }

    /**
     * The body text is the url, then a newline only if the url is non-empty, then the message;
     * with no url and message "Hi" the text is just "Hi". A missing title is logged and leaves the
     * title empty.
     */
    private void showAnnouncementNotification(JSONObject announcement) {
        Intent intent = new Intent(this, AnnouncementMessageActivity.class);
        if (announcement != null) {
            intent.putExtra("extra_announcement", announcement.toString());
        }

        String title = "";
        String text = "";
        try {
            title = announcement.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "";
        if (announcement.has("url")) {
            try {
                url = announcement.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            text += url;
        }

        if (announcement.has("message")) {
            try {
                String message = announcement.getString("message");
                if (url.length() > 0) text += "\n";
                text += message;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With CLEAR_TOP, if AnnouncementMessageActivity is already in the task, the activities
        // above it are finished so the announcement does not pile another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once. The request code is the
        // notification's id, so each announcement opens its own.
        PendingIntent pendingIntent = PendingIntent.getActivity(this /* Context */, notificationId, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.noti_announcement_icon);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The notification disappears when tapped, and its lights blink green for 3 s on and 3 s
        // off.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.alert_icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setLights(Color.GREEN, 3000, 3000);
        // The accent colour is set only above KITKAT_WATCH, which means from API 21 on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) nb.setColor(Color.rgb(3, 0, 85));
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // save in local storage
        AppPreferences prefs = TheApp.getAppPrefs();
        // The list is stored per account: its key is "pref_announcements_list" followed by the
        // stored gapn value.
        String gapn = prefs.getString("pref_gapn", "");
        String strAnnouncements = prefs.getString("pref_announcements_list" + gapn, "");
        JSONArray announcementsList = null;
        // An empty stored value, or one that does not parse, starts a new empty array, so an
        // unreadable list is overwritten instead of extended.
        if (strAnnouncements.length() > 0) {
            try {
                announcementsList = new JSONArray(strAnnouncements);
            } catch (JSONException e) {
                e.printStackTrace();
                announcementsList = new JSONArray();
            }
        } else {
            announcementsList = new JSONArray();
        }
        // The whole announcement, including its time, goes at the end, so the list keeps arrival
        // order; each save rewrites the full array.
        announcementsList.put(announcement);
        prefs.putString("pref_announcements_list" + gapn, announcementsList.toString());

        // Post-increment: this id matches the pending intent's request code above, and the next
        // announcement gets the next number.
        notificationManager.notify(notificationId++, nb.build());
    }

    /**
     * Static, so it can be called without a service instance.
     */
    public static void updateFcmToken(String refreshedToken) {
        // reading the locally stored token
        AppPreferences prefs = TheApp.getAppPrefs();
        String gapn = prefs.getString("pref_gapn", "");
        String clientId = prefs.getString("pref_user_mobile", "");
        String savedToken = prefs.getString("pref_fcm_token" + gapn + clientId, "");
        // Nothing is sent until the gapn and mobile values are stored and the token is non-empty.
        if (gapn == null || refreshedToken == null || clientId == null || gapn.length() == 0
                || refreshedToken.length() == 0 || clientId.length() == 0) return;
        boolean update = false;
        // Any token that differs from the one stored under "pref_fcm_token" plus gapn plus mobile
        // counts as new.
        if (refreshedToken.compareTo(savedToken) != 0) {
            update = true;
        }

        // sending token to API
        if (update) {
            // On first use this creates the connector with the GAPN server URL resource.
            FirebaseConnector client = TheApp.getGapnClient();
            client.sendFcmToken(refreshedToken);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            // All data values arrive as strings, so type is parsed with Integer.parseInt. A
            // missing type throws JSONException, which is logged. A non-numeric type throws
            // NumberFormatException, which this catch does not cover.
            JSONObject jsonObj = new JSONObject(remoteMessage.getData());
            try {
                String type = jsonObj.getString("type");
                int messageType = Integer.parseInt(type);
                // Any type other than 0 or 1 is ignored.
                switch (messageType) {
                    // standard message
                    case 0:
                        // Type 0 messages are tagged with the name of a bundled raw sound before
                        // they are handed to AppContainer; AlertNotifier builds its resource URI.
                        jsonObj.put("SOUND_URL","two_times_bus_horn");
                        AppContainer.uploadSettings(getApplicationContext(), jsonObj);
                        break;
                    // show the news feed announcement
                    case 1:
                        // Only fields present in the payload are copied, so absent ones are left
                        // out of the announcement rather than stored as null.
                        String title = null;
                        String message = null;
                        String url = null;

                        if (jsonObj.has("title"))
                            title = jsonObj.getString("title");
                        if (jsonObj.has("message"))
                            message = jsonObj.getString("message");
                        if (jsonObj.has("url"))
                            url = jsonObj.getString("url");
                        JSONObject jsonAnnouncement = new JSONObject();
                        if (title != null) {
                            try {
                                jsonAnnouncement.put("title", title);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (message != null) {
                            try {
                                jsonAnnouncement.put("message", message);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (url != null) {
                            try {
                                jsonAnnouncement.put("url", url);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // add recent timestamp
                        try {
                            // The time is when the device received the message, not a time sent by
                            // the server.
                            Calendar c = Calendar.getInstance();
                            String timeStr = formatTime(c.getTimeInMillis());
                            jsonAnnouncement.put("time", timeStr);
                        } catch (JSONException e) {
                            // ignore this
                        }
                        // This shows the notification and also saves the announcement to the
                        // stored list.
                        showAnnouncementNotification(jsonAnnouncement);
                        break;
                    default:
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The new token is checked and possibly sent before it is logged.
        updateFcmToken(s);
        Log.d("NEW_TOKEN", s);
    }

}

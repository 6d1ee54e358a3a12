/*
 * Feeds push messages and token changes into MyFirebaseMessagingService and checks the
 * notifications and stored data that result. start builds the service and looks up the
 * notification manager. push wraps string pairs in a bundle marked from school, cancels earlier
 * notifications, delivers the message, idles and returns the first notification or null. Type 0
 * messages become arrival alerts only for stops saved as alert stops for the chosen school, and
 * type 1 messages are appended to the school's announcement list. Token posts are counted from log
 * lines, and each test prepares prefs and stops before calling start.
 */
package com.brimero.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.brimero.school.activities.AnnouncementMessageActivity;
import com.brimero.school.app.TheApp;
import com.brimero.school.services.MyFirebaseMessagingService;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.solravex.vtlib.AppContainer;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Push messages (arrival alerts, announcements) and the messaging token post. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    /**
     * Rebuilt by start in each test after the school, stops and prefs that test needs are in
     * place.
     */
    private MyFirebaseMessagingService service;
    private NotificationManager manager;

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    private void start() {
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "school");
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        // Clearing first means any notification found afterwards came from this message, so index
        // 0 is that message's notification.
        manager.cancelAll();
        service.onMessageReceived(new RemoteMessage(bundle));
        Fixtures.idle();
        // Returns null when the message produced no notification, which the filtering asserts
        // depend on.
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * Type 0: once a school is chosen (after the container was built), an alert for a chosen
     * stop only, opening its own vehicle, with sound and vibration as set; none without deid.
     */
    @Test
    public void arrivalAlertForAlertStopsWithSoundAndVibrationPerSettings() {
        // Choosing the school before saving stops ties the stops to greenfield.
        AppContainer.setGapnId("greenfield");
        // Saves st1 on bus7 and st4 on bus8 as alert stops; bus7 at st1 is the stop the arrival
        // message below names.
        AppContainer.saveAlertStop("greenfield", "bus7", 0, "st1", "Gate");
        AppContainer.saveAlertStop("greenfield", "bus8", 0, "st4", "Park");
        start();
        String[] arrival = {"type", "0", "deid", "bus7", "stop", "st1", "route", "p", "fil", "i", "name", "Bus 7", "time", "07:45"};
        Notification alert = push(arrival);
        // Route p gives the pickup title; runs of spaces are collapsed before comparing.
        assertEquals("Pickup bus is arriving", shadowOf(alert).getContentTitle().toString().replaceAll(" +", " "));
        // The text joins name and time with an at sign between spaces.
        assertEquals("Bus 7 @ 07:45", shadowOf(alert).getContentText().toString());
        assertEquals(Uri.parse("android.resource://com.solravex.vtschool/raw/two_times_bus_horn"), alert.sound);
        assertNotNull(alert.vibrate);
        // The alert opens its own vehicle: ZOOMTO carries the deid, bus7 here and bus8 for the
        // second push.
        assertEquals("bus7", shadowOf(alert.contentIntent).getSavedIntent().getStringExtra("ZOOMTO"));
        Notification other = push("type", "0", "deid", "bus8", "stop", "st4", "route", "p", "fil", "i", "name", "Bus 8");
        assertEquals("bus8", shadowOf(other.contentIntent).getSavedIntent().getStringExtra("ZOOMTO"));

        // Stop st9 was not saved for bus7, so no alert is shown.
        assertNull(push("type", "0", "deid", "bus7", "stop", "st9", "route", "p", "fil", "i", "name", "Bus 7"));
        // A message without deid is also dropped.
        assertNull(push("type", "0", "stop", "st1", "route", "p", "fil", "i", "name", "Bus 7"));

        // With both disable flags true, the same arrival then carries neither a sound nor a
        // vibration pattern.
        AppContainer.importSettings("{pref_disable_alerts_sound: true, pref_disable_alerts_vibrate: true, pref_disable_traffic_on_map: false}");
        Notification quiet = push(arrival);
        assertNull(quiet.sound);
        assertNull(quiet.vibrate);
    }

    /** Type 1: each announcement is stored for the current school and notified, opening itself. */
    @Test
    public void announcementStoredForCurrentSchoolAndNotified() throws Exception {
        TheApp.getAppPrefs().putString("pref_gapn", "greenfield");
        start();
        Notification shown = push("type", "1", "title", "Holiday", "message", "Closed Friday", "url", "https://greenfield.example.com/n/2");
        // Announcements are kept under the list key followed by the school code, so each school
        // has its own list.
        JSONArray stored = new JSONArray(TheApp.getAppPrefs().getString("pref_announcements_list" + "greenfield", ""));
        assertEquals(1, stored.length());
        assertEquals("Closed Friday", stored.getJSONObject(0).getString("message"));
        // A time is added on storing; optString returns null if it were absent.
        assertNotNull(stored.getJSONObject(0).optString("time", null));
        assertEquals("Holiday", shadowOf(shown).getContentTitle().toString());
        // With a url, the text is the url, a newline, then the message.
        assertEquals("https://greenfield.example.com/n/2\nClosed Friday", shadowOf(shown).getContentText().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(AnnouncementMessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Holiday", new JSONObject(open.getStringExtra("extra_announcement")).getString("title"));
        // A second announcement gets its own intent with its own title, so each notification opens
        // the right announcement.
        Notification next = push("type", "1", "title", "Exam");
        assertEquals("Exam", new JSONObject(shadowOf(next.contentIntent).getSavedIntent().getStringExtra("extra_announcement")).getString("title"));
    }

    private static int posts() {
        // Each log line starting with Submitting FCM_TOKEN under this tag is counted as one post.
        return (int) ShadowLog.getLogsForTag("AcmeConnector").stream().filter(l -> l.msg.startsWith("Submitting FCM_TOKEN")).count();
    }

    /** A new or changed token is posted once per school and mobile; none without a mobile. */
    @Test
    public void newTokenPostedOnceAndChangedTokenAgain() {
        String data = Fixtures.school("greenfield", "gfdata");
        TheApp.getAppPrefs().putString("pref_gapn", "greenfield");
        Fixtures.connect("greenfield");
        start();
        // No mobile is set yet, so nothing is posted.
        service.onNewToken("tok-1");
        assertEquals(0, posts());

        TheApp.getAppPrefs().putString("pref_user_mobile", "9876543210");
        Object[] entry = new Object[1];
        // Captures every value written at the mobile's token entry, so the test can wait for each
        // write.
        new Firebase(data + "Data/FCMTokens/9876543210").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                entry[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        service.onNewToken("tok-1");
        Fixtures.await(() -> entry[0] != null && "tok-1".equals(((Map<?, ?>) entry[0]).get("o")));
        // The posted token is also kept in prefs under a key built from the school and mobile;
        // repeating the same token then posts nothing and the count stays at 1.
        Fixtures.await(() -> "tok-1".equals(TheApp.getAppPrefs().getString("pref_fcm_token" + "greenfield" + "9876543210", "")));
        service.onNewToken("tok-1");
        assertEquals(1, posts());
        // A changed token posts again and overwrites the entry.
        service.onNewToken("tok-2");
        Fixtures.await(() -> "tok-2".equals(((Map<?, ?>) entry[0]).get("o")));
        assertEquals(2, posts());

        Fixtures.school("oakwood", "owdata");
        TheApp.getAppPrefs().putString("pref_gapn", "oakwood");
        Fixtures.connect("oakwood");
        // The same token under a new school is posted once more, because its stored key includes
        // the school, making three posts.
        service.onNewToken("tok-2");
        assertEquals(3, posts());
    }
}

/*
 * Helpers the job tests share. reset, called from each setUp, clears static state that survives
 * between tests: app singletons cleared by reflection, the registry of in-memory Firebase
 * databases, the auth session and the image loader. It then sets the container up again. put,
 * read, school and connect seed and reach those databases, and idle and await drive the main
 * looper so their callbacks run inside the test.
 */
package com.brimero.school;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.connector.ConnectionListener;

import com.brimero.school.app.TheApp;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.firebase.auth.FirebaseAuth;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solravex.vtlib.AppContainer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: a fresh phone per test, start data in the stand-ins, and a bounded wait. */
public final class Fixtures {

    /** The config database (the gapnsUrl / MoversTrackerRootUrl string). */
    public static final String CONFIG = "https://vtconfig.firebaseio.com/";

    private Fixtures() {
    }

    /**
     * Robolectric creates a new TheApp for every test but keeps static fields: the app's singletons
     * and the stand-ins' data are cleared, then the container is set up again as TheApp does.
     */
    public static Application reset() {
        Application app = RuntimeEnvironment.getApplication();
        // Field names must match the declarations exactly; a renamed field makes getDeclaredField
        // throw, and reset fails with an AssertionError.
        clear(TheApp.class, "gapnApi", "gapnClient");
        clear(AppContainer.class, "appContext", "cacheStore", "dataStore", "prefs", "stopsService");
        // Two classes named FirebaseConnector live in different packages, hence the full names;
        // each keeps its own firebaseId.
        clear(app.firebase.FirebaseConnector.class, "firebaseId", "rootFirebase");
        clear(app.connector.FirebaseConnector.class, "firebaseId");
        try {
            // Loaded by name; emptying the static DATABASES map drops every value earlier tests
            // wrote, so each test starts from empty databases.
            Field databases = Class.forName("com.firebase.client.LocalDatabase").getDeclaredField("DATABASES");
            databases.setAccessible(true);
            ((Map<?, ?>) databases.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        FirebaseAuth.getInstance().signOut();
        ImageLoader.getInstance().destroy();
        // Must come after the clears, so the container fields nulled above are built again for
        // this test's application.
        AppContainer.init(app.getBaseContext());
        return app;
    }

    private static void clear(Class<?> type, String... names) {
        try {
            for (String name : names) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is posted to the main looper now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, waiting up to 10 s for background work. */
    public static void await(BooleanSupplier condition) {
        // A 10000 ms deadline; each round runs due main-thread work, tests the condition, then
        // sleeps 10 ms to give background threads time; once the deadline passes the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached in 10 s");
    }

    /** Writes a value at a URL of a stand-in database. */
    public static void put(String url, Object value) {
        new Firebase(url).setValue(value);
    }

    /** Reads the value at a URL of a stand-in database, as the app's listeners get it. */
    public static Object read(String url) {
        // Slot 0 holds the value and slot 1 the done flag: the listener can't assign locals, and a
        // null value alone couldn't tell "not yet" from "stored null".
        Object[] value = {null, false};
        new Firebase(url).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = true;
            }

            // onCancelled leaves the flag false, so a cancelled read ends in await's 10 s failure.
            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        await(() -> (Boolean) value[1]);
        return value[0];
    }

    /** A map from key, value pairs. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Even positions are keys and odd ones values: map("a", 1, "b", 2) gives {a=1, b=2}; an
        // odd count runs past the array end, and a non-String key fails the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /**
     * Registers a school code in the config database (gapns entry and access for the "uparent"
     * app) and returns the URL of its data in the school database "fbid".
     */
    public static String school(String code, String fbid) {
        // Example: school("greenfield", "sch1") stores fbid sch1 and cc CC-greenfield under
        // gapns/greenfield, sets access/greenfield/app/uparent to 1, and returns sch1's database
        // URL ending in greenfield/.
        put(CONFIG + "gapns/" + code, map("fbid", fbid, "cc", "CC-" + code, "web", "https://" + code + ".example.com/"));
        put(CONFIG + "access/" + code + "/app/uparent", 1L);
        return "https://" + fbid + ".firebaseio.com/" + code + "/";
    }

    /** Connects the app's gapn client to a school for the "uparent" app, as login does, and waits. */
    public static void connect(String code) {
        boolean[] connected = new boolean[1];
        TheApp.getGapnClient().initializeConnection(code, "uparent", new ConnectionListener() {
            @Override
            public void onConnectionChanged(boolean requireUpdate) {
                connected[0] = true;
            }

            @Override
            public void onConnectionFailed() {
                // A failed connection fails the test at once instead of waiting out await's 10 s.
                fail("no connection to " + code);
            }
        });
        await(() -> connected[0]);
    }
}

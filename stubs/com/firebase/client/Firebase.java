// Stand-in for the Firebase Realtime Database legacy client (com.firebase:firebase-client-android):
// a reference to a node of an in-process database. The URL's host names the database (one JSON
// tree per host, shared by the whole process), its path names the node.
package com.firebase.client;

import android.content.Context;

public class Firebase extends Query {

    public Firebase(String url) {
        this(LocalDatabase.forUrl(url), LocalDatabase.pathOfUrl(url));
    }

    private Firebase(LocalDatabase database, String path) {
        super(database, path);
    }

    /** The child at the given relative path; slashes separate levels. */
    public Firebase child(String pathString) {
        return new Firebase(database, LocalDatabase.join(path, pathString));
    }

    /** A new child under a unique, time-ordered key. Nothing is written until setValue. */
    public Firebase push() {
        return new Firebase(database, LocalDatabase.join(path, LocalDatabase.nextPushKey()));
    }

    /** Maps, lists, strings, numbers and booleans; null removes the node. */
    public void setValue(Object value) {
        // Any other kind of object makes toNode throw here, while the real client also writes
        // plain Java objects by their bean properties.
        database.write(path, value);
    }

    /** The in-process database is always online. */
    public static void goOnline() {
    }

    /**
     * Nothing to keep of the context. The first call installs the in-process answer to the REST
     * API (https://&lt;host&gt;.firebaseio.com/&lt;path&gt;.json), see LocalRestConnection.
     */
    public static void setAndroidContext(Context context) {
        LocalRestConnection.install();
    }
}

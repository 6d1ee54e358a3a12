// Stand-in for the Firebase Realtime Database legacy client (com.firebase:firebase-client-android):
// the listener half of a reference (Firebase extends Query, as in the real client). Listeners are
// kept by the in-process database (LocalDatabase); every callback is posted to the main looper.
package com.firebase.client;

public class Query {

    final LocalDatabase database;
    /** Path of the node, segments joined by "/", no leading or trailing slash; "" is the root. */
    final String path;

    Query(LocalDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addListener(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(path, listener);
    }
}

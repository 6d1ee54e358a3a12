// Stand-in for the Firebase Realtime Database legacy client (com.firebase:firebase-client-android):
// the listener for a node's value, as the real interface declares it.
package com.firebase.client;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(FirebaseError error);
}

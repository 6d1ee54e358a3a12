// Stand-in for the Firebase Realtime Database legacy client (com.firebase:firebase-client-android):
// the error handed to onCancelled. The in-process database never cancels a listener.
package com.firebase.client;

public class FirebaseError {

    private final String message;

    public FirebaseError(int code, String message) {
        // The code is dropped here, while the real class keeps it for getCode.
        this.message = message;
    }

    @Override
    public String toString() {
        return "FirebaseError: " + message;
    }
}

// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): FirebaseAuthException.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    public FirebaseAuthException(String code, String message) {
        // The code is dropped, so, unlike the real exception, it cannot be read back with
        // getErrorCode().
        super(message);
    }
}

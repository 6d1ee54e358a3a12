// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): a bad phone number or a wrong
// verification code.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String code, String message) {
        super(code, message);
    }
}

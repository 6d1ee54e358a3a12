// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): AuthResult, the outcome of a
// successful sign-in.
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}

// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): FirebaseUser, the signed-in
// user.
package com.google.firebase.auth;

public abstract class FirebaseUser {

    FirebaseUser() {
    }
}

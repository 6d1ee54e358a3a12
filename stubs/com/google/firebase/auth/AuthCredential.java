// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): AuthCredential, the base of
// every sign-in credential.
package com.google.firebase.auth;

public abstract class AuthCredential {

    AuthCredential() {
    }
}

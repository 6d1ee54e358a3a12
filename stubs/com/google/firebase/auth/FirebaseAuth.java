// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): FirebaseAuth, phone sign-in
// only. A PhoneAuthCredential signs in when its code is the one PhoneAuthProvider sent for its
// verification id; the signed-in user is kept in memory until signOut. Tasks complete on the
// main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        final String phoneNumber = credential instanceof PhoneAuthCredential
                ? PhoneAuthProvider.phoneNumberFor((PhoneAuthCredential) credential) : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any credential that is not a PhoneAuthCredential also fails with this
                // invalid-code error, while the real FirebaseAuth signs in other providers'
                // credentials.
                if (phoneNumber == null) {
                    source.setException(new FirebaseAuthInvalidCredentialsException(
                            "ERROR_INVALID_VERIFICATION_CODE",
                            "The SMS verification code is not the one sent for this verification id."));
                    return;
                }
                final FirebaseUser user = new PhoneUser();
                currentUser = user;
                source.setResult(new AuthResult() {
                    @Override
                    public FirebaseUser getUser() {
                        return user;
                    }
                });
            }
        });
        return source.getTask();
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    private static final class PhoneUser extends FirebaseUser {
    }
}

// Stand-in for play-services-auth's com.google.android.gms.auth.api.Auth: Google sign-in goes
// through the phone's account picker. getSignInIntent sends ACTION_GOOGLE_SIGN_IN; the result
// intent the picker returns carries the chosen account's display name and email under
// GoogleSignInAccount.EXTRA_DISPLAY_NAME and GoogleSignInAccount.EXTRA_EMAIL. No intent or no
// email means no account was chosen, and the result is a failure.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API =
            new Api<GoogleSignInOptions>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    private static final class SignInApi implements GoogleSignInApi {

        /**
         * The client is ignored: the intent carries only the action, so whatever handles that
         * action answers it.
         */
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(GoogleSignInAccount.ACTION_GOOGLE_SIGN_IN);
        }

        /**
         * Reports success at once whatever the client, as no sign-in state is kept here to clear.
         */
        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra(GoogleSignInAccount.EXTRA_EMAIL);
            if (email == null || email.isEmpty()) {
                return new GoogleSignInResult(null, Status.RESULT_CANCELED);
            }
            String name = data.getStringExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME);
            return new GoogleSignInResult(new GoogleSignInAccount(name, email), Status.RESULT_SUCCESS);
        }
    }
}

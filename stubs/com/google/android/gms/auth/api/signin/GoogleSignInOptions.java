// Stand-in for play-services-base's com.google.android.gms.auth.api.signin.GoogleSignInOptions:
// what the app asks for (profile, email) is not kept, as nothing reads it back; the phone's
// account picker decides.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;

public class GoogleSignInOptions implements Api.ApiOptions.Optional {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public final Builder requestProfile() {
            return this;
        }

        public final Builder requestEmail() {
            return this;
        }

        public final GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}

// Stand-in for play-services-base's com.google.android.gms.auth.api.signin.GoogleSignInOptions:
// records what the app asks for (profile, email); the phone's account picker decides the rest.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;

public class GoogleSignInOptions implements Api.ApiOptions.Optional {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestProfile().build();

    private final boolean profileRequested;
    private final boolean emailRequested;

    private GoogleSignInOptions(boolean profileRequested, boolean emailRequested) {
        this.profileRequested = profileRequested;
        this.emailRequested = emailRequested;
    }

    public static final class Builder {

        private boolean profile;
        private boolean email;

        public Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            profile = options.profileRequested;
            email = options.emailRequested;
        }

        public final Builder requestProfile() {
            profile = true;
            return this;
        }

        public final Builder requestEmail() {
            email = true;
            return this;
        }

        public final GoogleSignInOptions build() {
            return new GoogleSignInOptions(profile, email);
        }
    }
}

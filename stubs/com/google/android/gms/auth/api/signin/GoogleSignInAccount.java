// Stand-in for play-services-base's com.google.android.gms.auth.api.signin.GoogleSignInAccount:
// the account chosen in the phone's account picker. The constants name the sign-in intent's
// action and the result intent's extras (the picker puts the account name, i.e. the email, under
// AccountManager.KEY_ACCOUNT_NAME, and the display name under "displayName"); they and the public
// constructor are not in the real class.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;

public class GoogleSignInAccount {

    public static final String ACTION_GOOGLE_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = AccountManager.KEY_ACCOUNT_NAME;
    public static final String EXTRA_DISPLAY_NAME = "displayName";

    private final String displayName;
    private final String email;

    public GoogleSignInAccount(String displayName, String email) {
        this.displayName = displayName;
        this.email = email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}

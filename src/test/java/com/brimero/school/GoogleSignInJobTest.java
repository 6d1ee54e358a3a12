/*
 * Robolectric tests of how Google sign-in results are handled. No real account picker runs: each
 * test answers the activity-for-result request with an intent built by account(). It then checks
 * the name and email kept in the pref_user_name and pref_user_email preferences, and the screens
 * that follow.
 */
package com.brimero.school;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.brimero.school.activities.SplashScreenActivity;
import com.brimero.school.activities.UserProfileActivity;
import com.brimero.school.app.TheApp;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.solravex.vtschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Google sign-in from the splash and from the profile's change-name icon. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInJobTest {

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    private static Intent account(String name, String email) {
        // The reply carries the display name and email under the GoogleSignInAccount extra keys.
        return new Intent().putExtra(GoogleSignInAccount.EXTRA_DISPLAY_NAME, name).putExtra(GoogleSignInAccount.EXTRA_EMAIL, email);
    }

    /** Splash: no account chosen stores nothing; a chosen account is stored and opens the profile. */
    @Test
    public void splashSignInStoresAccountAndOpensProfile() {
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.singInGoogleButton).performClick();
        // The button starts the picker for a result; keeping its intent lets receiveResult answer
        // that exact request.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, new Intent());
        // A cancelled pick shows the signInError toast and leaves the stored name at its default
        // "".
        assertEquals(activity.getString(R.string.signInError), ShadowToast.getTextOfLatestToast());
        assertEquals("", TheApp.getAppPrefs().getString("pref_user_name", ""));

        // A second click starts a new picker request, since the first one was already taken from
        // the shadow's queue.
        activity.findViewById(R.id.singInGoogleButton).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, account("Asha Rao", "asha@example.com"));
        assertEquals("Asha Rao", TheApp.getAppPrefs().getString("pref_user_name", ""));
        assertEquals("asha@example.com", TheApp.getAppPrefs().getString("pref_user_email", ""));
        // The profile screen is also started for a result, so it appears in the for-result queue.
        assertEquals(UserProfileActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** Profile: the change-name icon asks the phone for an account, then stores and shows it. */
    @Test
    public void profileChangeNameStoresAndShowsAccount() {
        // A previous name is stored first, so the checks below show it being replaced, not just
        // set.
        TheApp.getAppPrefs().putString("pref_user_name", "Old");
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        activity.findViewById(R.id.imgChangeNameAndEmail).performClick();
        Fixtures.idle();
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, account("Ravi K", "ravi@example.com"));
        assertEquals("Ravi K", TheApp.getAppPrefs().getString("pref_user_name", ""));
        assertEquals("ravi@example.com", TheApp.getAppPrefs().getString("pref_user_email", ""));
        // The visible fields change in the same activity instance, with no restart.
        assertEquals("Ravi K", ((TextView) activity.findViewById(R.id.txtName)).getText().toString());
        assertEquals("ravi@example.com", ((TextView) activity.findViewById(R.id.txtEmail)).getText().toString());
    }
}

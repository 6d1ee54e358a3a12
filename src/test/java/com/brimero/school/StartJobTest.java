/*
 * Drives the splash screen from saved preferences to the screen it opens next. Each test starts
 * from Fixtures.reset, writes the profile and school code preferences, builds the splash activity
 * and reads which activity it started. The expected outcomes are: sign-in buttons with no profile,
 * the profile screen when the mobile number is missing, login with no school code, and the main
 * screen once a known school code connects.
 */
package com.brimero.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.brimero.school.activities.LoginActivity;
import com.brimero.school.activities.MainActivity;
import com.brimero.school.activities.SplashScreenActivity;
import com.brimero.school.activities.UserProfileActivity;
import com.brimero.school.app.TheApp;
import com.solravex.vtschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The start, from TheApp to the screen the splash leads to. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    /**
     * Idles after setup so the splash's posted work runs before the caller inspects what it
     * started.
     */
    private SplashScreenActivity splash() {
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Fixtures.idle();
        return activity;
    }

    @Test
    public void withoutProfileShowsSignInAndGuestButtons() {
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.singInGoogleButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnGuestLogin).getVisibility());
    }

    @Test
    public void nameAndEmailWithoutMobileOpenTheProfile() {
        TheApp.getAppPrefs().putString("pref_user_name", "Asha");
        TheApp.getAppPrefs().putString("pref_user_email", "asha@example.com");
        // Name and email alone are not a complete profile: with no mobile number the splash leads
        // to the profile screen.
        Intent next = shadowOf(splash()).getNextStartedActivityForResult().intent;
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void savedSchoolCodeConnectsAndOpensMainElseLogin() {
        TheApp.getAppPrefs().putString("pref_user_name", "Asha");
        TheApp.getAppPrefs().putString("pref_user_email", "asha@example.com");
        TheApp.getAppPrefs().putString("pref_user_mobile", "9876543210");
        // With a complete profile but no pref_gapn, the splash goes straight to login.
        assertEquals(LoginActivity.class.getName(), shadowOf(splash()).getNextStartedActivity().getComponent().getClassName());

        // Fixtures.school registers a school under this code, and pref_gapn makes the splash
        // connect to it. The connection completes asynchronously, hence the await before reading
        // the started activity.
        Fixtures.school("greenfield", "gfdata");
        TheApp.getAppPrefs().putString("pref_gapn", "greenfield");
        SplashScreenActivity activity = splash();
        ShadowActivity shadow = shadowOf(activity);
        Fixtures.await(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

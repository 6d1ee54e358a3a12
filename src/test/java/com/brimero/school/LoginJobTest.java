/*
 * Drives the school-code login screen under Robolectric and checks what it stores, shows and opens
 * next. Each test seeds a school through Fixtures, builds a fresh LoginActivity, then types or
 * taps a code. The login helper builds the screen fully set up. The connect helper types a code,
 * clicks Connect, waits for an activity start and asserts it is the terms screen, so every
 * successful login must end there. State lives in the app preferences and the Fixtures data store,
 * and setUp resets both before each test so that kept codes and prefs from one test cannot leak
 * into another.
 */
package com.brimero.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brimero.school.activities.AcceptDeclineActivity;
import com.brimero.school.activities.LoginActivity;
import com.brimero.school.app.TheApp;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solravex.vtschool.R;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login with a typed, empty or saved school code. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    @Before
    public void setUp() {
        // Resetting first keeps the kept-code buttons and stored tokens checked here free of data
        // written by earlier tests.
        Fixtures.reset();
    }

    private static LoginActivity login() {
        // Going through setup runs create, start and resume, so the kept-code buttons are already
        // laid out when the caller looks for them.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static Intent connect(LoginActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.edtGAPN)).setText(code);
        activity.findViewById(R.id.btnConnect).performClick();
        // Connect completes asynchronously, so this polls until a start is recorded; peek leaves
        // the intent queued for the next line to take.
        Fixtures.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Fails unless the started screen is the accept/decline terms screen, the one place a
        // successful connect is allowed to lead.
        assertEquals(AcceptDeclineActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }


    /** Unknown code alerts and re-enables Connect; a known code is stored, kept, posts the token, opens terms. */
    @Test
    public void typedCodeConnectsStoresAndPostsToken() {
        // The returned data path is kept so the token entry written under the mobile can be read
        // back later.
        String school = Fixtures.school("greenfield", "gfdata");
        // The mobile is set before connecting because the token is posted under this number's
        // entry.
        TheApp.getAppPrefs().putString("pref_user_mobile", "9876543210");
        LoginActivity activity = login();
        ((EditText) activity.findViewById(R.id.edtGAPN)).setText("nosuch");
        activity.findViewById(R.id.btnConnect).performClick();
        Fixtures.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // An unknown code only raises the AuthenticationFailed alert, and Connect comes back
        // enabled so the user can retry.
        assertEquals(activity.getString(R.string.AuthenticationFailed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(activity.findViewById(R.id.btnConnect).isEnabled());

        // After a code whose access check fails, the parent lookup has no host and returns.
        Fixtures.put(Fixtures.CONFIG + "gapns/closed", Fixtures.map("fbid", "closeddata"));
        TheApp.getAppPrefs().putString("pref_gapn", "closed");
        ((EditText) activity.findViewById(R.id.edtGAPN)).setText("closed");
        activity.findViewById(R.id.btnConnect).performClick();
        Fixtures.await(() -> activity.findViewById(R.id.btnConnect).isEnabled());
        // The lookup is called directly with a null second argument; the test only requires that
        // this call returns without throwing.
        TheApp.getGapnClient().getParentByPhone("9876543210", null);

        assertEquals("greenfield", connect(activity, "greenfield").getStringExtra("ExtraGAPN"));
        // A successful connect finishes the login screen, so Back does not lead back to it.
        assertTrue(activity.isFinishing());
        assertEquals("greenfield", TheApp.getAppPrefs().getString("pref_gapn", ""));
        // The token is written after the screen changes, so the test waits for the entry to appear
        // before comparing it.
        Fixtures.await(() -> Fixtures.read(school + "Data/FCMTokens/9876543210") != null);
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        // Idling lets the token task complete, so getResult returns its value rather than failing.
        Fixtures.idle();
        assertEquals(token.getResult(), ((Map<?, ?>) Fixtures.read(school + "Data/FCMTokens/9876543210")).get("o"));
        // A new login screen shows one button per kept code: only greenfield, because the unknown
        // and closed codes never reached the terms screen.
        LinearLayout saved = login().findViewById(R.id.layoutGAPNContainer);
        assertEquals(1, saved.getChildCount());
        assertEquals("greenfield", ((Button) saved.getChildAt(0)).getText().toString());
    }

    /** An empty code logs in to the demo school, which is not kept as a button. */
    @Test
    public void emptyCodeMeansDemoSchool() {
        Fixtures.school("demoschool", "demodata");
        // An empty code is sent as the demo code, which is passed to the terms screen and also
        // stored as the current code.
        assertEquals("demoschool", connect(login(), "").getStringExtra("ExtraGAPN"));
        assertEquals("demoschool", TheApp.getAppPrefs().getString("pref_gapn", ""));
        // No buttons: the demo code becomes the current code but is never added to the kept list.
        assertEquals(0, ((LinearLayout) login().findViewById(R.id.layoutGAPNContainer)).getChildCount());
    }

    /** Long press removes a saved code after confirmation; tapping a saved code logs in with it. */
    @Test
    public void savedCodeButtonsLogInAndLongPressRemoves() {
        Fixtures.school("greenfield", "gfdata");
        // Kept codes are stored as a JSON array string, and buttons follow its order, so child 1
        // is oldschool.
        TheApp.getAppPrefs().putString("pref_gapn_list", "[\"greenfield\",\"oldschool\"]");
        LoginActivity activity = login();
        LinearLayout saved = activity.findViewById(R.id.layoutGAPNContainer);
        View oldschool = saved.getChildAt(1);
        // A long press is simulated as a down event, then the main looper is advanced one second,
        // then the up event arrives.
        oldschool.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        oldschool.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        Fixtures.idle();
        assertEquals(activity.getString(R.string.RemoveConfirmation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Confirming removes the button and rewrites the JSON list without that code.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertEquals(1, saved.getChildCount());
        assertEquals("[\"greenfield\"]", TheApp.getAppPrefs().getString("pref_gapn_list", ""));

        // Tapping a kept button connects with its code just as typing it would.
        saved.getChildAt(0).performClick();
        Fixtures.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("greenfield", shadowOf(activity).getNextStartedActivity().getStringExtra("ExtraGAPN"));
    }
}

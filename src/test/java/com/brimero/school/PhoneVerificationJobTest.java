/*
 * Covers mobile verification on the profile screen and the parents' directory lookup that follows
 * it. sendCode builds the screen, enters the ISD code and a mobile, taps send and idles. sentCode
 * then reads the six-digit code back from the newest FirebaseAuthSms log line. A correct code
 * stores the mobile, the ISD code and the school code found in the directory entry, and the screen
 * finishes with OK. A wrong or missing code only sets an error on the code field. shows walks the
 * whole view tree so a message is found wherever the screen displays it.
 */
package com.brimero.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brimero.school.activities.UserProfileActivity;
import com.brimero.school.app.TheApp;
import com.solravex.vtschool.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Phone verification in the profile, and the parents' directory lookup. */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationJobTest {

    /**
     * Directory entries are keyed by the national number without the ISD code, for example
     * 9876543210.
     */
    private static final String PARENTS = "https://your-firebase-db.firebaseio.com/AllParents/";

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    private static EditText edit(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String sentCode(String number) {
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("FirebaseAuthSms");
        // Only the newest SMS counts, since each send logs another line; an empty log makes this
        // get throw.
        String last = sms.get(sms.size() - 1).msg;
        assertTrue(last.startsWith("SMS to " + number + ": "));
        // The code is taken as the last six characters of the logged message.
        return last.substring(last.length() - 6);
    }

    private static UserProfileActivity sendCode(String mobile) {
        UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        edit(activity, R.id.edtISDCode).setText("+91");
        edit(activity, R.id.edtMobile).setText(mobile);
        activity.findViewById(R.id.btnSendOTP).performClick();
        Fixtures.idle();
        return activity;
    }

    private static boolean shows(View view, String text) {
        // A text view matches only on its exact text; a group matches if any child at any depth
        // does.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Short mobile refused, wrong code refused, right code stores mobile and school code, returns OK. */
    @Test
    public void verifiedMobileStoresSchoolCodeAndReturnsOk() {
        Fixtures.put(PARENTS + "9876543210", Fixtures.map("gapn", "greenfield"));
        // Nine digits are refused before any SMS is sent, so the log for that tag stays empty.
        UserProfileActivity activity = sendCode("987654321");
        assertNotNull(edit(activity, R.id.edtMobile).getError());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAuthSms").isEmpty());

        edit(activity, R.id.edtMobile).setText("9876543210");
        activity.findViewById(R.id.btnSendOTP).performClick();
        Fixtures.idle();
        String code = sentCode("+919876543210");
        // Chooses a code that must differ from the sent one: 111111 if the sent code is 000000,
        // otherwise 000000.
        edit(activity, R.id.edtOTP).setText(code.equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.btnVerify).performClick();
        Fixtures.idle();
        assertNotNull(edit(activity, R.id.edtOTP).getError());
        // A wrong code stores no mobile.
        assertEquals("", TheApp.getAppPrefs().getString("pref_user_mobile", ""));

        edit(activity, R.id.edtOTP).setText(code);
        activity.findViewById(R.id.btnVerify).performClick();
        // Verification completes asynchronously, so the test waits for the screen to finish before
        // reading prefs.
        Fixtures.await(activity::isFinishing);
        assertEquals("9876543210", TheApp.getAppPrefs().getString("pref_user_mobile", ""));
        assertEquals("+91", TheApp.getAppPrefs().getString("pref_user_mobile_isd_code", ""));
        // greenfield comes from the directory entry seeded for this mobile at the start of the
        // test.
        assertEquals("greenfield", TheApp.getAppPrefs().getString("pref_gapn", ""));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** Verify needs a code; a verified mobile missing from the parents' directory shows "not registered", stays, can retry. */
    @Test
    public void unknownMobileShowsNotRegistered() {
        UserProfileActivity activity = sendCode("9123456789");
        // Verify with an empty code field only sets an error on that field.
        activity.findViewById(R.id.btnVerify).performClick();
        assertNotNull(edit(activity, R.id.edtOTP).getError());
        edit(activity, R.id.edtOTP).setText(sentCode("+919123456789"));
        activity.findViewById(R.id.btnVerify).performClick();
        String message = activity.getString(R.string.MobileNotRegistered);
        // The message may sit in any view, so the whole decor tree is searched until it appears.
        Fixtures.await(() -> shows(activity.getWindow().getDecorView(), message));
        assertFalse(activity.isFinishing());
        assertEquals("", TheApp.getAppPrefs().getString("pref_gapn", ""));
        // Both buttons come back enabled so the user can try again.
        assertTrue(activity.findViewById(R.id.btnVerify).isEnabled());
        assertTrue(activity.findViewById(R.id.btnSendOTP).isEnabled());
    }
}

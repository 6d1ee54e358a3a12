/*
 * Checks the terms screen's two inline links and its accept and decline buttons. terms() builds a
 * fresh screen each time, because accepting finishes it. Each link's clickable span is found by
 * its phrase in the text and clicked, and the help screen it starts is checked for the page at the
 * end of its URL.
 */
package com.brimero.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.brimero.school.activities.AcceptDeclineActivity;
import com.brimero.school.activities.HelpActivity;
import com.brimero.school.activities.MainActivity;
import com.solravex.vtschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The terms screen. */
@RunWith(RobolectricTestRunner.class)
public class TermsJobTest {

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    private static AcceptDeclineActivity terms() {
        Intent intent = new Intent().putExtra("ExtraGAPN", "greenfield");
        return Robolectric.buildActivity(AcceptDeclineActivity.class, intent).setup().get();
    }

    /** Both links open the help screen on their page; accept opens the main screen; decline closes. */
    @Test
    public void linksAcceptAndDecline() {
        AcceptDeclineActivity activity = terms();
        TextView text = activity.findViewById(R.id.txtTermsOfService);
        Spanned spanned = (Spanned) text.getText();
        // The first two entries are the visible link phrases and the last two are URL endings;
        // entry i is paired with entry i + 2.
        String[] links = {"Terms of Service", "Privacy Policy", "terms-and-conditions-of-use/", "privacy-policy/"};
        for (int i = 0; i < 2; i++) {
            int start = text.getText().toString().indexOf(links[i]);
            // Querying only the phrase's first character finds the span covering it. The end check
            // that follows proves the span covers the whole phrase and no more.
            ClickableSpan[] spans = spanned.getSpans(start, start + 1, ClickableSpan.class);
            assertEquals(1, spans.length);
            assertEquals(start + links[i].length(), spanned.getSpanEnd(spans[0]));
            spans[0].onClick(text);
            Intent help = shadowOf(activity).getNextStartedActivity();
            assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
            assertTrue(help.getStringExtra("ExtraUrl").endsWith(links[i + 2]));
        }
        activity.findViewById(R.id.btnAccept).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A second screen is needed because the first is already finishing. Decline must finish
        // the screen without starting anything.
        AcceptDeclineActivity declined = terms();
        declined.findViewById(R.id.btnDecline).performClick();
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(declined).getNextStartedActivity());
    }
}

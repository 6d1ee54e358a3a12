/*
 * Robolectric test of the help screen. The page opens with the URL and title from intent extras.
 * The web view's client is then called directly with links, to check which ones are sent to other
 * apps and which stay in the web view.
 */
package com.brimero.school;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brimero.school.activities.HelpActivity;
import com.solravex.vtschool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The help page loads the intent's URL and title; mail, phone and WhatsApp links are handed out. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest {

    @Before
    public void setUp() {
        Fixtures.reset();
    }

    /** URL and title from the intent; mailto/tel/whatsapp go out, other links stay, no URL is left alone. */
    @Test
    public void loadsUrlWithTitleAndHandsOutContactLinks() {
        // ExtraUrl and ExtraTitle are the extra keys the activity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)
                .putExtra("ExtraUrl", "https://greenfield.example.com/help").putExtra("ExtraTitle", "Help");
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("Help", activity.getTitle().toString());
        assertEquals("https://greenfield.example.com/help", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        // Handled (true) and turned into a SEND intent whose EXTRA_EMAIL holds one entry, the
        // address after "mailto:".
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:office@greenfield.example.com"));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"office@greenfield.example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The tel and whatsapp links both go out as VIEW intents that carry the whole link as
        // data.
        for (String link : new String[] {"tel:+911234567890", "whatsapp://send?phone=911234567890"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            Intent out = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(Uri.parse(link), out.getData());
        }
        // An ordinary link also returns true but loads in the same web view, so no activity is
        // started.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://greenfield.example.com/fees"));
        assertEquals("https://greenfield.example.com/fees", shadowOf(web).getLastLoadedUrl());
        assertNull(shadow.getNextStartedActivity());
        // A null URL returns false and is left to the web view.
        assertFalse(client.shouldOverrideUrlLoading(web, (String) null));
    }
}

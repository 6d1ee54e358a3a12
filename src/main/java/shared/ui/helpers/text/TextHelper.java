/*
 * Case-insensitive search helpers: both lower the text and the query with Locale.ROOT, so the
 * device language doesn't change which strings match.
 */
package shared.ui.helpers.text;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import java.util.Locale;

/**
 * Search helpers for lists: case-insensitive matching and highlighting of the query.
 */
public final class TextHelper {

    /** True when text contains query, ignoring case. */
    public static boolean matchesQuery(String text, String query) {
        // An empty query always matches, since every string contains "".
        return lower(text).contains(lower(query));
    }

    /** Shows text in the view with every case-insensitive match of query on a yellow background. */
    public static void setHighlightedText(TextView textView, String text, String query) {
        // Needed: with an empty query indexOf would return the same start each time and the loop
        // below would never end.
        if (query.isEmpty()) {
            textView.setText(text);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        String lowerText = lower(text);
        String lowerQuery = lower(query);
        int start = lowerText.indexOf(lowerQuery);
        while (start >= 0) {
            int end = start + lowerQuery.length();
            spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Searching again from end keeps matches apart: "aaaa" with "aa" gives spans 0-2 and
            // 2-4, not also 1-3.
            start = lowerText.indexOf(lowerQuery, end);
        }
        textView.setText(spannable);
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }
}

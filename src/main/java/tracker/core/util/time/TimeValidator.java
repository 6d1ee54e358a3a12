/*
 * Two local-time helpers: format writes a Calendar in its own zone with a pattern, and isValid
 * says whether a timestamp falls on today's date in the default zone.
 */
package tracker.core.util.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Time helpers for the tracker screens.
 */
public final class TimeValidator {

    /** The calendar's time, in its own time zone, written with the SimpleDateFormat pattern. */
    public static String format(Calendar cal, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(cal.getTimeZone());
        return sdf.format(cal.getTime());
    }

    /** True when the timestamp (ms since the epoch) falls within today, local time. */
    public static boolean isValid(long timeMillis) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeMillis);
        // Both the year and the day-of-year must match, since day 45 of last year has the same
        // day-of-year as day 45 of this year.
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }
}

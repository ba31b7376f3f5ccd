/*
 * Static date helpers: one shifts the current time by whole days, the other formats with
 * commons-lang DateFormatUtils.
 */
package app.crawler;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * Date helpers.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Counts from now in the default time zone; a negative value goes back, so -7 gives the same
     * clock time one week ago.
     */
    public static Date addDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static String format(Date date, String pattern, TimeZone timeZone) {
        return DateFormatUtils.format(date, pattern, timeZone);
    }
}

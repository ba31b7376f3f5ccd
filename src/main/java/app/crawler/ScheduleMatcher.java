/*
 * Decides whether to run now from the schedule text, the bean's last run time and the current
 * time. On a yes it sets lastTime to now and nextTime to the next due instant. Interval forms
 * compare whole minutes since the last run; daily and one-off forms fire once the target time has
 * passed and no run happened at or after it.
 */
package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells whether a schedule is due. The forms are "every N minutes", "every N hours", "every Day HH:MM" and the one-off
 * "yyyy-MM-dd HH:mm". A due schedule gets its lastTime and nextTime.
 */
public class ScheduleMatcher {
    private static final long MINUTE = 60000L;
    private static final Pattern EVERY = Pattern.compile("every (\\d+) (minutes|hours)");
    private static final Pattern DAILY = Pattern.compile("every Day (\\d\\d?):(\\d\\d)");

    public boolean matches(ScheduleBean bean, TimeZone timeZone, Date now) {
        String time = bean.getScheduleTime();
        if (time == null) {
            return false;
        }
        Date last = bean.getLastTime();
        Matcher m = EVERY.matcher(time);
        if (m.matches()) {
            long minutes = Long.parseLong(m.group(1));
            if ("hours".equals(m.group(2))) {
                minutes *= 60;
            } else if (bean.getInterval() > 0) {
                minutes = bean.getInterval();
            }
            long period = Math.max(1, minutes) * MINUTE;
            // Both times are cut to whole minutes. With "every 5 minutes" and a last run at
            // 10:00:59, a run at 10:05:00 is allowed.
            long minute = now.getTime() / MINUTE * MINUTE;
            if (last != null && minute - last.getTime() / MINUTE * MINUTE < period) {
                return false;
            }
            bean.setLastTime(now);
            bean.setNextTime(minute + period);
            return true;
        }
        Date at;
        // One-off dates keep MAX_VALUE as nextTime, since they do not repeat.
        long next = Long.MAX_VALUE;
        m = DAILY.matcher(time);
        if (m.matches()) {
            Calendar day = Calendar.getInstance(timeZone);
            day.setTime(now);
            day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(1)));
            day.set(Calendar.MINUTE, Integer.parseInt(m.group(2)));
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            at = day.getTime();
            // nextTime is set to tomorrow at the given hour and minute, even when today's run
            // comes late.
            day.add(Calendar.DAY_OF_MONTH, 1);
            next = day.getTimeInMillis();
        } else {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            fmt.setLenient(false);
            fmt.setTimeZone(timeZone);
            try {
                at = fmt.parse(time);
            } catch (ParseException e) {
                return false;
            }
        }
        // Not due while the target is still ahead, or when the last run is at or after it, so each
        // daily slot or one-off date fires once.
        if (at.after(now) || last != null && !last.before(at)) {
            return false;
        }
        bean.setLastTime(now);
        bean.setNextTime(next);
        return true;
    }
}

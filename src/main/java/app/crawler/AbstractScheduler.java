/*
 * Keeps a name-to-handler map and, on each call to runDueSchedules, runs every due schedule whose
 * task name has a registered handler. Subclasses supply the time zone, site intervals, the
 * schedule-level lock check and the after-run hook. For each schedule the order is: skip if
 * locked, take the site's interval, test the match against one start time fixed for the whole
 * pass, then lock the handler, execute, release and call afterExecute.
 */
package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public abstract class AbstractScheduler implements TaskRegistry {

    /**
     * Shared by every register call; registering a name again replaces the earlier handler.
     */
    protected Map<String, TaskHandler> tasks = new HashMap<String, TaskHandler>();

    @Override
    public void register(Enum<?> name, TaskHandler handler) {
        // Enum constants are stored under name(), so find("X") returns a handler registered with
        // an enum constant X.
        register(name.name(), handler);
    }

    @Override
    public void register(String name, TaskHandler task) {
        tasks.put(name, task);
    }

    @Override
    public TaskHandler find(String name) {
        return tasks.get(name);
    }

    protected abstract void onScheduleStart(AppContext context);

    protected abstract void afterExecute(ScheduleBean schedule);

    protected abstract TimeZone getTimeZone();

    protected abstract int siteIdToInterval(Long siteId);

    protected abstract boolean isLocked(Long scheduleId);

    @Override
    public void runDueSchedules() {
        Calendar timeOfStart = Calendar.getInstance();
        timeOfStart.setTimeZone(getTimeZone());
        // The year-to-second fields as read in getTimeZone() are copied into a calendar in the JVM
        // default zone. The resulting Date holds the target zone's wall-clock reading, and its
        // milliseconds come from this second getInstance call.
        Calendar dateObj = Calendar.getInstance();
        dateObj.set(timeOfStart.get(Calendar.YEAR), timeOfStart.get(Calendar.MONTH),
            timeOfStart.get(Calendar.DAY_OF_MONTH), timeOfStart.get(Calendar.HOUR_OF_DAY),
            timeOfStart.get(Calendar.MINUTE), timeOfStart.get(Calendar.SECOND));
        Date dateOfStart = dateObj.getTime();
        for (ScheduleBean schedule : getScheduleBeans()) {
            if (isLocked(schedule.getId())) {
                AppLog.info("Schedule[" + schedule.getTaskName() + "] locked.");
                continue;
            }
            // Site schedules take their interval from the site.
            Object siteId = schedule.getParameter("siteId");
            // The siteId parameter must be a Long; any other type throws ClassCastException here,
            // outside the per-task catch.
            if (siteId != null) {
                schedule.setInterval(siteIdToInterval((Long) siteId));
            }
            if (new ScheduleMatcher().matches(schedule, getTimeZone(), dateOfStart)) {
                if (schedule.getTaskName() != null && tasks.containsKey(schedule.getTaskName())) {
                    TaskHandler task = tasks.get(schedule.getTaskName());
                    // An exception from execute is logged and swallowed, so afterExecute still
                    // runs and the loop goes on with the next schedule. A failed tryLock skips
                    // afterExecute through the continue.
                    try {
                        if (task.tryLock(schedule)) {
                            task.execute(schedule);
                        } else {
                            AppLog.warn("Lock schedule[" + schedule.getTaskName() + "] failure.");
                            continue;
                        }
                    } catch (Exception ex) {
                        ErrorLog.logError("Schedule[" + schedule.getTaskName() + "] execute excepiton.", ex);
                    } finally {
                        task.release(schedule);
                    }
                    afterExecute(schedule);
                }
            }
        }
    }

}

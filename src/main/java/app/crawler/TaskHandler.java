package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

/**
 * Runs the task of a schedule.
 */
public interface TaskHandler {

    boolean tryLock(ScheduleBean bean);

    void execute(ScheduleBean bean);

    void release(ScheduleBean bean);
}

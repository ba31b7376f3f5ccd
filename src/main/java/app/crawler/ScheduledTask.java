package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

/**
 * A task handler that runs a schedule under the schedule's lock in the crawl cache.
 */
public abstract class ScheduledTask implements TaskHandler {
    private final AppContext lockContext;

    public ScheduledTask(AppContext context) {
        this.lockContext = context;
    }

    @Override
    public boolean tryLock(ScheduleBean bean) {
        return lockContext.getCrawlCache().tryLock(bean.getId());
    }

    @Override
    public void release(ScheduleBean bean) {
        lockContext.getCrawlCache().release(bean.getId());
    }
}

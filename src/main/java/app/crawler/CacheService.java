package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

/**
 * RETRY_DEPOLY task: publishes again the crawled data whose publication failed.
 */
public class CacheService extends ScheduledTask {
    private final AppContext context;

    public CacheService(AppContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public void execute(ScheduleBean bean) {
        context.getCrawlDataSaver().redeploy(null);
    }
}

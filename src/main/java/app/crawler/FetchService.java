package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

/**
 * DEPOLY task: publishes the crawled data of the schedule's site that is not published yet.
 */
public class FetchService extends ScheduledTask {
    private final AppContext context;

    public FetchService(AppContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public void execute(ScheduleBean bean) {
        context.getCrawlDataSaver().redeploy(bean.getSiteId());
    }
}

package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

/**
 * UPDATE_URL task: refreshes the urls of the schedule's site into its crawl queue.
 */
public class ScheduleService extends ScheduledTask {
    private final AppContext context;

    public ScheduleService(AppContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public void execute(ScheduleBean bean) {
        context.getCrawlService().getTaskSubmitter().enqueueRefresh(bean.getSiteId(), null, null);
    }
}

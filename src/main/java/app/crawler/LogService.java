package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

/**
 * PERSISTENT_CACHE task: writes the cached site statistics to the store.
 */
public class LogService extends ScheduledTask {
    private final AppContext context;

    public LogService(AppContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public void execute(ScheduleBean bean) {
        context.getStatistics().getSiteStats().flush(null);
    }
}

package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

/**
 * EVERY_MINS_TASK task: shows the buffered crawl log lines in the service log.
 */
public class DispatchService extends ScheduledTask {
    private final AppContext context;

    public DispatchService(AppContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public void execute(ScheduleBean bean) {
        for (String line : context.getLogWriter().drain()) {
            AppLog.info(line);
        }
    }
}

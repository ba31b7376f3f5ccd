package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

/**
 * SPIDER_RESET task: clears the failures recorded for the spiders.
 */
public class StatService extends ScheduledTask {
    private final AppContext context;

    public StatService(AppContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public void execute(ScheduleBean bean) {
        context.getSpiders().reset();
    }
}

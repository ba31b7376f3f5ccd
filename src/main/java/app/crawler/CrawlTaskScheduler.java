package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.List;
import java.util.TimeZone;

/**
 * <p>
 * 抓取任务定时器
 * </p>
 *
 */
public class CrawlTaskScheduler extends AbstractScheduler {

    private AppContext context;
    private static volatile CrawlTaskScheduler instance;

    private CrawlTaskScheduler(SchedulerContext context) {
        this.context = (AppContext) context;
        onScheduleStart(this.context);
    }

    public static CrawlTaskScheduler getInstance(SchedulerContext context) {
        if (instance == null) {
            synchronized (CrawlTaskScheduler.class) {
                if (instance == null) {
                    instance = new CrawlTaskScheduler(context);
                }
            }
        }
        return instance;
    }

    public void reset() {
        instance = new CrawlTaskScheduler(context);
    }

    @Override
    protected void onScheduleStart(SchedulerContext context) {
        ServiceHolder holder = ((AppContext) context).getServiceHolder();
        // init task
        registerTask(TaskType.CRAWL, holder.getRuleService());
        registerTask(TaskType.DEPOLY, holder.getFetchService());
        registerTask(TaskType.REMOVE_DATA, holder.getTaskService());
        registerTask(TaskType.UPDATE_URL, holder.getScheduleService());
        registerTask(TaskType.PERSISTENT_CACHE, holder.getLogService());
        registerTask(TaskType.RETRY_DEPOLY, holder.getCacheService());
        registerTask(TaskType.STATISTIC_INFO, holder.getSiteService());
        registerTask(TaskType.EVERY_MINS_TASK, holder.getDispatchService());
        registerTask(TaskType.SPIDER_CHECK_FREE, holder.getAlarmService());
        registerTask(TaskType.SPIDER_RESET, holder.getStatService());
        registerTask(TaskType.GAE_CHECK_CRAWLDATALOG, holder.getSessionService());
    }

    @Override
    public List<ScheduleBean> getScheduleBeans() {
        return context.getScheduleService().listDueSchedules(System.currentTimeMillis());
    }

    @Override
    protected TimeZone getTimeZone() {
        return context.getSettings().getTimeZone();
    }

    @Override
    protected void afterExecute(ScheduleBean bean) {
        context.getScheduleService().updateSchedule(bean.getId(), bean.getLastTime(), bean.getNextTime());
    }

    @Override
    protected boolean isLocked(Long siteId) {
        return context.getLockService().getLockDao().isLocked(siteId);
    }

    @Override
    protected int siteIdToInterval(Long siteId) {
        int interval = 0;
        Crawler_SiteTable siteInfo = context.getSiteService().findSite(siteId);
        if (siteInfo != null && siteInfo.getInterval() != null) {
            interval = siteInfo.getInterval();
        }
        return interval;
    }

}

/*
 * Runs the crawler's periodic jobs through one shared scheduler, whose constructor registers a
 * service for each task type. Its overrides give the base scheduler the due schedule beans, a lock
 * check, the time zone, per-site intervals and a callback that stores run times after each
 * execution. All of these read through the AppContext kept at creation.
 */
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
    /**
     * Declared volatile so that the double-checked creation in getInstance hands other threads a
     * fully built instance.
     */
    private static volatile CrawlTaskScheduler instance;

    private CrawlTaskScheduler(AppContext context) {
        this.context = context;
        onScheduleStart(this.context);
    }

    /**
     * Only the first call uses its context argument; later calls return the existing scheduler
     * whatever context they pass.
     */
    public static CrawlTaskScheduler getInstance(AppContext context) {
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
        // Builds a new scheduler from the stored context, which registers the task types again,
        // and makes it the shared instance.
        instance = new CrawlTaskScheduler(context);
    }

    @Override
    protected void onScheduleStart(AppContext context) {
        // Runs from the constructor, so all eleven task types are registered each time a scheduler
        // is built.
        ServiceHolder holder = context.getServiceHolder();
        // init task
        register(TaskType.CRAWL, holder.getRuleService());
        register(TaskType.DEPOLY, holder.getFetchService());
        register(TaskType.REMOVE_DATA, holder.getInvalidDataCleanJob());
        register(TaskType.UPDATE_URL, holder.getScheduleService());
        register(TaskType.PERSISTENT_CACHE, holder.getLogService());
        register(TaskType.RETRY_DEPOLY, holder.getCacheService());
        register(TaskType.STATISTIC_INFO, holder.getSiteService());
        register(TaskType.EVERY_MINS_TASK, holder.getDispatchService());
        register(TaskType.SPIDER_CHECK_FREE, holder.getAlarmService());
        register(TaskType.SPIDER_RESET, holder.getStatService());
        register(TaskType.GAE_CHECK_CRAWLDATALOG, holder.getCrawlDataCleanupJob());
    }

    @Override
    public List<ScheduleBean> getScheduleBeans() {
        // Asks for the beans that are due at the current millisecond time.
        return context.getScheduleService().listDueBeans(System.currentTimeMillis());
    }

    @Override
    protected TimeZone getTimeZone() {
        return context.getConfig().getTimeZone();
    }

    @Override
    protected void afterExecute(ScheduleBean bean) {
        context.getScheduleService().updateRunTimes(bean.getId(), bean.getLastTime(), bean.getNextTime());
    }

    @Override
    protected boolean isLocked(Long scheduleId) {
        // A schedule counts as locked while the crawl cache has it marked.
        return context.getCrawlCache().isMarked(scheduleId);
    }

    @Override
    protected int siteIdToInterval(Long siteId) {
        // A missing site and a null interval both give 0.
        int interval = 0;
        Crawler_SiteTable siteInfo = context.getSiteService().findSite(siteId);
        if (siteInfo != null && siteInfo.getInterval() != null) {
            interval = siteInfo.getInterval();
        }
        return interval;
    }

}

/*
 * Runs a schedule's crawl: loads the site, records a new CRAWL data log for it together with the
 * site's queue name, and starts the fetch with that log's id.
 */
package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;
import com.evsaro.crawler.model.Crawler_SiteTable;

/**
 * CRAWL task: starts the crawl of the schedule's site with a new crawl data log.
 */
public class RuleService extends ScheduledTask {
    private final AppContext context;

    public RuleService(AppContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public void execute(ScheduleBean bean) {
        Crawler_SiteTable site = context.getSiteService().findSite(bean.getSiteId());
        // A missing site ends the run after a warning, before any log is created.
        if (site == null) {
            AppLog.warn(Messages.get("site.not.found.id", bean.getSiteId()));
            return;
        }
        // The log is created first so that startCrawl receives its id.
        Long logId = context.getCrawlDataLogDao().createLog(site.getId(), TaskType.CRAWL.name(), site.getQueueName());
        context.getFetchService().startCrawl(site, logId);
    }
}

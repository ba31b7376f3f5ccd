package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;
import com.evsaro.crawler.model.Crawler_SiteTable;

/**
 * Site lookups; as the STATISTIC_INFO task it writes the day's site statistics.
 */
public class SiteService extends ScheduledTask {
    private final AppContext context;

    public SiteService(AppContext context) {
        super(context);
        this.context = context;
    }

    public Crawler_SiteTable findSite(Long siteId) {
        return context.getPersistence().loadOneOrNull(Crawler_SiteTable.class, siteId);
    }

    /**
     * Counts the runs of a site that brought no news: state 1 adds one, state -1 resets the count.
     *
     * @return the new count
     */
    public Integer adjustCount(Long siteId, int state) {
        Crawler_SiteTable site = findSite(siteId);
        if (site == null) {
            return 0;
        }
        int count = state < 0 || site.getNoNewsCount() == null ? 0 : site.getNoNewsCount();
        site.setNoNewsCount(state > 0 ? count + 1 : count);
        context.getPersistence().mergeObject(site);
        return site.getNoNewsCount();
    }

    public boolean isRulesVersionValid(Long siteId) {
        Crawler_SiteTable site = findSite(siteId);
        return site != null && site.getRulesVerId() != null;
    }

    @Override
    public void execute(ScheduleBean bean) {
        context.getStatistics().getSiteStats().flush(null);
        AppLog.info("Daily site statistics written.");
    }
}

/*
 * Runs as a scheduled task that deletes records whose createDate is at or before the date from
 * DateUtils.addDays(-7): once with the crawl log clean filter, once with the site clean filter,
 * and then it runs the cache set's cleanup.
 */
package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

import java.util.Date;

public final class InvalidDataCleanJob extends ScheduledTask {
    private AppContext context;

    public InvalidDataCleanJob(AppContext context) {
        super(context);
        this.context = context;
    }

    @Override
    public void execute(ScheduleBean arg) {
        AppLog.info("Invalid data remove.");
        removeOldLogs();
        removeOldSites();
        context.getCacheSet().runCleanup();
    }

    /**
     * The cutoff is bound as a declared Date parameter, and the filter limits the records
     * deleteByQuery removes; "<=" also matches records created exactly at the cutoff.
     */
    private void removeOldLogs() {
        Date startTime = DateUtils.addDays(-7);
        Object[] whereParams = new Object[] { startTime };
        QueryBuilder builder = new QueryBuilder();
        builder.put("where", "createDate <= startTimeParam parameters java.util.Date startTimeParam");
        builder.put("whereParams", whereParams);
        builder.setFilter(new CrawlDataLogCleanFilter());
        context.getDatabase().getTableApi().deleteByQuery(builder);
    }

    /**
     * Same cutoff and query as removeOldLogs; only the filter differs.
     */
    private void removeOldSites() {
        Date startTime = DateUtils.addDays(-7);
        Object[] whereParams = new Object[] { startTime };
        QueryBuilder builder = new QueryBuilder();
        builder.put("where", "createDate <= startTimeParam parameters java.util.Date startTimeParam");
        builder.put("whereParams", whereParams);
        builder.setFilter(new SiteCleanFilter());
        context.getDatabase().getTableApi().deleteByQuery(builder);
    }
}

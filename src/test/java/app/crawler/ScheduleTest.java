/*
 * Tests the scheduling path. CrawlTaskScheduler.runDueSchedules starts whatever stored schedules
 * are due and records a crawl log for each crawl. ScheduleMatcher decides whether a ScheduleBean
 * is due at a given instant in a time zone and sets the bean's next time when it is. The matcher
 * cases are built by bean and at, and at parses a UTC clock time on one fixed day, so every case
 * shares the same calendar date. The count of crawl logs per site is the measure of how many
 * crawls a schedule started.
 */
package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;
import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;
import com.evsaro.crawler.model.Crawler_ScheduleTable;
import com.evsaro.crawler.model.Crawler_SiteTable;
import com.evsaro.crawler.test.TestService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ScheduleTest {
    /**
     * The matcher cases read daily and one-off times in this zone, which is eight hours ahead of
     * UTC.
     */
    private static final TimeZone SHANGHAI = TimeZone.getTimeZone("Asia/Shanghai");

    @Test
    public void dueSiteScheduleStartsTheCrawlAndMovesItsTimes() throws Exception {
        final AppContext context = TestServer.context();
        Crawler_SiteTable site = TestServer.site("scheduled", true);
        site.setInterval(60);
        context.getPersistence().mergeObject(site);
        context.getCrawlUrlDao().addUrl(TestServer.target("/scheduled"), site.getId(), null, null, null);
        // A schedule saved with an empty date and the time "00:01" is expected to be due on the
        // first run after it is saved.
        Long cronId = context.getScheduleService().saveCrawlSchedule(site.getId(), null, "", "00:01");
        runDueSchedules();
        // The crawl runs in the background, so the test polls until the server has seen exactly
        // one hit on /scheduled.
        TestServer.await("the scheduled crawl", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestServer.hits("/scheduled") == 1;
            }
        });
        Crawler_ScheduleTable row = context.getPersistence().loadOneOrNull(Crawler_ScheduleTable.class, cronId);
        assertNotNull(row.getLastTime());
        assertTrue(row.getNextTime() > System.currentTimeMillis());
        assertEquals(1, logs(site.getId()));
        // A second run right away must not start another crawl, because the next time has already
        // moved into the future.
        runDueSchedules();
        assertEquals(1, logs(site.getId()));
    }

    @Test
    public void oneOffScheduleRunsOnceAndStoppedScheduleNotAtAll() throws Exception {
        AppContext context = TestServer.context();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        fmt.setTimeZone(context.getConfig().getTimeZone());
        // One minute ago in the configured zone, split into its date and time parts, gives a
        // one-off schedule that is already past due.
        String[] past = fmt.format(new Date(System.currentTimeMillis() - 60000)).split(" ");
        Crawler_SiteTable once = TestServer.site("once", true);
        context.getScheduleService().saveCrawlSchedule(once.getId(), null, past[0], past[1]);
        Crawler_SiteTable stopped = TestServer.site("stopped", true);
        context.getScheduleService().saveCrawlSchedule(stopped.getId(), null, "", "00:01");
        // Stopping the site keeps its schedule from running on both runs. After resume, the next
        // run starts it once.
        context.getScheduleService().stopSiteTasks(stopped.getId());
        runDueSchedules();
        // Two runs still give the one-off schedule a single log.
        runDueSchedules();
        assertEquals(1, logs(once.getId()));
        assertEquals(0, logs(stopped.getId()));
        context.getScheduleService().resumeSiteTasks(stopped.getId());
        runDueSchedules();
        assertEquals(1, logs(stopped.getId()));
    }

    @Test
    public void removeDataDeletesOldFinishedLogsAndUnnamedSites() throws Exception {
        AppContext context = TestServer.context();
        CrawlDataLogDao logs = context.getCrawlDataLogDao();
        Long old = logs.createLog(null, "CRAWL", "DEFAULT", true);
        Long recent = logs.createLog(null, "CRAWL", "DEFAULT", true);
        Crawler_SiteTable unnamed = TestServer.site("", true);
        Crawler_SiteTable named = TestServer.site("named", true);
        // Only the first log and the two sites are backdated eight days. The cleanup must remove
        // the old log and the site with an empty name, and keep the recent log and the named site.
        Date eightDaysAgo = DateUtils.addDays(-8);
        Crawler_CrawlDataLogTable change = new Crawler_CrawlDataLogTable();
        change.setId(old);
        change.setCreateDate(eightDaysAgo);
        logs.saveLog(change);
        unnamed.setCreateDate(eightDaysAgo);
        named.setCreateDate(eightDaysAgo);
        context.getPersistence().mergeObject(unnamed);
        context.getPersistence().mergeObject(named);
        context.getServiceHolder().getInvalidDataCleanJob().execute(null);
        assertNull(logs.getLogById(old));
        assertNotNull(logs.getLogById(recent));
        assertNull(context.getSiteService().findSite(unnamed.getId()));
        assertNotNull(context.getSiteService().findSite(named.getId()));
    }

    @Test
    public void cronParamsGiveBackWhatTheScheduleTook() throws Exception {
        CronScheduleService service = TestServer.context().getScheduleService();
        // Three forms are covered: an empty date, the all-zero date and an explicit date. Each
        // must read back exactly as it was saved, together with its schedule id.
        String[][] forms = { { "", "01:30" }, { "0000-00-00", "08:15" }, { "2030-01-02", "03:04" } };
        for (String[] form : forms) {
            Long siteId = TestServer.site("cron", false).getId();
            Long cronId = service.saveCrawlSchedule(siteId, null, form[0], form[1]);
            Map<String, String> params = service.buildCronParams(siteId);
            assertEquals(form[0], params.get("cronDate"));
            assertEquals(form[1], params.get("cronTime"));
            assertEquals(String.valueOf(cronId), params.get("cronId"));
        }
        Long siteId = TestServer.site("cron", false).getId();
        // A row stored directly with the unparseable time "whenever" reads back with an empty time
        // and no id.
        Crawler_ScheduleTable odd = new Crawler_ScheduleTable();
        odd.setSiteId(siteId);
        odd.setTaskName(TaskType.CRAWL.name());
        odd.setStatus("run");
        odd.setScheduleTime("whenever");
        TestServer.context().getPersistence().save(odd);
        assertEquals("", service.buildCronParams(siteId).get("cronTime"));
        assertNull(service.buildCronParams(siteId).get("cronId"));
    }

    @Test
    public void everyTaskTypeHasAHandlerAndTheTestHookRunsTheLogCheck() throws Exception {
        AppContext context = TestServer.context();
        for (TaskType type : TaskType.values()) {
            assertNotNull(type.name(), CrawlTaskScheduler.getInstance(context).find(type.name()));
        }
        // The log is created with the three-argument call. The test expects TestService.test() to
        // have marked it finished afterwards.
        Long logId = context.getCrawlDataLogDao().createLog(TestServer.site("hook", true).getId(), "CRAWL", "DEFAULT");
        new TestService().test();
        assertTrue(context.getCrawlDataLogDao().getLogById(logId).getIsFinished());
    }

    @Test
    public void matcherRules() throws Exception {
        ScheduleMatcher matcher = new ScheduleMatcher();
        // A one-minute schedule with no last time is due at once.
        assertTrue(matcher.matches(bean("every 1 minutes", null, 0), SHANGHAI, at("12:01:30")));
        // The last run was only one second earlier, at 12:00:59, yet the schedule is due at
        // 12:01:00.
        assertTrue(matcher.matches(bean("every 1 minutes", at("12:00:59"), 0), SHANGHAI, at("12:01:00")));
        assertFalse(matcher.matches(bean("every 2 minutes", at("12:00:00"), 0), SHANGHAI, at("12:01:30")));
        // Four and a half minutes after the last run, a bean with interval 5 is held back even
        // though one minute has passed.
        assertFalse(matcher.matches(bean("every 1 minutes", at("12:00:00"), 5), SHANGHAI, at("12:04:30")));
        assertFalse(matcher.matches(bean("every 12 hours", at("00:00:00"), 0), SHANGHAI, at("11:59:00")));
        ScheduleBean hours = bean("every 12 hours", at("00:00:00"), 5);
        // Once the bean's interval is set, the next time becomes the last time plus 86400000 ms
        // (one day), not the current time plus twelve hours.
        assertTrue(matcher.matches(hours, SHANGHAI, at("12:00:10")));
        assertEquals(at("00:00:00").getTime() + 86400000L, hours.getNextTime().longValue());
        // 01:00 UTC is 09:00 in Shanghai
        ScheduleBean daily = bean("every Day 09:00", null, 0);
        assertTrue(matcher.matches(daily, SHANGHAI, at("01:00:00")));
        // The next daily run is exactly one day after the match.
        assertEquals(at("01:00:00").getTime() + 86400000L, daily.getNextTime().longValue());
        // The schedule already ran at 09:00 local, so it is not due again at 13:00 local on the
        // same day.
        assertFalse(matcher.matches(bean("every Day 09:00", at("01:00:00"), 0), SHANGHAI, at("05:00:00")));
        assertFalse(matcher.matches(bean("every Day 10:00", null, 0), SHANGHAI, at("01:00:00")));
        // In UTC, 01:00 is not 09:00, so the same schedule does not match.
        assertFalse(matcher.matches(bean("every Day 09:00", null, 0), TimeZone.getTimeZone("UTC"), at("01:00:00")));
        // The one-off time is read in the given zone, so it falls due at 01:00 UTC. A match sets
        // its next time to Long.MAX_VALUE, so the same bean never matches again.
        ScheduleBean once = bean("2030-01-01 09:00", null, 0);
        assertFalse(matcher.matches(once, SHANGHAI, at("00:59:00")));
        assertTrue(matcher.matches(once, SHANGHAI, at("01:00:00")));
        assertEquals(Long.MAX_VALUE, once.getNextTime().longValue());
        assertFalse(matcher.matches(once, SHANGHAI, at("02:00:00")));
        assertFalse(matcher.matches(bean("whenever", null, 0), SHANGHAI, at("01:00:00")));
    }

    /**
     * Runs one pass over the stored schedules in the shared context.
     */
    private static void runDueSchedules() throws Exception {
        CrawlTaskScheduler.getInstance(TestServer.context()).runDueSchedules();
    }

    /**
     * Counts up to the first 100 crawl logs of a site. A null page counts as zero.
     */
    private static int logs(Long siteId) throws Exception {
        List<Crawler_CrawlDataLogTable> logs = TestServer.context().getCrawlDataLogDao().listLogsPage(siteId, 0, 100);
        return logs == null ? 0 : logs.size();
    }

    private static ScheduleBean bean(String time, Date last, int interval) {
        ScheduleBean bean = new ScheduleBean();
        bean.setScheduleTime(time);
        bean.setLastTime(last);
        bean.setInterval(interval);
        return bean;
    }

    private static Date at(String utcTime) throws Exception {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.parse("2030-01-01 " + utcTime);
    }
}

/*
 * JUnit tests that drive the crawl-data callback path against the shared test server and context.
 * They cover the counters of a full crawl's log, next-page, stop and error callbacks, a callback
 * for an unknown site, the in/out rule that finishes logs and their children, error-threshold
 * alerts, and concurrent counting. Tests that wait on background queue work poll with
 * TestServer.await instead of sleeping. The helper info builds the string map that a callback
 * carries.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;
import com.evsaro.crawler.model.Crawler_SiteTable;
import com.evsaro.crawler.test.TestService;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

import static app.crawler.CrawlRunTest.awaitHits;
import static app.crawler.CrawlRunTest.siteWithUrls;
import static app.crawler.TestServer.hits;
import static app.crawler.TestServer.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CallbackTest {

    /**
     * Two urls crawled through startCrawl should leave the finished log with 2 in, 2 out, 2 data
     * and 0 exceptions.
     */
    @Test
    public void finishedCrawlLogHoldsTheCountersOfTheFetchedPages() throws Exception {
        final AppContext context = TestServer.context();
        Crawler_SiteTable site = siteWithUrls("logged", true, "/log1", "/log2");
        final Long logId = context.getCrawlDataLogDao().createLog(site.getId(), "CRAWL", "DEFAULT");
        context.getFetchService().startCrawl(site, logId);
        TestServer.await("the finished log", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getCrawlDataLogDao().checkFinished(logId);
            }
        });
        Crawler_CrawlDataLogTable log = context.getCrawlDataLogDao().getLogById(logId);
        assertTrue(log.getIsFinished());
        assertEquals(2, log.getUrlQueueIn().intValue());
        assertEquals(2, log.getUrlQueueOut().intValue());
        assertEquals(2, log.getDataCount().intValue());
        assertEquals(0, log.getUrlException().intValue());
        // The site stats are flushed for this site before it is read back, so the crawl count of 2
        // can be seen on the site record.
        context.getStatistics().getSiteStats().flush(site.getId());
        assertEquals(2, context.getSiteService().findSite(site.getId()).getCrawlCount().intValue());
    }

    /**
     * A NEXT_PAGE callback with a nextLink should lead to a fetch of page2. A STOP callback with a
     * log id should add 1 to that log's ERRS counter and set the url status to STOP. An ERROR
     * callback should lead to a fetch of the url it carries.
     */
    @Test
    public void nextLinkIsFetchedStopMarksTheUrlAndErrorIsFetchedAgain() throws Exception {
        final AppContext context = TestServer.context();
        Crawler_SiteTable site = siteWithUrls("paged", true, "/page1");
        final Long urlId = context.getCrawlUrlDao().findCrawlUrl(site.getId(), target("/page1")).getId();
        Map<String, String> info = info(site.getId(), urlId, target("/page1"), CrawlStatus.NEXT_PAGE);
        info.put("nextLink", target("/page2"));
        assertEquals("success", new CrawlDataHandler(context).handleCrawlData(info, null, false));
        // The digest is taken right after the first callback, so any later change means the next
        // page's data was stored on the same url.
        final String firstDigest = context.getCrawlUrlDao().getCrawlUrlById(urlId).getNewMd5Digest();
        TestServer.await("the data of the next page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !firstDigest.equals(context.getCrawlUrlDao().getCrawlUrlById(urlId).getNewMd5Digest());
            }
        });
        Long logId = context.getCrawlDataLogDao().createLog(site.getId(), "CRAWL", "DEFAULT");
        info = info(site.getId(), urlId, target("/page1"), CrawlStatus.STOP);
        info.put("crawlDataLogId", logId.toString());
        new CrawlDataHandler(context).handleCrawlData(info, null, false);
        assertEquals(1, context.getCounterCache().getCount(CrawlFlag.ERRS.name(), logId.toString()).intValue());
        assertEquals(CrawlStatus.STOP, context.getCrawlUrlDao().getCrawlUrlById(urlId).getStatus().intValue());
        // The ERROR callback carries /again as its url, and the hit on /again shows that the url
        // was queued for fetching.
        new CrawlDataHandler(context).handleCrawlData(info(site.getId(), urlId, target("/again"), CrawlStatus.ERROR), null, false);
        awaitHits("/again", 1);
    }

    /**
     * Site id 987654 is assumed to be absent. The callback still answers success, posts the
     * url-encoded not-found message to the callback url, and lowers the log's in-flight count by
     * one. A null info map should throw ObjectNotFoundException with the crawl-data-not-found
     * message.
     */
    @Test
    public void callbackOfAnUnknownSiteAnswersNotFoundAndMarksTheLogDone() throws Exception {
        AppContext context = TestServer.context();
        Long logId = context.getCrawlDataLogDao().createLog(TestServer.site("unknown", true).getId(), "CRAWL", "DEFAULT");
        // Read before the callback so the expected value is exactly one less than this.
        long inFlight = context.getCounterCache().getCount(logId);
        Map<String, String> info = info(987654L, 1L, "http://x.test/", CrawlStatus.NEXT_PAGE);
        info.put("crawlDataLogId", logId.toString());
        assertEquals("success", new CrawlDataHandler(context).handleCrawlData(info, target("/callback"), false));
        assertTrue(TestServer.posted.get("/callback").contains(URLEncoder.encode(Messages.get("site.not.found"), "UTF-8")));
        assertEquals(inFlight - 1, context.getCounterCache().getCount(logId).longValue());
        try {
            new CrawlDataHandler(context).handleCrawlData(null, null, false);
            fail("no crawl data");
        } catch (ObjectNotFoundException e) {
            assertEquals(Messages.get("site.crawl.data.notfound"), e.getMessage());
        }
    }

    /**
     * With IN 2 and OUT 1 the log stays open. A second OUT makes 2 equal 2, so checkFinished
     * returns true and stores the finished flag. A parent with an open child stays unfinished. The
     * child has no counts, so 0 in equals 0 out and it finishes when checked, and the next check
     * finishes the parent.
     */
    @Test
    public void logFinishesOnlyWhenInEqualsOutAndNoChildIsActive() throws Exception {
        AppContext context = TestServer.context();
        CrawlDataLogDao logs = context.getCrawlDataLogDao();
        Long siteId = TestServer.site("finish", true).getId();
        Long logId = logs.createLog(siteId, "UPDATE", "DEFAULT");
        context.getCounterCache().addCount(2, CrawlFlag.IN.name(), logId.toString());
        context.getCounterCache().addCount(1, CrawlFlag.OUT.name(), logId.toString());
        assertFalse(logs.checkFinished(logId));
        assertFalse(logs.getLogById(logId).getIsFinished());
        context.getCounterCache().addCount(1, CrawlFlag.OUT.name(), logId.toString());
        assertTrue(logs.checkFinished(logId));
        assertTrue(logs.getLogById(logId).getIsFinished());

        CrawlDataLogService service = new CrawlDataLogService(context);
        Long parent = logs.createLog(siteId, "UPDATE", "DEFAULT");
        Long child = logs.findOrCreateChildLog(parent, siteId, "UPDATE", "DEFAULT");
        service.checkFinished(parent);
        assertFalse(logs.getLogById(parent).getIsFinished());
        assertTrue(service.checkFinished(child));
        service.checkFinished(parent);
        assertTrue(logs.getLogById(parent).getIsFinished());
    }

    /**
     * With a threshold of 1 and checking on, three ERROR callbacks flagged isError should give
     * alert hits of 0, 1 and 1. The first error does not pass the threshold, the second sends one
     * alert, and the third, with the same error text, adds none. The url's error count still
     * reaches 3.
     */
    @Test
    public void errorCheckAlertsOnceAboveTheThresholdPerNewError() throws Exception {
        AppContext context = TestServer.context();
        DbSettings alert = new DbSettings();
        alert.setSiteId(TestServer.site("alerts", true).getId());
        alert.setSourceType("alert");
        alert.setDeployUrl(target("/alert"));
        alert.setDeployParams("report=${ERROR_REPORT}");
        CrawlOutcome check = new CrawlOutcome();
        check.setErrorThreshold(1);
        check.setNeedsCheck(true);
        check.setDeployId(context.getDeployService().saveDeploy(alert));
        check.setSave(true);
        context.getPersistence().save(check);
        Crawler_SiteTable site = siteWithUrls("checked", true, "/checked");
        site.setUrlCheckId(check.getId());
        context.getPersistence().mergeObject(site);
        Long urlId = context.getCrawlUrlDao().findCrawlUrl(site.getId(), target("/checked")).getId();
        // Records the alert hit count after each round, so the assert compares the hits one by
        // one.
        int[] alerts = new int[3];
        for (int i = 0; i < 3; i++) {
            Map<String, String> info = info(site.getId(), urlId, target("/checked"), CrawlStatus.ERROR);
            info.put("isError", "true");
            info.put("errorLog", "broken rule");
            new CrawlDataHandler(context).handleCrawlData(info, null, false);
            alerts[i] = hits("/alert");
        }
        assertEquals("0 1 1", alerts[0] + " " + alerts[1] + " " + alerts[2]);
        // The alert body is form-encoded, so the space in the error text arrives as a plus sign.
        assertTrue(TestServer.posted.get("/alert").contains("broken+rule"));
        assertEquals(3, context.getCrawlUrlDao().getCrawlUrlById(urlId).getErrorTimes().intValue());
    }

    /**
     * statistic() should lead to ten increments of the CD counter under key "1". The wait succeeds
     * only if no increment is lost between threads.
     */
    @Test
    public void tenThreadsCountingOneEachCountTen() throws Exception {
        final AppContext context = TestServer.context();
        new TestService().statistic();
        TestServer.await("ten counts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getCounterCache().getCount(CrawlFlag.CD.name(), "1") == 10;
            }
        });
    }

    /**
     * Builds the string fields of one callback. status holds the CrawlStatus number as text, and
     * crawlData is a JSON array with one row whose title field holds the url, so each callback
     * carries one data row.
     */
    private static Map<String, String> info(Long siteId, Long urlId, String url, int status) {
        Map<String, String> info = new HashMap<String, String>();
        info.put("siteId", siteId.toString());
        info.put("rulesVerId", "1");
        info.put("originalUrlId", urlId.toString());
        info.put("originalUrl", url);
        info.put("crawlUrl", url);
        info.put("countRows", "0");
        info.put("fetchTimes", "1");
        info.put("exceptionTimes", "0");
        info.put("status", String.valueOf(status));
        info.put("crawlData", "[[{\"name\":\"title\",\"value\":\"" + url + "\"}]]");
        return info;
    }
}

/*
 * JUnit tests for the crawl path from queuing to fetching against the shared test server. They
 * cover auto and non-auto sites, refresh limits, retries, the queue listing, the in-memory cap
 * with its spill to the store and restore after a restart, and regex extraction. Progress is
 * checked by counting hits on the test server's pages, and awaitHits waits for work done on queue
 * threads. CallbackTest reuses siteWithUrls and awaitHits.
 */
package app.crawler;

import com.evsaro.crawler.bean.CrawlItem;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

import static app.crawler.TestServer.hits;
import static app.crawler.TestServer.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CrawlRunTest {

    /**
     * The three urls of an auto site should each be fetched once. startCrawl on the site created
     * with auto false should fetch nothing.
     */
    @Test
    public void crawlOfAnAutoSiteFetchesEachUrlThroughTheQueue() throws Exception {
        AppContext context = TestServer.context();
        Crawler_SiteTable site = siteWithUrls("run", true, "/run1", "/run2", "/run3");
        Crawler_SiteTable off = siteWithUrls("off", false, "/off1");
        context.getFetchService().startCrawl(off, null);
        context.getFetchService().startCrawl(site, context.getCrawlDataLogDao().createLog(site.getId(), "CRAWL", "DEFAULT"));
        awaitHits("/run1", 1);
        awaitHits("/run2", 1);
        awaitHits("/run3", 1);
        assertEquals(0, hits("/off1"));
    }

    /**
     * The repeat site has limit 5 for its 3 urls and is refreshed twice, so each url is fetched
     * twice, 6 hits in all. The limited site has limit 2 for 3 urls, so 2 hits. On the pending
     * site the url set to NEXT_PAGE gets 0 hits, and the other url is fetched once, so its
     * fetchTimes is 1.
     */
    @Test
    public void refreshTakesPendingUrlsUpToTheCrawlLimitEveryRun() throws Exception {
        AppContext context = TestServer.context();
        Crawler_SiteTable repeat = siteWithUrls("repeat", true, "/lim1", "/lim2", "/lim3");
        repeat.setRepeat(true);
        repeat.setCrawlNumLimit(5);
        context.getPersistence().mergeObject(repeat);
        Crawler_SiteTable limited = siteWithUrls("limited", true, "/cap1", "/cap2", "/cap3");
        limited.setCrawlNumLimit(2);
        context.getPersistence().mergeObject(limited);
        Crawler_SiteTable pending = siteWithUrls("pending", true, "/pend1", "/done1");
        Long doneId = context.getCrawlUrlDao().findCrawlUrl(pending.getId(), target("/done1")).getId();
        context.getCrawlUrlDao().setUrlStatus(doneId, CrawlStatus.NEXT_PAGE);
        UrlRefreshTask refresh = context.getCrawlService().getTaskSubmitter();
        refresh.enqueueRefresh(repeat.getId(), null, null);
        refresh.enqueueRefresh(limited.getId(), null, null);
        refresh.enqueueRefresh(pending.getId(), null, null);
        // Waits for the first round to reach /lim3 before refreshing the repeat site again, so the
        // counts of 2 come from two separate rounds.
        awaitHits("/lim3", 1);
        refresh.enqueueRefresh(repeat.getId(), null, null);
        awaitHits("/lim1", 2);
        awaitHits("/lim2", 2);
        awaitHits("/lim3", 2);
        awaitHits("/pend1", 1);
        assertEquals(6, hits("/lim1") + hits("/lim2") + hits("/lim3"));
        assertEquals(2, hits("/cap1") + hits("/cap2") + hits("/cap3"));
        assertEquals(0, hits("/done1"));
        assertEquals(1, context.getCrawlUrlDao().findCrawlUrl(pending.getId(), target("/pend1")).getFetchTimes().intValue());
    }

    /**
     * The url is fetched retryLimit + 1 times, the first try plus each retry. It is then marked
     * ERROR with no tasks left for its log, and the log gets one FE count.
     */
    @Test
    public void failingUrlIsRetriedUpToTheRetryLimitThenMarkedFailed() throws Exception {
        final AppContext context = TestServer.context();
        Crawler_SiteTable site = siteWithUrls("failing", true, "/fail1");
        final Long logId = context.getCrawlDataLogDao().createLog(site.getId(), "CRAWL", "DEFAULT");
        context.getFetchService().startCrawl(site, logId);
        awaitHits("/fail1", context.getRetryLimit() + 1);
        final Long urlId = context.getCrawlUrlDao().findCrawlUrl(site.getId(), target("/fail1")).getId();
        TestServer.await("the failed url", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getCrawlUrlDao().getCrawlUrlById(urlId).getStatus() == CrawlStatus.ERROR
                    && context.getRemoteAuthClient().countFor(null, logId) == 0;
            }
        });
        assertEquals(1, context.getCounterCache().getCount(CrawlFlag.FE.name(), logId.toString()).intValue());
        // The pause gives any late retry time to arrive, so the exact hit count shows that retries
        // stopped at the limit.
        Thread.sleep(1500);
        assertEquals(context.getRetryLimit() + 1, hits("/fail1"));
    }

    /**
     * After the update, slowQueue runs at 3 per minute and sorts before backup at 1 per second.
     * backup shows its full settings, and DEFAULT is not listed.
     */
    @Test
    public void queueListShowsTheConfiguredAndStoredQueuesSlowestFirst() throws Exception {
        QueueService service = TestServer.context().getQueueService();
        Long id = service.addQueue(new QueueParams(null, "slowQueue", 2, "m", 1, 2));
        assertTrue(service.updateQueue(new QueueParams(id, "slowQueue", 3, "m", 1, 3)));
        assertTrue(service.isQueueNameEnabled("slowQueue"));
        String list = service.buildQueueList();
        assertTrue(list, list.indexOf("\"name\":\"slowQueue\",\"rate\":3,\"rateUnit\":\"m\"") < list.indexOf("\"name\":\"backup\""));
        assertTrue(list, list.contains("\"name\":\"backup\",\"rate\":1,\"rateUnit\":\"s\",\"maxConcurrent\":1,\"num\":1,\"sec\":1,\"size\":0"));
        assertFalse(list, list.contains("\"DEFAULT\""));
    }

    /**
     * With queue.max.size 1, three tasks are added. Tasks 0 and 1 are handed out from memory, and
     * task 2 only after fetchPending pulls it from the store. Task 3 is added before shutdown, and
     * a fresh QueueConfig finds it pending and restores it.
     */
    @Test
    public void queueHoldsTasksUpToItsCapStoresTheRestAndResumesThem() throws Exception {
        AppContext context = TestServer.context();
        context.getConfig().setProperty("queue.max.size", "1");
        try {
            QueueInfo info = new QueueInfo();
            info.setName("hold");
            QueueConfig config = new QueueConfig(context);
            config.addQueue(info);
            TaskQueueManager manager = config.getQueueManager("hold");
            for (int i = 0; i < 3; i++) {
                manager.addTask(info, task(i));
            }
            assertEquals(2, manager.getPendingCount(info));
            assertTrue(manager.getQueueStore().hasPersistedTasks("hold"));
            assertEquals("0", param(manager.nextTask(info)));
            assertEquals("1", param(manager.nextTask(info)));
            assertNull(manager.nextTask(info));
            manager.fetchPending(info, 0);
            assertEquals("2", param(manager.nextTask(info)));
            manager.addTask(info, task(3));
            manager.shutdown();
            config = new QueueConfig(context);
            config.addQueue(info);
            TaskQueueManager restarted = config.getQueueManager("hold");
            assertTrue(restarted.hasPending(info));
            restarted.fetchPending(info, 0);
            assertEquals("3", param(restarted.nextTask(info)));
        } finally {
            // Resets the property in finally, so later tests keep the default cap even when an
            // assert fails.
            context.getConfig().setProperty("queue.max.size", null);
        }
    }

    /**
     * Two matches of the group are joined by CRLF when firstOnly is false, and only the first is
     * kept when it is true. A pattern without a group yields the whole match. A pattern that
     * doesn't match, or empty content, yields null.
     */
    @Test
    public void regexExtractionTakesTheFirstGroupOfEachMatch() {
        assertEquals("a\r\nb", extract("<i>a</i><i>b</i>", "<i>(.*?)</i>", false));
        assertEquals("a", extract("<i>a</i><i>b</i>", "<i>(.*?)</i>", true));
        assertEquals("<i>a</i>", extract("<i>a</i>", "<i>.</i>", false));
        assertNull(extract("<i>a</i>", " ", false));
        assertNull(extract("", "<i>(.*?)</i>", false));
    }

    /**
     * Runs the processor with a chain handler that records whether the same item was passed on,
     * and asserts that the chain continued before it returns the result.
     */
    private static String extract(String content, String regex, boolean firstOnly) {
        final CrawlItem item = new CrawlItem();
        item.setContent(content);
        item.setRegex(regex);
        item.setFirstOnly(firstOnly);
        final boolean[] proceeded = new boolean[1];
        new RegexExtractProcessor().process(item, null, null, null, new ChainHandler<CrawlItem>() {
            @Override
            public void proceed(CrawlItem next, List<CrawlItem> items, List<List<CrawlItem>> allItems, Map<String, String> extras) {
                proceeded[0] = next == item;
            }
        });
        assertTrue(proceeded[0]);
        return item.getResult();
    }

    /**
     * Builds a CRAWL_URL message for queue "hold" with parameter n, so each task's position can be
     * read back.
     */
    private static TaskItem task(int n) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("n", String.valueOf(n));
        return new TaskItem("hold", null, Message.builder().type(MessageType.CRAWL_URL).params(params).build());
    }

    /**
     * Reads the private payload field by reflection and returns parameter n of its message.
     */
    private static String param(TaskItem item) throws Exception {
        java.lang.reflect.Field payload = TaskItem.class.getDeclaredField("payload");
        payload.setAccessible(true);
        return ((Message) payload.get(item)).getParams().get("n");
    }

    /**
     * Creates the site through TestServer and adds a crawl url for the target address of each
     * page.
     */
    static Crawler_SiteTable siteWithUrls(String name, boolean auto, String... pages) throws Exception {
        Crawler_SiteTable site = TestServer.site(name, auto);
        for (String page : pages) {
            TestServer.context().getCrawlUrlDao().addUrl(target(page), site.getId(), null, null, null);
        }
        return site;
    }

    /**
     * Waits for at least count hits. Extra hits don't fail the wait, so exact counts are asserted
     * on their own.
     */
    static void awaitHits(final String page, final int count) throws Exception {
        TestServer.await(page, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hits(page) >= count;
            }
        });
    }
}

/*
 * Tests the storage side: importing crawl URLs, removing duplicates, counting and changing their
 * status; status reads racing a write; HTTP interface definitions resolved through a cache;
 * per-site webhooks; backup and restore; and the in-memory caches for locks, settings and
 * LocalCache. Counters and cached entries are checked next to the stored rows to show that both
 * are updated together.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_BackupTable;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_HttpInterTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import static app.crawler.TestServer.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StoreTest {

    @Test
    public void crawlUrlsAreImportedDeduplicatedListedAndRemoved() throws Exception {
        AppContext context = TestServer.context();
        CrawlUrlDao urls = context.getCrawlUrlDao();
        Long siteId = TestServer.site("urls", true).getId();
        String key = siteId.toString();
        urls.importSiteUrls(null, siteId, "{\"http://a.test/dir/\": [\"x\", \"y\", \"x\", \"/z\"]}");
        // Adding an http URL that is already stored still returns true, and the count stays at 3.
        // An ftp URL is refused.
        assertTrue(urls.addUrl("http://a.test/dir/x", siteId, null, null, null));
        assertFalse(urls.addUrl("ftp://a.test/", siteId, null, null, null));
        assertEquals(3, urls.countUrls(siteId, "", null));
        // Both site counters, keyed by the site id as a string, follow the stored URLs.
        assertEquals(3, context.getCounterCache().getCount(CrawlFlag.CU.name(), key).intValue());
        assertEquals(3, context.getCounterCache().getCount(CrawlFlag.DAU.name(), key).intValue());
        Crawler_CrawlUrlTable z = urls.findCrawlUrl(siteId, "http://a.test/z");
        // Status -44 marks the URL invalid. It is then counted under the "-44" status filter and
        // left out of listValidUrls.
        urls.setUrlStatus(z.getId(), -44);
        assertTrue(urls.getCrawlUrlById(z.getId()).getIsInvalid());
        assertEquals(1, urls.countUrls(siteId, "", "-44"));
        assertEquals(2, urls.listValidUrls(siteId, 0, 5).size());
        // Offset 1 with limit 1 returns dir/y, so the valid list puts dir/x first.
        assertEquals("http://a.test/dir/y", urls.listValidUrls(siteId, 1, 1).get(0).getUrl());
        assertEquals("http://a.test/dir/x", urls.listUrls(siteId, "http://a.test/dir/x", "0", 0, 5).get(0).getUrl());
        // Adding an invalid URL again resets its status to 0 and makes it valid.
        urls.addUrl("http://a.test/z", siteId, null, null, null);
        assertEquals(0, urls.getCrawlUrlById(z.getId()).getStatus().intValue());
        assertFalse(urls.getCrawlUrlById(z.getId()).getIsInvalid());
        // The return value counts only the URLs actually removed, so the unknown URL adds nothing.
        // The CU counter drops with it.
        assertEquals(1, urls.removeUrls(siteId, new String[] { "http://a.test/z", "http://a.test/none" }));
        assertEquals(2, urls.countUrls(siteId, "", null));
        assertEquals(2, context.getCounterCache().getCount(CrawlFlag.CU.name(), key).intValue());
    }

    /**
     * For 100 rounds the status alternates between ERROR and 0 while a second thread reads the
     * same URL without pause. The sleeps let reads run both before and after the write. The final
     * read must return the written value, not one taken by a read that overlapped the write.
     */
    @Test
    public void urlStatusWrittenWhileAnotherThreadReadsIsReadBackAsWritten() throws Exception {
        final CrawlUrlDao urls = TestServer.context().getCrawlUrlDao();
        Long siteId = TestServer.site("status", true).getId();
        urls.addUrl("http://s.test/", siteId, null, null, null);
        final Long id = urls.findCrawlUrl(siteId, "http://s.test/").getId();
        for (int round = 0; round < 100; round++) {
            int status = round % 2 == 0 ? CrawlStatus.ERROR : 0;
            final AtomicBoolean written = new AtomicBoolean();
            Thread reader = new Thread() {
                @Override
                public void run() {
                    while (!written.get()) {
                        urls.getCrawlUrlById(id);
                    }
                }
            };
            reader.start();
            Thread.sleep(2);
            urls.setUrlStatus(id, status);
            Thread.sleep(2);
            written.set(true);
            reader.join();
            assertEquals(status, urls.getCrawlUrlById(id).getStatus().intValue());
        }
    }

    @Test
    public void httpInterfacesKeepUniqueNamesAndResolveThroughTheCache() throws Exception {
        HttpInterApi api = TestServer.context().getHttpRequestService();
        Crawler_HttpInterTable model = new Crawler_HttpInterTable();
        model.setName("feed");
        model.setUrl("http://feed.test/1");
        Long id = api.save(model);
        // The name check ignores the row whose id is passed, so an edit can keep its own name.
        assertTrue(api.isNameTaken(null, "feed"));
        assertFalse(api.isNameTaken(id, "feed"));
        assertEquals("http://feed.test/1", api.resolveUrl(id));
        model.setUrl("http://feed.test/2");
        api.save(model);
        // The cached URL follows the second save, and after delete the id resolves to null and the
        // name is free.
        assertEquals("http://feed.test/2", api.resolveUrl(id));
        boolean listed = false;
        for (Crawler_HttpInterTable row : api.findAll()) {
            listed |= id.equals(row.getId());
        }
        assertTrue(listed);
        api.delete(id);
        assertNull(api.resolveUrl(id));
        assertFalse(api.isNameTaken(null, "feed"));
    }

    @Test
    public void webhookIsSavedPerSiteAndGetsTheStatsOfARun() throws Exception {
        AppContext context = TestServer.context();
        WebhookApi webhooks = context.getWebhookHandler();
        Long siteId = TestServer.site("hooked", true).getId();
        webhooks.recordStats(siteId, new Date(), 1, 0, 0, 0, 0);
        // Before any webhook is saved, recording stats leaves noNewsCount null.
        assertNull(context.getSiteService().findSite(siteId).getNoNewsCount());
        webhooks.saveWebhook(siteId, target("/webhook"));
        assertEquals(target("/webhook"), webhooks.loadCached(siteId).getUrl());
        // With a webhook saved, the same call sets noNewsCount to 1 and posts a body containing
        // scanned=4 to the hook URL.
        webhooks.recordStats(siteId, new Date(), 4, 1, 0, 0, 0);
        assertEquals(1, context.getSiteService().findSite(siteId).getNoNewsCount().intValue());
        assertTrue(TestServer.posted.get("/webhook"), TestServer.posted.get("/webhook").contains("scanned=4"));
        // Saving again for the same site replaces the cached URL.
        webhooks.saveWebhook(siteId, target("/webhook2"));
        assertEquals(target("/webhook2"), webhooks.loadCached(siteId).getUrl());
    }

    @Test
    public void backupIsRefusedWhilePendingAndRestoresDeletedSites() throws Exception {
        final AppContext context = TestServer.context();
        BackupService backups = new BackupService(context);
        Crawler_SiteTable kept = TestServer.site("backed up 1", true);
        Crawler_SiteTable lost = TestServer.site("backed up 2", true);
        Crawler_BackupTable pending = new Crawler_BackupTable();
        pending.setStatus("0");
        context.getPersistence().save(pending);
        // A backup row with status "0" makes createBackup answer "0". Once that row is deleted,
        // the request succeeds.
        assertEquals("0", backups.createBackup(new BackupRequest(new Long[] { kept.getId(), lost.getId() }, null, "me", "r")));
        backups.deleteBackup(pending.getId());
        assertEquals("success", backups.createBackup(new BackupRequest(new Long[] { kept.getId(), lost.getId() }, null, "me", "r")));
        final Crawler_BackupTable backup = context.getBackupApi().listBackups(null).get(0);
        // The file is written in the background, and status "1" marks it done.
        TestServer.await("the backup file", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(context.getBackupApi().listBackupsByIds(Collections.singletonList(backup.getId())).get(0).getStatus());
            }
        });
        String file = context.getBackupApi().listBackupsByIds(Collections.singletonList(backup.getId())).get(0).getFilename();
        assertNotNull(context.getStorage().getFile(file));
        assertTrue(backups.listBackups(backup.getId()).contains("\"remark\":\"r\""));
        // A file name that is not the backup's own file makes the restore fail.
        assertFalse(backups.restoreBackup(backup.getId(), "backup.txt"));

        context.getPersistence().delete(lost);
        assertTrue(backups.restoreBackup(backup.getId(), file));
        // The restore runs in the background, so the test polls until exactly one site with the
        // deleted site's name exists again.
        TestServer.await("the restored site", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<?> sites = context.getPersistence().listQueryArgs("select from " + Crawler_SiteTable.class.getName()
                    + " where name==n parameters String n", "backed up 2");
                return sites.size() == 1;
            }
        });
        backups.deleteBackup(backup.getId());
        assertNull(context.getStorage().getFile(file));
        // Fills the store up to ten backup rows. With that many stored, createBackup answers "1".
        for (int i = context.getBackupApi().listBackups(null).size(); i < 10; i++) {
            context.getBackupApi().saveBackup(null, null, "old.zip", "1", "old");
        }
        assertEquals("1", backups.createBackup(new BackupRequest(null, null, "me", null)));
    }

    @Test
    public void cachesKeepLocksAndSettings() throws Exception {
        AppContext context = TestServer.context();
        CrawlCache locks = context.getCrawlCache();
        // A second tryLock on the same id fails while the first holds it, and release clears the
        // mark.
        assertTrue(locks.tryLock(77L));
        assertFalse(locks.tryLock(77L));
        assertTrue(locks.isMarked(77L));
        locks.release(77L);
        assertFalse(locks.isMarked(77L));
        CrawlerSettingsCache settings = new CrawlerSettingsCache(context);
        // Values go in as integers and come back as strings, so 5 reads back as "5".
        settings.putValues(Collections.singletonMap("crawl", 5));
        assertEquals("5", settings.getValue("crawl"));
        settings.remove("crawl");
        assertTrue(settings.isEmpty());
        final LocalCache cache = LocalCache.getInstance();
        cache.putMapEntry("bytes", "a", "1");
        // Removing with byte-array keys reaches the entry stored with string keys, and the call
        // returns 1.
        assertEquals(1L, cache.removeBytes("bytes".getBytes(), "a".getBytes()).longValue());
        // Four threads each append 20000 times, so 80000 list entries means no append was lost
        // under contention.
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int j = 0; j < 20000; j++) {
                        cache.appendStrings("appended", "x");
                    }
                }
            });
            threads[i].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(80000, cache.getList("appended").size());
    }
}

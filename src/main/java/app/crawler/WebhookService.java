/*
 * Stores one webhook URL per site, using the site id as the webhook id, and caches it by site id.
 * saveWebhook writes through to persistence and evicts the cache entry. loadCached reads through
 * the cache, and recordStats uses it to skip sites without a URL before adjusting the site's count
 * and recording statistics.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_WebhooksTable;

import java.util.Date;

/**
 * Handles webhooks of sites.
 */
public class WebhookService implements WebhookApi {

    private AppContext context;

    public WebhookService(AppContext context) {
        this.context = context;
    }

    /**
     * Load webhook from persistent storage.
     */
    @Override
    public Crawler_WebhooksTable findWebhook(Long siteId) {
        return (Crawler_WebhooksTable) context.getPersistence().loadOne(Crawler_WebhooksTable.class, siteId);
    }

    @Override
    public Long saveWebhook(Long siteId, String url) {
        PersistenceGateway persistence = context.getPersistence();
        Crawler_WebhooksTable webhook = null;
        boolean isNew = false;
        // When a row exists it is merged, and otherwise a new row is saved.
        webhook = persistence.loadOneOrNull(Crawler_WebhooksTable.class, siteId);
        if (webhook == null) {
            webhook = new Crawler_WebhooksTable();
            isNew = true;
        }
        // The creation date is reset on every save, including updates.
        webhook.setCreateDate(new Date());
        webhook.setId(siteId);
        webhook.setUrl(url);
        if (isNew) {
            persistence.save(webhook);
        } else {
            persistence.mergeObject(webhook);
        }
        // The cache entry is evicted rather than updated, so the next loadCached call rebuilds it
        // from storage.
        context.getCacheManager().getWebhookCache().evict(siteId.toString());

        return webhook.getId();
    }

    @Override
    public WebhookCacheEntry loadCached(Long siteId) {
        WebhookCacheEntry el = context.getCacheManager().getWebhookCache().get(siteId.toString());
        if (el == null) {
            Crawler_WebhooksTable webhook = findWebhook(siteId);
            // Sites without a webhook are not cached, so every call for them queries storage
            // again.
            if (webhook != null) {
                el = toCacheEntry(webhook);
                context.getCacheManager().getWebhookCache().put(siteId.toString(), el);
            }
        }
        return el;
    }

    private WebhookCacheEntry toCacheEntry(Crawler_WebhooksTable webhook) {
        WebhookCacheEntry el = new WebhookCacheEntry();
        el.setUrl(webhook.getUrl());
        return el;
    }

    @Override
    public void recordStats(Long siteId, Date date, Integer totalOfScanned, Integer totalOfFailure,
        Integer totalOfNews, Integer totalOfError, Integer totalOfIgnored) {
        WebhookCacheEntry el = loadCached(siteId);
        // Statistics are recorded only for sites with a non-empty webhook URL.
        if (el == null || el.getUrl() == null || "".equals(el.getUrl())) {
            return;
        }

        int state = 1;
        // Any news gives state -1, and no news gives 1. adjustCount receives this value, and the
        // count it returns is recorded with the totals.
        if (totalOfNews > 0) {
            state = -1;
        }
        Integer count = context.getSiteService().adjustCount(siteId, state);

        context.getCrawlService().getStatDao()
            .recordStats(siteId, el.getUrl(), date, totalOfNews, count, totalOfScanned, totalOfFailure, totalOfError,
                totalOfIgnored);
    }
}

/*
 * Contract for a site's webhook: reading and saving its row, reading the cached entry, and
 * recording the run counts of a date for scanned, failed, new, error and ignored items.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_WebhooksTable;

import java.util.Date;

/**
 * Webhooks of sites: storage and run statistics.
 */
public interface WebhookApi {

    Crawler_WebhooksTable findWebhook(Long siteId);

    Long saveWebhook(Long siteId, String url);

    WebhookCacheEntry loadCached(Long siteId);

    void recordStats(Long siteId, Date date, Integer totalOfScanned, Integer totalOfFailure,
        Integer totalOfNews, Integer totalOfError, Integer totalOfIgnored);
}

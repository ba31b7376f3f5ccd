/*
 * Records a fetch whose retries are used up. It adds one to the log's FE counter in CounterCache,
 * adds one to the url's stored error count, and logs a warning with the ids and urls. reschedule
 * only writes a new status for a url id.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlUrlTable;

/**
 * Records fetches whose retries are used up and sets the status of their urls.
 */
public class FailedTasks {
    private final AppContext context;

    public FailedTasks(AppContext context) {
        this.context = context;
    }

    public void markFailed(Long logId, Long urlId, String originalUrl, String url, Integer pageTimes, Long siteId) {
        if (logId != null) {
            // The key is the log id as text, so log 42 increments counter "FE>42"; a null log id
            // counts nothing.
            context.getCounterCache().addCount(1, CrawlFlag.FE.name(), String.valueOf(logId));
        }
        // A null url id or an id with no stored url skips the error-count update, but the warning
        // is still logged.
        Crawler_CrawlUrlTable crawlUrl = urlId == null ? null : context.getCrawlUrlDao().getCrawlUrlById(urlId);
        if (crawlUrl != null) {
            // A null error count counts as zero, so a url's first failure stores 1.
            int errorTimes = crawlUrl.getErrorTimes() == null ? 0 : crawlUrl.getErrorTimes().intValue();
            crawlUrl.setErrorTimes(errorTimes + 1);
            context.getCrawlUrlDao().updateCrawlUrl(crawlUrl);
        }
        AppLog.warn("Fetch failed: site=" + siteId + " log=" + logId + " urlId=" + urlId + " page=" + pageTimes
            + " url=" + url + " originalUrl=" + originalUrl);
    }

    public void reschedule(Long urlId, Integer status) {
        context.getCrawlUrlDao().setUrlStatus(urlId, status);
    }
}

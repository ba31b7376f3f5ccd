package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.Map;

/**
 * Starts site crawls, runs fetch requests through spiders and retries failed fetches.
 */
public interface SiteCrawlApi {

    void startCrawl(Crawler_SiteTable site, Long logId);

    String runCrawl(FetchRequest request, String queueName);

    boolean scheduleRetry(FetchRequest request, Long siteId, String queueName, Integer status, boolean rescheduleSite);

    String fetchByPlugin(AppContext context, Long pluginConfigId, String url, String encoding, int timeoutMillis,
        Map<String, String> headers, Map<String, String[]> params, String refUrl);
}

/*
 * Runs the crawl of one fetch request and handles its retries, and fetches URLs through pooled
 * plugins. startCrawl only enqueues a refresh for auto sites. runCrawl does site setup when the
 * request is in phase 0, optionally sleeps for a randomized delay, then runs the named spider and
 * hands failures to scheduleRetry. scheduleRetry either re-enqueues the request with its retry
 * count increased or records the URL as failed. fetchByPlugin keeps one plugin pool per plugin
 * config id for the life of this service.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_PluginConfigTable;
import com.evsaro.crawler.model.Crawler_SiteTable;
import com.evsaro.plugin.UrlFetchPlugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.math.RandomUtils;

/**
 * Site crawl service performing crawl operation.
 */
public final class SiteCrawlService implements SiteCrawlApi {

    private AppContext context;
    /**
     * Filled lazily by fetchByPlugin. Each entry is created and inserted under a lock on this map.
     */
    private final Map<Long, FetchPluginPool> pluginPools = new ConcurrentHashMap<Long, FetchPluginPool>();

    public SiteCrawlService(AppContext context) {
        this.context = context;
    }

    @Override
    public void startCrawl(Crawler_SiteTable site, Long logId) {
        // Sites that are not auto are only logged, and nothing is enqueued.
        if (site.isAuto()) {
            AppLog.info(Messages.get("cron.crawl.site.start", site.getName()));
            // Queue the crawl of the site
            context.getCrawlService().getTaskSubmitter().enqueueRefresh(site.getId(), null, logId);
        } else {
            AppLog.info(Messages.get("site.auto.crawl.closed", site.getName()));
        }
    }

    @Override
    public String runCrawl(FetchRequest request, String queueName) {

        int stage = 0;
        String state = null;

        Long siteId = request.getSiteId();

        // Setup runs only in phase 0. It sets the base URL, checks the site and URL, runs the
        // site's crawl tasks and attaches the cache key and session.
        if (request.getPhase() == stage) {
            // Do some checking, get and update properties of this task.
            String baseURL = ParamParser.joinUrl(context.getServiceUrl(),
                context.getWebRoot() + "/_ah/remote/" + "API111");
            request.setBaseUrl(baseURL);

            Crawler_SiteTable site = context.getSiteService().findSite(siteId);
            // This exception and the URL check below are thrown before the try block, so they
            // reach the caller and no retry is scheduled.
            if (site == null) {
                throw new ObjectNotFoundException(Messages.get("site.not.found.id", siteId));
            }

            if (request.getUrl() == null || "".equals(request.getUrl())) {
                throw new ObjectNotFoundException(Messages.get("crawldata.site.notfound.urls", site.getName()));
            }

            // Initializing data for the site.
            context.getCrawlTasks().run(site, null);

            // Store cache hash of this site.
            request.setCacheKey(site.getCacheMd5Digest());
            request.setSession(context.getSessionFactory().buildSession(site.getId(), site.getSessionMode()));
        }
        // The delay applies only when the request has no next URL and its delay is greater than 0.
        if (request.getNextUrl() == null && request.getDelay() > 0) {
            // nextInt(n) returns a value from 0 to n-1, so a delay of 2 gives 2 + 0..117, that is
            // 2 to 119 seconds.
            int delayTime = request.getDelay() + RandomUtils.nextInt(request.getDelay() * 59);
            context.getLogWriter().write(siteId, ClientType.LOGS.name(), request.getUrl(), LogCategory.DATA_CRAWL,
                LogLevel.INFO, "Delay:" + String.valueOf(delayTime) + "s");
            // The product is computed as a long so the conversion to milliseconds cannot overflow
            // an int.
            long millis = (long) delayTime * 1000;
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored and the crawl continues without the full delay.
                AppLog.error("Thread sleep exception.", ex);
                Thread.currentThread().interrupt();
            }
        }

        Spider spider = context.getSpiders().create(request.getSpiderName());
        String spiderName = spider.getName();
        try {
            context.getLogWriter().write(siteId, ClientType.LOGS.name(), request.getUrl(), LogCategory.DATA_CRAWL,
                LogLevel.INFO, spiderName);
            spider.execute(request);
            // The log id's counter is cancelled only when no next URL remains.
            if (request.getNextUrl() == null) {
                context.getCounterCache().cancel(request.getLogId());
            }
            state = "success";
            context.getLogWriter().write(siteId, ClientType.LOGS.name(), request.getUrl(), LogCategory.DATA_CRAWL,
                LogLevel.SUCCESS, spiderName);
        } catch (Exception e) {
            // Every exception in this block is caught, so the method returns either success or
            // failure. A failure marks the spider failed and schedules a retry that may also
            // reschedule the site.
            state = "failure";
            String message = "Spider '" + spiderName + "' fetch exception, " + e.getMessage();
            this.context.getSpiders().markFailed(spider, message);
            context.getLogWriter().write(siteId, ClientType.LOGS.name(), request.getUrl(), LogCategory.DATA_CRAWL,
                LogLevel.FAILURE, message);
            boolean isRetry = scheduleRetry(request, siteId, queueName, RetryConfig.DEFAULT_RETRY, true);
            AppLog.error("Spider '" + spiderName + "' fetch exception, isRetry=" + isRetry, e);
        }
        return state;
    }

    @Override
    public boolean scheduleRetry(FetchRequest request, Long siteId, String queueName, Integer status,
        boolean rescheduleSite) {
        boolean isRetry = false;
        String taskName = request.getTaskName();
        String lastError = request.getLastError();
        Long urlId = request.getUrlId();
        String originalUrl = request.getOriginalUrl();
        String url = request.getUrl();
        String callback = request.getCallback();
        Integer pageTimes = request.getPageTimes();
        Long logId = request.getLogId();
        Integer currentCount = request.getCurrentCount();
        Integer outCount = request.getOutCount();
        Integer retryCount = request.getRetryCount();
        int phase = request.getPhase();
        String nextUrl = request.getNextUrl();
        List headers = request.getHeaders();
        boolean firstReturn = request.isFirstReturn();
        String spiderName = request.getSpiderName();

        // With a retry limit of 3, a retry count of 2 is re-enqueued with count 3, while a count
        // of 3 gives 4, which is over the limit, so the URL is marked failed.
        if (retryCount + 1 > context.getRetryLimit()) {
            context.getFailedTasks().markFailed(logId, urlId, originalUrl, url, pageTimes, siteId);
            if (rescheduleSite) {
                context.getFailedTasks().reschedule(urlId, status);
            }
        } else {
            // The request's fields are passed back unchanged, except for the retry count, which is
            // increased by one.
            context.getCrawlService()
                .getTaskQueue()
                .enqueue(siteId, urlId, originalUrl, url, true, request.isShareUrl(), callback, pageTimes, queueName,
                    logId, currentCount, outCount, retryCount + 1, taskName, lastError, phase, nextUrl, headers,
                    firstReturn, spiderName, request.getDelay(), 0, request.getBaseUrl(), request.getExtra());
            isRetry = true;
        }
        return isRetry;
    }

    @Override
    public String fetchByPlugin(AppContext appContext, Long pluginConfigId, String url, String encoding,
        int timeoutMillis, Map<String, String> headers, Map<String, String[]> params, String refUrl) {
        try {
            FetchPluginPool pool;
            // Get-then-put on the map is not atomic by itself, and this lock keeps two threads
            // from building two pools for the same config id.
            synchronized (pluginPools) {
                pool = pluginPools.get(pluginConfigId);
                if (pool == null) {
                    Crawler_PluginConfigTable config = context.getPluginConfigDao().findById(pluginConfigId);
                    if (config == null) {
                        throw new ObjectNotFoundException("Plugin config not found: " + pluginConfigId);
                    }
                    pool = new FetchPluginPool(context);
                    pool.initPool(config.getPluginName(), null, config.getProperties());
                    pluginPools.put(pluginConfigId, pool);
                }
            }
            UrlFetchPlugin plugin = pool.borrowPlugin();
            try {
                return plugin.fetch(url, encoding, timeoutMillis, headers, params, refUrl);
            } finally {
                // The plugin is returned to the pool even when the fetch throws.
                pool.returnPlugin(plugin);
            }
        } catch (Exception e) {
            // Any exception, including a missing config, is logged and turns into a null result.
            ErrorLog.logError("Plugin fetch failed: " + url, e);
            return null;
        }
    }
}

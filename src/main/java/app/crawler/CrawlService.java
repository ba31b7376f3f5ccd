/*
 * Groups crawl entry points around one AppContext. The constructor builds one UrlRefreshTask, and
 * getTaskQueue hands out the context's task manager. recordStats turns a run's figures into form
 * parameters, leaving out null values, and posts them to a webhook with the context's HTTP
 * settings and default timeout, using the shared pooled client. Failures are only logged: a status
 * of 300 or more as a warning, an IOException as an error.
 */
package app.crawler;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Crawl entry points: the url refresh task, the fetch queue and the webhook statistics.
 */
public class CrawlService {

    private AppContext context;
    private final UrlRefreshTask taskSubmitter;

    public CrawlService(AppContext context) {
        this.context = context;
        this.taskSubmitter = new UrlRefreshTask(context);
    }

    public UrlRefreshTask getTaskSubmitter() {
        return taskSubmitter;
    }

    public TaskManager getTaskQueue() {
        return context.getTaskManager();
    }

    /**
     * Returns this same instance, so code that asks for the stat DAO ends up calling recordStats
     * on this service.
     */
    public CrawlService getStatDao() {
        return this;
    }

    /**
     * Posts the statistics of a crawl run to the site's webhook.
     */
    public void recordStats(Long siteId, String webhookUrl, Date date, Integer news, Integer count, Integer scanned,
            Integer failure, Integer error, Integer ignored) {
        Map<String, String[]> params = new HashMap<String, String[]>();
        put(params, "siteId", siteId);
        if (date != null) {
            // Formatted with the configured pattern and time zone; a null date sends no date
            // parameter at all.
            put(params, "date", DateUtils.format(date, context.getConfig().getDateFormat(),
                    context.getConfig().getTimeZone()));
        }
        put(params, "news", news);
        put(params, "count", count);
        put(params, "scanned", scanned);
        put(params, "failure", failure);
        put(params, "error", error);
        put(params, "ignored", ignored);
        HttpRequest request = new HttpRequest(HttpClientHolder.getClient());
        request.setUrl(webhookUrl);
        request.setParams(params);
        request.setHttpConfig(context.getHttpConfig());
        request.setTimeout(context.getDefaultTimeout());
        // Only IOException is caught; an unchecked exception from doPost reaches the caller.
        try {
            HttpResponse response = context.getHttpService().doPost(request);
            // Redirects are treated as failures as well: every status from 300 up is logged, and
            // nothing is retried.
            if (response.getStatus() >= 300) {
                AppLog.warn("Webhook " + webhookUrl + " answered " + response.getStatus());
            }
        } catch (IOException e) {
            ErrorLog.logError("Webhook stats of site " + siteId + " not sent", e);
        }
    }

    /**
     * Wraps each value as a one-element array using String.valueOf; for example, a count of 12
     * becomes {"12"}, while a null ignored adds no "ignored" key.
     */
    private static void put(Map<String, String[]> params, String name, Object value) {
        if (value != null) {
            params.put(name, new String[] { String.valueOf(value) });
        }
    }
}

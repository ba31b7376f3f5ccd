/*
 * Saves a posted crawl task. execute creates a new site row, and executeWithSite updates an
 * existing one. Both copy the task's shared settings through applyValues and then call
 * saveRelated. saveRelated saves the cron schedule, the main deploy, any extra publish deploys,
 * webhooks and optionally the start URL, and returns a result map. Every exception is caught and
 * turned into a failure map with code "0" and the message, so callers check the code rather than
 * catch.
 */
package app.crawler;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import com.evsaro.crawler.model.Crawler_SiteTable;

/**
 * Saves a posted crawl task: the site, then its schedule, deploys, webhook and start url.
 */
public class CrawlExecutor {
    private final AppContext context;

    public CrawlExecutor(AppContext context) {
        this.context = context;
    }

    /**
     * Creates a new site for the task.
     */
    public Map<String, Object> execute(CrawlTask task, DbSettings db) {
        try {
            Date now = new Date();
            // Falls back to the task URL when no task name is given.
            String name = StringUtils.isEmpty(task.getTaskName()) ? task.getUrl() : task.getTaskName();
            Crawler_SiteTable site = new Crawler_SiteTable();
            site.setName(name);
            site.setQueueName(QueueConfig.DEFAULT);
            site.setAuto(true);
            applyValues(site, task);
            site.setRulesJson(task.getRulesJson());
            // A new site always starts at rules version 1.
            site.setRulesVerId(1L);
            site.setCreateDate(now);
            site.setUpdateDate(now);
            String charset = task.getCharset();
            // A named GET request is created only when a charset is given. Its name is the site
            // name, "-GET-" and the charset.
            if (StringUtils.isNotEmpty(charset)) {
                site.setHttpRequestId(context.getHttpRequestService()
                        .createRequest(name + "-GET-" + charset, charset, task.getUrl(),
                                HttpConstants.RequestMethod.GET.name()));
            }
            // The site is saved before saveRelated because its id is passed there. A failure in
            // saveRelated leaves the site stored while the caller receives the failure map.
            context.getPersistence().save(site);
            return saveRelated(task, db, site.getId(), site.getRulesVerId());
        } catch (Exception e) {
            return failure(e);
        }
    }

    /**
     * Updates the site task.getSiteId() from the task.
     */
    public Map<String, Object> executeWithSite(CrawlTask task, DbSettings db) {
        try {
            Crawler_SiteTable site = context.getSiteService().findSite(task.getSiteId());
            if (site == null) {
                // A missing site is reported like any other error, through the failure map.
                throw new ObjectNotFoundException(Messages.get("site.not.found"));
            }
            // The rules and their version change only together, and only when new rules JSON is
            // sent. The version is then taken from the task as given.
            if (StringUtils.isNotEmpty(task.getRulesJson())) {
                site.setRulesJson(task.getRulesJson());
                site.setRulesVerId(task.getRulesVerId());
            }
            if (StringUtils.isNotEmpty(task.getTaskName())) {
                site.setName(task.getTaskName());
            }
            applyValues(site, task);
            site.setUpdateDate(new Date());
            context.getPersistence().mergeObject(site);
            return saveRelated(task, db, site.getId(), site.getRulesVerId());
        } catch (Exception e) {
            return failure(e);
        }
    }

    private void applyValues(Crawler_SiteTable site, CrawlTask task) {
        site.setDelay(task.getDelay());
        site.setSkipRows(task.getSkipRows());
        // The interval is cleared unless the task asks for an automatic interval.
        site.setInterval(task.isAutoInterval() ? task.getInterval() : null);
        // Only the exact string "true" enables realtime crawling.
        site.setRealtimeCrawl("true".equals(task.getRealtimeCrawl()));
        site.setUrlfetchPluginId(task.getPluginId());
        site.setCrawlNumLimit(task.getMaxSize());
    }

    private Map<String, Object> saveRelated(CrawlTask task, DbSettings db, Long siteId, Long rulesVerId) {
        // The schedule is saved on every call, and its returned id goes into the result only when
        // non-null.
        Long cronId = context.getScheduleService().saveCrawlSchedule(siteId, task.getCronId(),
                task.getCronDate(), task.getCronTime());
        Long deployId = null;
        // The main deploy is saved only when a source type is set. Only its id is returned, not
        // the ids of publish-list deploys.
        if (StringUtils.isNotEmpty(db.getSourceType())) {
            db.setSiteId(siteId);
            db.setRulesVerId(rulesVerId);
            deployId = context.getDeployService().saveDeploy(db);
        }
        List<Map<String, String>> publishList = db.getPublishList();
        if (publishList != null) {
            for (Map<String, String> publish : publishList) {
                // Publish entries without a deployName are skipped. Each remaining entry becomes
                // its own deploy bound to the same site and rules version.
                if (StringUtils.isEmpty(publish.get("deployName"))) {
                    continue;
                }
                DbSettings settings = new DbSettings();
                settings.setSourceType(publish.get("deployName"));
                settings.setDeployUrl(publish.get("deployUrl"));
                settings.setDeployParams(publish.get("deployParams"));
                settings.setMessage(publish.get("message"));
                settings.setHttpRequestName(publish.get("httpRequestName"));
                settings.setSiteId(siteId);
                settings.setRulesVerId(rulesVerId);
                context.getDeployService().saveDeploy(settings);
            }
        }
        if (task.getWebhooks() != null) {
            // Requires a webhook handler to be set on the context whenever the task carries
            // webhooks.
            context.getWebhookHandler().saveWebhook(siteId, task.getWebhooks());
        }
        if (task.isAddUrl()) {
            context.getCrawlUrlDao().addUrl(task.getUrl(), siteId, null, null, null);
        }
        // The success map always holds the code, siteId and rulesVerId. cronId and deployId appear
        // only when present.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("code", CrawlStatusCodes.STATUS_CODE_1);
        result.put("siteId", siteId);
        result.put("rulesVerId", rulesVerId);
        if (cronId != null) {
            result.put("cronId", cronId);
        }
        if (deployId != null) {
            result.put("deployId", deployId);
        }
        return result;
    }

    private Map<String, Object> failure(Exception e) {
        ErrorLog.logError("Saving the crawl task failed", e);
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("code", "0");
        result.put("message", e.getMessage());
        return result;
    }
}

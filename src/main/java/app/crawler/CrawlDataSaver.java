/*
 * Turns crawl results into stored data rows and pushes them to the site's deploys. processData
 * parses the result JSON into rows, skips rows whose content digest is already stored for the
 * site, saves the rest through saveCrawlLog and publishes each one. redeploy reloads rows still
 * marked undeployed and publishes them again. publish runs each active deploy through
 * CrawlTaskRunner, counts successes, and stores whether all deploys succeeded. Counters go to the
 * shared CounterCache, keyed by flag name and log id.
 */
package app.crawler;

import com.evsaro.crawler.bean.DataBean;
import com.evsaro.crawler.model.Crawler_CrawlDataTable;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.Date;
import java.util.List;

/**
 * Stores crawled data rows and publishes the new ones through the deploys of their site.
 */
public class CrawlDataSaver {
    private final AppContext context;

    public CrawlDataSaver(AppContext context) {
        this.context = context;
    }

    /**
     * Builds and saves one data row from the given values. Callers read the id assigned by
     * persistence from the returned row.
     */
    public Crawler_CrawlDataTable saveCrawlLog(Long urlId, String md5Digest, String url, String name, Long siteId,
        int count, Date date, Long logId, String content, Integer fetchTimes, int order) {
        Crawler_CrawlDataTable row = new Crawler_CrawlDataTable();
        row.setUrlId(urlId);
        row.setMd5Digest(md5Digest);
        row.setUrl(url);
        row.setName(name);
        row.setSiteId(siteId);
        row.setCount(count);
        row.setCreateDate(date);
        row.setLogId(logId);
        row.setContent(content);
        row.setFetchTimes(fetchTimes);
        row.setOrderIndex(order);
        context.getPersistence().save(row);
        return row;
    }

    /**
     * Returns true if at least one row was already stored for this site. Example: three rows where
     * the second's digest exists saves rows 0 and 2 with orderIndex 0 and 2, and returns true. A
     * null parse result saves nothing but still updates crawlUrl.
     */
    public boolean processData(Crawler_SiteTable site, Crawler_CrawlUrlTable crawlUrl, Long urlId,
        String originalUrl, String url, String dataJson, Integer status, Integer pageTimes, Long rulesVerId,
        String callback, Long logId, boolean isFirstReturn, int countRows, int fetchTimes) {
        List<List<DataBean>> rows = new JsonUtil<List<List<DataBean>>>() {
        }.fromJson(dataJson);
        boolean repeated = false;
        for (int order = 0; rows != null && order < rows.size(); order++) {
            List<DataBean> fields = rows.get(order);
            String content = JsonUtil.toJson(fields);
            String md5 = SignatureUtil.sign(content);
            String query = "select from " + Crawler_CrawlDataTable.class.getName() + " where siteId==" + site.getId()
                + " && md5Digest==digest parameters String digest";
            // Duplicate test: a row is skipped when its content digest already exists for the same
            // site, whatever its URL.
            if (context.getPersistence().countQueryArgs(query, md5) > 0) {
                repeated = true;
                continue;
            }
            Crawler_CrawlDataTable row = saveCrawlLog(urlId, md5, url, "DATA", site.getId(), 1, new Date(), logId,
                content, fetchTimes, order);
            count(CrawlFlag.FD, logId);
            publish(row, fields);
        }
        if (crawlUrl != null) {
            // The stored digest covers the whole raw JSON, not the individual rows.
            crawlUrl.setNewMd5Digest(SignatureUtil.sign(dataJson));
            context.getCrawlUrlDao().updateCrawlUrl(crawlUrl);
        }
        return repeated;
    }

    public void redeploy(Long siteId) {
        // A null siteId selects undeployed rows of every site. Rows are taken oldest first.
        String query = "select from " + Crawler_CrawlDataTable.class.getName() + " where deployed==false"
            + (siteId == null ? "" : " && siteId==" + siteId) + " order by createDate asc";
        List<Crawler_CrawlDataTable> rows = context.getPersistence().listQuery(query);
        for (Crawler_CrawlDataTable row : rows) {
            publish(row, new JsonUtil<List<DataBean>>() {
            }.fromJson(row.getContent()));
        }
    }

    private void publish(Crawler_CrawlDataTable row, List<DataBean> fields) {
        boolean deployed = true;
        // Only deploys matching the "1" argument are used. With none found, the row is still
        // marked deployed.
        List<DeployInfo> deploys = context.getDeployService().findDeployInfosBySite(row.getSiteId(), "1");
        if (deploys != null) {
            int fetchTimes = row.getFetchTimes() == null ? 0 : row.getFetchTimes().intValue();
            for (DeployInfo deployInfo : deploys) {
                TaskResult result = new TaskResult();
                try {
                    CrawlTaskRunner.executeTask(null, result, context, row.getUrlId(), row.getUrl(), fields,
                        deployInfo, row.getMd5Digest(), fetchTimes, row.getOrderIndex().intValue(), row.getLogId());
                } catch (Exception e) {
                    ErrorLog.logError("Deploy failed: " + row.getUrl(), e);
                    result.setSuccess(false);
                }
                if (result.isSuccess()) {
                    count(CrawlFlag.PS, row.getLogId());
                } else {
                    deployed = false;
                }
            }
        }
        // Set to true only when every deploy reported success. Failed rows are picked up again by
        // redeploy.
        row.setDeployed(deployed);
        context.getPersistence().mergeObject(row);
    }

    private void count(CrawlFlag flag, Long logId) {
        // Nothing is counted without a log id.
        if (logId != null) {
            context.getCounterCache().addCount(1, flag.name(), String.valueOf(logId));
        }
    }
}

/*
 * Mutable holder of one crawl task's settings. The constructor fills the fourteen core values:
 * url, site, rules version and JSON, task id, cron date and time, JS flag, plugin, charset,
 * headers, webhooks, sidebar flag and max size. Interval, naming, realtime, add-url, update-mode,
 * delay and cron-id values are set afterwards through setters. No accessor checks or converts its
 * value.
 */
package app.crawler;

/**
 * A crawl task as posted to the crawl-task servlet: the site, its rules, schedule and fetch options.
 */
public class CrawlTask {
    private String url;
    private Long siteId;
    private Long rulesVerId;
    private String rulesJson;
    private Long taskId;
    private String cronDate;
    private String cronTime;
    /**
     * Primitive flag, so it is false unless the constructor passes true.
     */
    private boolean isJs;
    private Long pluginId;
    private String charset;
    private String headers;
    private String webhooks;
    /**
     * Boxed Boolean, so it can be true, false or null when not given.
     */
    private Boolean pin2Sidebar;
    private Integer maxSize;
    /**
     * Primitive, so it stays false until setAutoInterval is called.
     */
    private boolean autoInterval;
    /**
     * Interval, minimum and maximum are boxed and stay null until their setters run.
     */
    private Integer interval;
    private Integer intervalMin;
    private Integer intervalMax;
    private String httpRequestName;
    private Boolean newDataInEndPage;
    private Integer skipRows;
    private String taskName;
    private String realtimeCrawl;
    /**
     * Primitive, so it is false unless setAddUrl(true) is called.
     */
    private boolean addUrl;
    private Integer updateMode;
    private Integer delay;
    private Long cronId;

    /**
     * Stores every argument as given, with no checks; any reference argument may be null.
     */
    public CrawlTask(String url, Long siteId, Long rulesVerId, String rulesJson, Long taskId, String cronDate,
            String cronTime, boolean isJs, Long pluginId, String charset, String headers, String webhooks,
            Boolean pin2Sidebar, Integer maxSize) {
        this.url = url;
        this.siteId = siteId;
        this.rulesVerId = rulesVerId;
        this.rulesJson = rulesJson;
        this.taskId = taskId;
        this.cronDate = cronDate;
        this.cronTime = cronTime;
        this.isJs = isJs;
        this.pluginId = pluginId;
        this.charset = charset;
        this.headers = headers;
        this.webhooks = webhooks;
        this.pin2Sidebar = pin2Sidebar;
        this.maxSize = maxSize;
    }

    public String getUrl() {
        return url;
    }

    public Long getSiteId() {
        return siteId;
    }

    public Long getRulesVerId() {
        return rulesVerId;
    }

    public String getRulesJson() {
        return rulesJson;
    }

    public String getCronDate() {
        return cronDate;
    }

    public String getCronTime() {
        return cronTime;
    }

    public boolean isJs() {
        return isJs;
    }

    public Long getPluginId() {
        return pluginId;
    }

    public String getCharset() {
        return charset;
    }

    public String getWebhooks() {
        return webhooks;
    }

    public Integer getMaxSize() {
        return maxSize;
    }

    /**
     * Returns the flag set by setAutoInterval; it is false for a task that never called it.
     */
    public boolean isAutoInterval() {
        return autoInterval;
    }

    public void setAutoInterval(boolean autoInterval) {
        this.autoInterval = autoInterval;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public void setIntervalMin(Integer intervalMin) {
        this.intervalMin = intervalMin;
    }

    public void setIntervalMax(Integer intervalMax) {
        this.intervalMax = intervalMax;
    }

    public void setHttpRequestName(String httpRequestName) {
        this.httpRequestName = httpRequestName;
    }

    public void setNewDataInEndPage(Boolean newDataInEndPage) {
        this.newDataInEndPage = newDataInEndPage;
    }

    /**
     * Null until setSkipRows runs; callers must not unbox it blindly.
     */
    public Integer getSkipRows() {
        return skipRows;
    }

    public void setSkipRows(Integer skipRows) {
        this.skipRows = skipRows;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getRealtimeCrawl() {
        return realtimeCrawl;
    }

    public void setRealtimeCrawl(String realtimeCrawl) {
        this.realtimeCrawl = realtimeCrawl;
    }

    public boolean isAddUrl() {
        return addUrl;
    }

    public void setAddUrl(boolean addUrl) {
        this.addUrl = addUrl;
    }

    public void setUpdateMode(Integer updateMode) {
        this.updateMode = updateMode;
    }

    /**
     * Boxed, so a task with no delay set returns null rather than zero.
     */
    public Integer getDelay() {
        return delay;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }

    /**
     * Replaces the task id given to the constructor.
     */
    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * Null until setCronId runs, because the constructor does not take a cron id.
     */
    public Long getCronId() {
        return cronId;
    }

    public void setCronId(Long cronId) {
        this.cronId = cronId;
    }
}

/*
 * Holds a crawl site's setup and running counters as one JDO-persisted row. The setup fields cover
 * the queue name, timing values, a crawl limit, rows to skip, several Long ids that point at other
 * records, a URL regex, a session mode, three on/off flags, and the rules text (rulesJson) with
 * its version id. The counters and the create and update dates sit beside them. The class does no
 * work itself: callers read and write every field through getters and setters, and the datastore
 * assigns the key on insert.
 */
package com.evsaro.crawler.model;

import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

@PersistenceCapable(detachable = "true")
public class Crawler_SiteTable {
    /**
     * The key comes from the datastore's identity column, so id is null until the site is made
     * persistent.
     */
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    private String name;
    /**
     * queueName is held as text, not a reference, so nothing checks that a queue with this name
     * exists.
     */
    private String queueName;
    /**
     * delay and interval are Integers with no unit stated in this class, and null means unset
     * rather than zero.
     */
    private Integer delay;
    private Integer interval;
    /**
     * This class sets no default, so a new site has a null limit until a caller sets one, and null
     * and 0 remain distinct stored states.
     */
    private Integer crawlNumLimit;
    private Integer skipRows;
    /**
     * urlOriginSiteId, urlCheckId, httpRequestId and urlfetchPluginId are plain Long ids, not
     * object references. JDO therefore loads none of the records they point at and does not update
     * these ids when those records are deleted.
     */
    private Long urlOriginSiteId;
    private Long urlCheckId;
    /**
     * The pattern is kept as text and is neither compiled nor checked here, so an invalid
     * expression is only caught by whatever compiles it.
     */
    private String urlCheckRegex;
    private Long httpRequestId;
    private Long urlfetchPluginId;
    /**
     * The digest is stored as given; nothing here computes or compares it.
     */
    private String cacheMd5Digest;
    private Integer sessionMode;
    /**
     * The three flags are primitive booleans, so they are never null and default to false on a new
     * instance. As a result, an unset value cannot be told apart from an explicit false.
     */
    private boolean auto;
    private boolean realtimeCrawl;
    private boolean repeat;
    /**
     * This is a CLOB column so the rules text is not limited by an ordinary string column; the
     * text is not parsed or validated here.
     */
    @Column(jdbcType = "CLOB")
    private String rulesJson;
    /**
     * Nothing here ties rulesVerId to rulesJson, so changing the rules text leaves the version id
     * as it was.
     */
    private Long rulesVerId;
    /**
     * The five counters are Integers, so a new site starts with null rather than 0. Incrementing
     * one without a null check, such as getCrawlCount() + 1 on a fresh instance, throws a
     * NullPointerException on unboxing.
     */
    private Integer noNewsCount;
    private Integer crawlCount;
    private Integer dataCount;
    private Integer exceptionCount;
    private Integer errorCount;
    /**
     * Both dates are left to callers; nothing here fills them on insert or update.
     */
    private Date createDate;
    private Date updateDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public Integer getDelay() {
        return delay;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public Integer getCrawlNumLimit() {
        return crawlNumLimit;
    }

    public void setCrawlNumLimit(Integer crawlNumLimit) {
        this.crawlNumLimit = crawlNumLimit;
    }

    public Integer getSkipRows() {
        return skipRows;
    }

    public void setSkipRows(Integer skipRows) {
        this.skipRows = skipRows;
    }

    public Long getUrlOriginSiteId() {
        return urlOriginSiteId;
    }

    public void setUrlOriginSiteId(Long urlOriginSiteId) {
        this.urlOriginSiteId = urlOriginSiteId;
    }

    public Long getUrlCheckId() {
        return urlCheckId;
    }

    public void setUrlCheckId(Long urlCheckId) {
        this.urlCheckId = urlCheckId;
    }

    public String getUrlCheckRegex() {
        return urlCheckRegex;
    }

    public void setUrlCheckRegex(String urlCheckRegex) {
        this.urlCheckRegex = urlCheckRegex;
    }

    public Long getHttpRequestId() {
        return httpRequestId;
    }

    public void setHttpRequestId(Long httpRequestId) {
        this.httpRequestId = httpRequestId;
    }

    public Long getUrlfetchPluginId() {
        return urlfetchPluginId;
    }

    public void setUrlfetchPluginId(Long urlfetchPluginId) {
        this.urlfetchPluginId = urlfetchPluginId;
    }

    public String getCacheMd5Digest() {
        return cacheMd5Digest;
    }

    public void setCacheMd5Digest(String cacheMd5Digest) {
        this.cacheMd5Digest = cacheMd5Digest;
    }

    public Integer getSessionMode() {
        return sessionMode;
    }

    public void setSessionMode(Integer sessionMode) {
        this.sessionMode = sessionMode;
    }

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public boolean isRealtimeCrawl() {
        return realtimeCrawl;
    }

    public void setRealtimeCrawl(boolean realtimeCrawl) {
        this.realtimeCrawl = realtimeCrawl;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public String getRulesJson() {
        return rulesJson;
    }

    public void setRulesJson(String rulesJson) {
        this.rulesJson = rulesJson;
    }

    public Long getRulesVerId() {
        return rulesVerId;
    }

    public void setRulesVerId(Long rulesVerId) {
        this.rulesVerId = rulesVerId;
    }

    public Integer getNoNewsCount() {
        return noNewsCount;
    }

    public void setNoNewsCount(Integer noNewsCount) {
        this.noNewsCount = noNewsCount;
    }

    public Integer getCrawlCount() {
        return crawlCount;
    }

    public void setCrawlCount(Integer crawlCount) {
        this.crawlCount = crawlCount;
    }

    public Integer getDataCount() {
        return dataCount;
    }

    public void setDataCount(Integer dataCount) {
        this.dataCount = dataCount;
    }

    public Integer getExceptionCount() {
        return exceptionCount;
    }

    public void setExceptionCount(Integer exceptionCount) {
        this.exceptionCount = exceptionCount;
    }

    public Integer getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(Integer errorCount) {
        this.errorCount = errorCount;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
}

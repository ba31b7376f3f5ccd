/*
 * JDO entity for one piece of crawled data, tied to its site, url and log through plain id fields
 * rather than object references. The database assigns id on insert; every other field is a plain
 * value set by callers. Being detachable, a loaded row can be read and changed after its
 * persistence manager closes and merged back later.
 */
package com.evsaro.crawler.model;

import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

@PersistenceCapable(detachable = "true")
public class Crawler_CrawlDataTable {
    /**
     * IDENTITY strategy: id is null on a new object and is filled by the database when the row is
     * stored.
     */
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    private Long siteId;
    private Long urlId;
    private Long logId;
    /**
     * Column sized for urls of up to 2000 characters.
     */
    @Column(length = 2000)
    private String url;
    private String name;
    private String md5Digest;
    /**
     * Stored as a CLOB, so page content is not bounded by a string column length.
     */
    @Column(jdbcType = "CLOB")
    private String content;
    /**
     * Wrapper types throughout, so null means never set and is distinct from 0 or false.
     */
    private Integer fetchTimes;
    private Integer orderIndex;
    private Integer count;
    private Boolean deployed;
    private Date createDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public Long getUrlId() {
        return urlId;
    }

    public void setUrlId(Long urlId) {
        this.urlId = urlId;
    }

    public Long getLogId() {
        return logId;
    }

    public void setLogId(Long logId) {
        this.logId = logId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMd5Digest() {
        return md5Digest;
    }

    public void setMd5Digest(String md5Digest) {
        this.md5Digest = md5Digest;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getFetchTimes() {
        return fetchTimes;
    }

    public void setFetchTimes(Integer fetchTimes) {
        this.fetchTimes = fetchTimes;
    }

    public Integer getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(Integer orderIndex) {
        this.orderIndex = orderIndex;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Boolean getDeployed() {
        return deployed;
    }

    public void setDeployed(Boolean deployed) {
        this.deployed = deployed;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}

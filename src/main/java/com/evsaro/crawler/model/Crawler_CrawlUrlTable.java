/*
 * JDO entity for one url of a site, detachable so a loaded row can be changed outside its
 * persistence manager and merged back. Beyond the url text it keeps a numeric hash, a status and
 * an invalid flag, fetch and error counters, and a pair of digests with their change count and
 * date. The database assigns id on insert; every other field is set by callers and no method here
 * derives one field from another.
 */
package com.evsaro.crawler.model;

import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

@PersistenceCapable(detachable = "true")
public class Crawler_CrawlUrlTable {
    /**
     * IDENTITY strategy: id stays null until the row is stored and is then filled by the database.
     */
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    private Long siteId;
    /**
     * Url column sized to 2000 characters.
     */
    @Column(length = 2000)
    private String url;
    /**
     * Stored beside the url, but nothing in this class computes it or keeps it in step with url,
     * so a caller changing url has to set both.
     */
    private Long urlHash;
    private Integer status;
    /**
     * Boolean wrapper: null, true and false are three distinct stored states.
     */
    private Boolean isInvalid;
    private Date createDate;
    private Date updateDate;
    /**
     * A plain Long with no relation mapping, so the store makes no referential check on it.
     */
    private Long originId;
    private Integer fetchTimes;
    private String checkDigest;
    private Integer errorTimes;
    /**
     * The new and old digests, md5DigestUpdateCount and md5DigestUpdateDate are independent
     * fields; this class neither moves new into old nor raises the count, so callers do each step
     * themselves.
     */
    private String newMd5Digest;
    private String oldMd5Digest;
    private Integer md5DigestUpdateCount;
    private Date md5DigestUpdateDate;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getUrlHash() {
        return urlHash;
    }

    public void setUrlHash(Long urlHash) {
        this.urlHash = urlHash;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Boolean getIsInvalid() {
        return isInvalid;
    }

    public void setIsInvalid(Boolean isInvalid) {
        this.isInvalid = isInvalid;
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

    public Long getOriginId() {
        return originId;
    }

    public void setOriginId(Long originId) {
        this.originId = originId;
    }

    public Integer getFetchTimes() {
        return fetchTimes;
    }

    public void setFetchTimes(Integer fetchTimes) {
        this.fetchTimes = fetchTimes;
    }

    public String getCheckDigest() {
        return checkDigest;
    }

    public void setCheckDigest(String checkDigest) {
        this.checkDigest = checkDigest;
    }

    public Integer getErrorTimes() {
        return errorTimes;
    }

    public void setErrorTimes(Integer errorTimes) {
        this.errorTimes = errorTimes;
    }

    public String getNewMd5Digest() {
        return newMd5Digest;
    }

    public void setNewMd5Digest(String newMd5Digest) {
        this.newMd5Digest = newMd5Digest;
    }

    public String getOldMd5Digest() {
        return oldMd5Digest;
    }

    public void setOldMd5Digest(String oldMd5Digest) {
        this.oldMd5Digest = oldMd5Digest;
    }

    public Integer getMd5DigestUpdateCount() {
        return md5DigestUpdateCount;
    }

    public void setMd5DigestUpdateCount(Integer md5DigestUpdateCount) {
        this.md5DigestUpdateCount = md5DigestUpdateCount;
    }

    public Date getMd5DigestUpdateDate() {
        return md5DigestUpdateDate;
    }

    public void setMd5DigestUpdateDate(Date md5DigestUpdateDate) {
        this.md5DigestUpdateDate = md5DigestUpdateDate;
    }
}

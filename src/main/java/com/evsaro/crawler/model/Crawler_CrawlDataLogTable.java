/*
 * JDO-persisted record of one crawl run for a site: its task and queue names, status and finished
 * flag, timestamps, and counters that the run fills in. CallbackTest checks that after a finished
 * crawl of two pages the log holds 2 in, 2 out, a data count of 2 and 0 exceptions. A log is read
 * as finished only once its in count equals its out count.
 */
package com.evsaro.crawler.model;

import java.util.Date;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * detachable lets a log loaded by a DAO be read by callers after the persistence manager is gone.
 */
@PersistenceCapable(detachable = "true")
public class Crawler_CrawlDataLogTable {
    /**
     * The datastore identity column assigns the id on insert. createLog returns it, and it is then
     * used as the counter key in its text form.
     */
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    private Long siteId;
    private String taskName;
    private String queueName;
    private Integer status;
    /**
     * A Boolean object, so it is null until set, and unboxing it in that state throws a
     * NullPointerException. Callers such as assertTrue(log.getIsFinished()) need it written first.
     */
    private Boolean isFinished;
    private Date createDate;
    private Date updateDate;
    private Date finishDate;
    /**
     * This counter and the ones that follow are Integer objects and may be null on a new record.
     * Readers call intValue only after a run has written them; for two fetched urls, in and out
     * both hold 2.
     */
    private Integer urlQueueIn;
    private Integer urlQueueOut;
    private Integer dataCount;
    private Integer deploySuccess;
    private Integer urlException;
    private Integer rulesError;
    private String rate;
    /**
     * Holds another log's id as a Long; no relation between the two rows is mapped here.
     */
    private Long dependId;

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

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Boolean getIsFinished() {
        return isFinished;
    }

    public void setIsFinished(Boolean isFinished) {
        this.isFinished = isFinished;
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

    public Date getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    public Integer getUrlQueueIn() {
        return urlQueueIn;
    }

    public void setUrlQueueIn(Integer urlQueueIn) {
        this.urlQueueIn = urlQueueIn;
    }

    public Integer getUrlQueueOut() {
        return urlQueueOut;
    }

    public void setUrlQueueOut(Integer urlQueueOut) {
        this.urlQueueOut = urlQueueOut;
    }

    public Integer getDataCount() {
        return dataCount;
    }

    public void setDataCount(Integer dataCount) {
        this.dataCount = dataCount;
    }

    public Integer getDeploySuccess() {
        return deploySuccess;
    }

    public void setDeploySuccess(Integer deploySuccess) {
        this.deploySuccess = deploySuccess;
    }

    public Integer getUrlException() {
        return urlException;
    }

    public void setUrlException(Integer urlException) {
        this.urlException = urlException;
    }

    public Integer getRulesError() {
        return rulesError;
    }

    public void setRulesError(Integer rulesError) {
        this.rulesError = rulesError;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public Long getDependId() {
        return dependId;
    }

    public void setDependId(Long dependId) {
        this.dependId = dependId;
    }
}

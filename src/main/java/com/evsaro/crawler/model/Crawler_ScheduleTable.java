/*
 * Keeps one schedule entry as a JDO-persisted row: the site id it belongs to, a schedule text,
 * task name, type, status, run mode, next and last run times, a description, and create and update
 * stamps. None of its methods compute times or change status; they only store what callers set.
 */
package com.evsaro.crawler.model;

import java.util.Date;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

@PersistenceCapable(detachable = "true")
public class Crawler_ScheduleTable {
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    /**
     * siteId is a plain Long rather than a reference, so loading a schedule does not load any site
     * row.
     */
    private Long siteId;
    /**
     * scheduleTime is free text that nothing here parses, so no format is enforced at this level.
     */
    private String scheduleTime;
    private String taskName;
    private String type;
    private String status;
    /**
     * runMode holds Integer codes with no meaning defined in this class; null means unset.
     */
    private Integer runMode;
    /**
     * nextTime is a Long number while lastTime is a Date, so the two cannot be compared directly
     * until one is converted to the other's form.
     */
    private Long nextTime;
    private Date lastTime;
    private String desc;
    /**
     * Both dates are left to callers; nothing here stamps them on insert or update.
     */
    private Date createDate;
    private Date updateDate;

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

    public String getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(String scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getRunMode() {
        return runMode;
    }

    public void setRunMode(Integer runMode) {
        this.runMode = runMode;
    }

    public Long getNextTime() {
        return nextTime;
    }

    public void setNextTime(Long nextTime) {
        this.nextTime = nextTime;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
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

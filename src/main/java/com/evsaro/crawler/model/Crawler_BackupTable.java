/*
 * Maps a backup record to a table through JDO annotations. It holds the site it belongs to, the
 * file name, a status, a remark and a creation date, and is otherwise a plain bean.
 */
package com.evsaro.crawler.model;

import java.util.Date;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * detachable lets loaded instances be read and changed after they leave the persistence manager,
 * and then be merged back.
 */
@PersistenceCapable(detachable = "true")
public class Crawler_BackupTable {
    /**
     * The datastore identity column assigns the id on insert, so a new instance has a null id
     * until it is stored.
     */
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    private Long siteId;
    private String filename;
    private String status;
    private String remark;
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

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}

/*
 * Stores one webhook URL and its creation time as a JDO-persisted row, with a key the caller
 * supplies.
 */
package com.evsaro.crawler.model;

import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.PrimaryKey;

@PersistenceCapable(detachable = "true")
public class Crawler_WebhooksTable {
    /**
     * No valueStrategy is set, so the datastore does not generate id, and callers must set a
     * unique id before making an instance persistent.
     */
    @PrimaryKey
    private Long id;
    /**
     * The URL column uses the same 2000-character width as the request URL.
     */
    @Column(length = 2000)
    private String url;
    private Date createDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}

/*
 * Holds one saved HTTP request setup as a JDO-persisted row: target URL, method, charset, user
 * agent, timeout, header text, post-parameter text, and create and update times. It has no logic
 * of its own. Callers fill it through setters, and the persistence layer assigns the key on insert
 * and stores each field as a column.
 */
package com.evsaro.crawler.model;

import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * detachable lets an instance leave its PersistenceManager and keep its loaded values, so it can
 * be edited outside a transaction and attached again to save the changes.
 */
@PersistenceCapable(detachable = "true")
public class Crawler_HttpInterTable {
    /**
     * IDENTITY leaves the key to the datastore's identity column, so id stays null on a new
     * instance until it is made persistent.
     */
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    private String name;
    /**
     * The column is widened to 2000 characters so long URLs with query strings fit, but values
     * longer than that still do not fit the column.
     */
    @Column(length = 2000)
    private String url;
    private String method;
    private String charset;
    private String userAgent;
    /**
     * This is an Integer rather than an int, so an unset timeout is stored as null instead of 0.
     */
    private Integer timeout;
    /**
     * headers and postParams map to CLOB columns, so their text is not bound by an ordinary string
     * column length; this class does not parse or check that text.
     */
    @Column(jdbcType = "CLOB")
    private String headers;
    @Column(jdbcType = "CLOB")
    private String postParams;
    /**
     * Both dates are set only by callers; nothing here fills them on insert or update.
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getHeaders() {
        return headers;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public String getPostParams() {
        return postParams;
    }

    public void setPostParams(String postParams) {
        this.postParams = postParams;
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

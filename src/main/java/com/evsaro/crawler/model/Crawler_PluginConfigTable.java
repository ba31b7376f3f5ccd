/*
 * Stores one block of property text for a named plugin against a site id, as a JDO-persisted row
 * with a datastore-generated key.
 */
package com.evsaro.crawler.model;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

@PersistenceCapable(detachable = "true")
public class Crawler_PluginConfigTable {
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    /**
     * siteId and pluginName are plain values, not object references, so loading this row never
     * loads another record and keeping them consistent is up to callers.
     */
    private Long siteId;
    private String pluginName;
    /**
     * This is kept as a CLOB so the property text can exceed a normal string column; its format is
     * not parsed here.
     */
    @Column(jdbcType = "CLOB")
    private String properties;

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

    public String getPluginName() {
        return pluginName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }
}

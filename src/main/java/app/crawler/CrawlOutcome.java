/*
 * JDO-persisted, detachable bean of per-site settings: an error threshold, flags for checking,
 * sharing, raising an exception and saving, a deploy id and a new status. The datastore generates
 * the id on insert, so a new object has a null id until it is persisted. The primitive flags start
 * as false, and the boxed threshold and status start as null.
 */
package app.crawler;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

/**
 * URL check settings of a site: how crawl errors of its urls are checked.
 */
@PersistenceCapable(detachable = "true")
public class CrawlOutcome {
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    /**
     * Boxed Integer, so an unset threshold is null rather than zero; callers must handle null
     * before unboxing.
     */
    private Integer errorThreshold;
    private boolean needsCheck;
    private Long deployId;
    private boolean shared;
    /**
     * A null value means no new status was set.
     */
    private Integer newStatus;
    private boolean triggerException;
    private boolean save;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getErrorThreshold() {
        return errorThreshold;
    }

    public void setErrorThreshold(Integer errorThreshold) {
        this.errorThreshold = errorThreshold;
    }

    /**
     * The accessor is named needsCheck rather than isNeedsCheck, so tools that follow the
     * JavaBeans is/get naming will not pair it with setNeedsCheck.
     */
    public boolean needsCheck() {
        return needsCheck;
    }

    public void setNeedsCheck(boolean needsCheck) {
        this.needsCheck = needsCheck;
    }

    public Long getDeployId() {
        return deployId;
    }

    public void setDeployId(Long deployId) {
        this.deployId = deployId;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public Integer getNewStatus() {
        return newStatus;
    }

    public void setNewStatus(Integer newStatus) {
        this.newStatus = newStatus;
    }

    public boolean isTriggerException() {
        return triggerException;
    }

    public void setTriggerException(boolean triggerException) {
        this.triggerException = triggerException;
    }

    public boolean isSave() {
        return save;
    }

    public void setSave(boolean save) {
        this.save = save;
    }
}

/*
 * Stores one queued entry as a JDO-persisted row: a queue key, a sequence number, a creation time
 * and a byte payload.
 */
package com.evsaro.crawler.model;

import java.util.Date;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

@PersistenceCapable(detachable = "true")
public class Crawler_QueueTaskTable {
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    private String queueKey;
    /**
     * seqNo is a nullable Long set by callers. This class neither assigns nor checks it, so
     * uniqueness and ordering within a queueKey depend on the code that writes it.
     */
    private Long seqNo;
    private Date createDate;
    /**
     * Putting data in the default fetch group loads the payload together with the other fields, so
     * it is present after detaching. The getter and setter pass the same array reference, so
     * changing the array afterwards changes this object's payload.
     */
    @Persistent(defaultFetchGroup = "true")
    private byte[] data;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getQueueKey() {
        return queueKey;
    }

    public void setQueueKey(String queueKey) {
        this.queueKey = queueKey;
    }

    public Long getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(Long seqNo) {
        this.seqNo = seqNo;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}

/*
 * Stores a named queue's settings as a JDO-persisted row: rate, rate unit, concurrency cap and a
 * count. It also carries two in-memory values that are never written to the datastore. It can be
 * built empty by the persistence layer or filled at once through the six-argument constructor.
 */
package com.evsaro.crawler.model;

import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

@PersistenceCapable(detachable = "true")
public class Crawler_QueueTable {
    @PrimaryKey
    @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
    private Long id;
    private String name;
    private Integer rate;
    private String rateUnit;
    private Integer maxConcurrent;
    /**
     * num is a primitive int, so it is never null and starts at 0 on a new instance.
     */
    private int num;
    @NotPersistent
    private int sec;
    @NotPersistent
    private Integer size;

    /**
     * JDO creates loaded instances through a no-argument constructor, and declaring the
     * six-argument one would otherwise remove the implicit one.
     */
    public Crawler_QueueTable() {
    }

    /**
     * num is taken as an Integer here so a nullable value can be passed in even though the field
     * is a primitive.
     */
    public Crawler_QueueTable(Long id, String name, Integer rate, String rateUnit, Integer maxConcurrent, Integer num) {
        this.id = id;
        this.name = name;
        this.rate = rate;
        this.rateUnit = rateUnit;
        this.maxConcurrent = maxConcurrent;
        // Unboxing null into the int field would throw a NullPointerException, so null becomes 0.
        // For example, num = null gives getNum() = 0, and num = 5 gives 5.
        this.num = num == null ? 0 : num;
    }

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

    public Integer getRate() {
        return rate;
    }

    public void setRate(Integer rate) {
        this.rate = rate;
    }

    public String getRateUnit() {
        return rateUnit;
    }

    public void setRateUnit(String rateUnit) {
        this.rateUnit = rateUnit;
    }

    public Integer getMaxConcurrent() {
        return maxConcurrent;
    }

    public void setMaxConcurrent(Integer maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getSec() {
        return sec;
    }

    public void setSec(int sec) {
        this.sec = sec;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }
}

/*
 * Holds the fields for adding or updating a queue, set once in the constructor with no checks. All
 * six are reference types, so any of them may be null.
 */
package app.crawler;

/**
 * Fields of a queue to add or update.
 */
public class QueueParams {

    private final Long id;
    private final String name;
    /**
     * The rate count and unit are kept apart here, unlike QueueInfo, which takes them as one
     * "N/unit" string.
     */
    private final Integer rate;
    private final String rateUnit;
    private final Integer maxConcurrent;
    private final Integer num;

    public QueueParams(Long id, String name, Integer rate, String rateUnit, Integer maxConcurrent, Integer num) {
        this.id = id;
        this.name = name;
        this.rate = rate;
        this.rateUnit = rateUnit;
        this.maxConcurrent = maxConcurrent;
        this.num = num;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getRate() {
        return rate;
    }

    public String getRateUnit() {
        return rateUnit;
    }

    public Integer getMaxConcurrent() {
        return maxConcurrent;
    }

    public Integer getNum() {
        return num;
    }
}

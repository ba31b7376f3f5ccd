/*
 * Holds one queue's settings, identified by name: getKey, equals and hashCode all use only the
 * name. setRateConfig parses "N/unit" into a count num and a period sec in seconds and stores a
 * normalised string. This class has no setters for the enabled, deleted, hidden, persistent, limit
 * and group fields.
 */
package app.crawler;

/**
 * A configured task queue: its name (the key), rate "N/unit" and concurrency.
 */
public class QueueInfo {

    private String name;
    /**
     * These defaults match num 1 and sec 1, one task per second, until setRateConfig runs.
     */
    private String rateConfig = "1/s";
    private int num = 1;
    private int sec = 1;
    private Integer maxConcurrent = 1;
    private boolean enabled = true;
    private boolean deleted;
    private boolean hidden;
    private boolean persistent = true;
    private int limit;
    private String groupKey;

    public String getKey() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRateConfig() {
        return rateConfig;
    }

    /**
     * Sets the rate "N/unit", unit one of s, m, h, d.
     */
    public void setRateConfig(String rateConfig) {
        // Exactly one '/' is required; " 5 / m " is accepted because both parts are trimmed.
        String[] parts = rateConfig.trim().split("/");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid queue rate: " + rateConfig);
        }
        String unit = parts[1].trim();
        if ("s".equals(unit)) {
            sec = 1;
        } else if ("m".equals(unit)) {
            sec = 60;
        } else if ("h".equals(unit)) {
            sec = 3600;
        } else if ("d".equals(unit)) {
            sec = 86400;
        } else {
            throw new IllegalArgumentException("Invalid queue rate unit: " + rateConfig);
        }
        num = Integer.parseInt(parts[0].trim());
        // Stores the normalised form, so " 05 / h " becomes "5/h" with num 5 and sec 3600.
        this.rateConfig = num + "/" + unit;
    }

    public int getNum() {
        return num;
    }

    public int getSec() {
        return sec;
    }

    /**
     * The runner's period: it takes up to getNum() tasks per tick.
     */
    public long getIntervalSeconds() {
        // Equals sec for every unit setRateConfig accepts; max only lifts values below one.
        return Math.max(1, sec);
    }

    public Integer getMaxConcurrent() {
        return maxConcurrent;
    }

    public void setMaxConcurrent(Integer maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * A deleted queue counts as disabled even when enabled is true.
     */
    public boolean isDisabled() {
        return !enabled || deleted;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public int getLimit() {
        return limit;
    }

    public String getGroupKey() {
        return groupKey;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof QueueInfo)) {
            return false;
        }
        String key = ((QueueInfo) other).getKey();
        // Compares this name with the other queue's key, which is also its name, so two queues
        // with equal names are equal whatever their rates.
        return name == null ? key == null : name.equals(key);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}

/*
 * Keeps three maps of lock-free counters in memory: counts keyed by a flag and a key joined with
 * '>', totals keyed by the flag alone, and in-flight counts keyed by log id. A counter is created
 * on its first add with putIfAbsent, so threads that add to the same new key at once all share one
 * counter. Reads of an unknown key return zero and create nothing. cancel removes an in-flight
 * counter only after it has fallen to zero or below.
 */
package app.crawler;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * In-memory, thread-safe counters: per (flag, key), per flag total, and in-flight callbacks per log.
 */
public class CounterCache {

    private final ConcurrentMap<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();

    private final ConcurrentMap<String, AtomicInteger> totals = new ConcurrentHashMap<String, AtomicInteger>();

    private final ConcurrentMap<Long, AtomicLong> inFlight = new ConcurrentHashMap<Long, AtomicLong>();

    public void addCount(int delta, String flag, String key) {
        // The map key joins flag and key with '>', so flag FE and key 42 give "FE>42"; getCount
        // must build the same string.
        counter(counts, flag + ">" + key).addAndGet(delta);
    }

    public Integer getCount(String flag, String key) {
        AtomicInteger count = counts.get(flag + ">" + key);
        return count == null ? 0 : count.get();
    }

    public void addTotal(int delta, String flag) {
        counter(totals, flag).addAndGet(delta);
    }

    public Integer getTotal(String flag) {
        AtomicInteger total = totals.get(flag);
        return total == null ? 0 : total.get();
    }

    /**
     * Same get-or-create steps as counter, but for the Long-keyed map of in-flight counts.
     */
    public void addCount(Long logId, int delta) {
        AtomicLong count = inFlight.get(logId);
        if (count == null) {
            AtomicLong created = new AtomicLong();
            // If another thread inserted first, putIfAbsent returns that thread's counter and the
            // new one is dropped, so no delta is lost.
            count = inFlight.putIfAbsent(logId, created);
            if (count == null) {
                count = created;
            }
        }
        count.addAndGet(delta);
    }

    public Long getCount(Long logId) {
        AtomicLong count = inFlight.get(logId);
        return count == null ? 0L : count.get();
    }

    /**
     * Drops the in-flight entry of a log that has nothing in flight any more.
     */
    public void cancel(Long logId) {
        // A null log id is skipped here, because ConcurrentHashMap.get rejects null keys.
        AtomicLong count = logId == null ? null : inFlight.get(logId);
        if (count != null && count.get() <= 0) {
            // The two-argument remove deletes the entry only while the map still holds this same
            // counter object.
            inFlight.remove(logId, count);
        }
    }

    /**
     * Get-or-create shared by the counts and totals maps; it handles the insert race the same way
     * as the in-flight add.
     */
    private static AtomicInteger counter(ConcurrentMap<String, AtomicInteger> map, String key) {
        AtomicInteger count = map.get(key);
        if (count == null) {
            AtomicInteger created = new AtomicInteger();
            count = map.putIfAbsent(key, created);
            if (count == null) {
                count = created;
            }
        }
        return count;
    }
}

/*
 * Accumulates per-site counters in memory and later adds them onto the persisted site row.
 * updateStats adds four counts into the buffer entry of a site and ignores a null site id. flush
 * takes the entries out of the buffer under its lock, then loads, increments and merges each site
 * row outside that lock. Updates that arrive during the database work go into fresh entries for
 * the next flush. Sums of a site whose row no longer loads are dropped.
 */
package app.crawler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.evsaro.crawler.model.Crawler_SiteTable;

/**
 * Buffers the counts of finished logs per site and adds them to the site rows on flush.
 */
public class SiteStats {

    private final AppContext context;

    /**
     * Per site id, the running sums of urls out, data count, fetch errors and rule errors, in that
     * index order, which flush relies on.
     */
    private final Map<Long, int[]> buffer = new HashMap<Long, int[]>();

    public SiteStats(AppContext context) {
        this.context = context;
    }

    public void updateStats(Long siteId, Integer urlsOut, Integer dataCount, Integer fetchErrors, Integer ruleErrors) {
        if (siteId == null) {
            return;
        }
        synchronized (buffer) {
            int[] sums = buffer.get(siteId);
            if (sums == null) {
                sums = new int[4];
                buffer.put(siteId, sums);
            }
            sums[0] += value(urlsOut);
            sums[1] += value(dataCount);
            sums[2] += value(fetchErrors);
            sums[3] += value(ruleErrors);
        }
    }

    /**
     * A null siteId flushes every buffered site, otherwise only that one. Entries are removed
     * before writing, so each sum is added once; e.g. sums {3,1,0,2} on a row with crawlCount 10,
     * errorCount null end as crawlCount 13, errorCount 2. The method lock serialises whole
     * flushes, so two flushes never load and merge the same row at once.
     */
    public synchronized void flush(Long siteId) {
        Map<Long, int[]> pending = new HashMap<Long, int[]>();
        synchronized (buffer) {
            List<Long> ids = new ArrayList<Long>();
            if (siteId == null) {
                ids.addAll(buffer.keySet());
            } else if (buffer.containsKey(siteId)) {
                ids.add(siteId);
            }
            for (Long id : ids) {
                pending.put(id, buffer.remove(id));
            }
        }
        PersistenceGateway persistence = context.getPersistence();
        for (Map.Entry<Long, int[]> entry : pending.entrySet()) {
            try {
                Crawler_SiteTable site = persistence.loadOneOrNull(Crawler_SiteTable.class, entry.getKey());
                if (site == null) {
                    continue;
                }
                int[] sums = entry.getValue();
                site.setCrawlCount(value(site.getCrawlCount()) + sums[0]);
                site.setDataCount(value(site.getDataCount()) + sums[1]);
                site.setExceptionCount(value(site.getExceptionCount()) + sums[2]);
                site.setErrorCount(value(site.getErrorCount()) + sums[3]);
                persistence.mergeObject(site);
            } catch (RuntimeException e) {
                ErrorLog.logError("Site statistics not saved for site " + entry.getKey(), e);
            }
        }
    }

    private static int value(Integer count) {
        return count == null ? 0 : count.intValue();
    }
}

/*
 * Keeps dates under the single map key LOG_DATE in the context's cache store, one entry for each
 * log id string.
 */
package app.crawler;

import java.util.Date;

/**
 * Finish dates of crawl-data logs, by log id.
 */
public class DateCache extends AbstractCacheStore {

    public DateCache(AppContext context) {
        super(context.getCacheStore());
    }

    @Override
    public String getCacheKey() {
        return "LOG_DATE";
    }

    /**
     * Returns the stored value as a plain Object; callers must cast it.
     */
    public Object getDate(String logId) {
        return getStore().getMapValueObject(getCacheKey(), logId);
    }

    public void putDate(String logId, Date date) {
        getStore().putMapValue(getCacheKey(), logId, date);
    }
}

/*
 * Stores a site id per log id in the cache map "LOG_PARENT". getParent returns the raw stored
 * object, so callers cast it themselves.
 */
package app.crawler;

/**
 * Site ids of crawl-data logs, by log id.
 */
public class ParentCache extends AbstractCacheStore {

    public ParentCache(AppContext context) {
        super(context.getCacheStore());
    }

    @Override
    public String getCacheKey() {
        return "LOG_PARENT";
    }

    public Object getParent(String logId) {
        return getStore().getMapValueObject(getCacheKey(), logId);
    }

    public void putParent(String logId, Long siteId) {
        getStore().putMapValue(getCacheKey(), logId, siteId);
    }
}

/*
 * Builds the date, child and parent caches from one context and keeps them together.
 */
package app.crawler;

/**
 * The caches of crawl-data log dates, children and parents.
 */
public class CacheSet {

    private final DateCache dateCache;

    private final ChildCache childCache;

    private final ParentCache parentCache;

    public CacheSet(AppContext context) {
        dateCache = new DateCache(context);
        childCache = new ChildCache(context);
        parentCache = new ParentCache(context);
    }

    public DateCache getDateCache() {
        return dateCache;
    }

    public ChildCache getChildCache() {
        return childCache;
    }

    public ParentCache getParentCache() {
        return parentCache;
    }

    /**
     * Deletes each cache's whole key from its store, dropping all of that cache's entries at once
     * rather than item by item.
     */
    public void runCleanup() {
        dateCache.getStore().delete(dateCache.getCacheKey());
        childCache.getStore().delete(childCache.getCacheKey());
        parentCache.getStore().delete(parentCache.getCacheKey());
    }
}

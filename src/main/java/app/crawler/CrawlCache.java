/*
 * Holds one Boolean flag per site id in the shared cache store, under keys built by toKey, and
 * uses it as a crawl lock. tryLock sets the flag to true when it is not already set, release sets
 * it back to false, and remove deletes the entry. The lock-related methods are synchronized on
 * this instance, while exists, setMark, getMark and remove are not.
 */
package app.crawler;

/**
 * Crawl caching of site. Keeps a boolean flag for each site id.
 */
public final class CrawlCache extends AbstractCacheStore {

    private AppContext context;

    public boolean exists(Long key) {
        String code = toKey(key);
        // This is still true after release, because release stores false rather than deleting the
        // entry.
        return getStore().contains(code);
    }

    public CrawlCache(AppContext context) {
        super(context.getCacheStore());
        this.context = context;
    }

    public synchronized boolean isMarked(Long key) {
        String code = toKey(key);
        // A missing entry and a stored false both count as unmarked.
        Boolean b = (Boolean) getStore().get(code);
        if (b != null && b.booleanValue()) {
            return true;
        }
        return false;
    }

    /**
     * Acquire the lock of a crawl data.
     * 
     * @param key
     *            The site id of any data.
     * @return True if acquisition of a lock has succeeded and otherwise false.
     */
    public synchronized boolean tryLock(Long key) {
        String code = toKey(key);
        CacheStore store = getStore();
        // isMarked is synchronized too, and the call re-enters the monitor this thread already
        // holds.
        if (isMarked(key)) {
            return false;
        }
        VersionToken cacheEntry = store.getVersionToken(code);
        // When the store has no version token for the key, the flag is written directly with an
        // unconditional put.
        if (cacheEntry == null) {
            store.put(code, true);
            return true;
        }
        cacheEntry.setChangeListener(new VersionToken.Listener() {

            @Override
            public void onChange(String key, Object object) {
                store.put(key, object);
            }
        });
        // The flag is written only if the entry's version still matches the token. When the
        // version does not match, the method returns false without retrying.
        if (store.putIfVersionMatches(code, cacheEntry, true)) {
            return true;
        }
        return false;
    }

    public synchronized boolean release(Long siteId) {
        String key = toKey(siteId);
        getStore().put(key, false);
        return true;
    }

    public void setMark(Long key, Boolean b) {
        String code = toKey(key);
        getStore().put(code, b);
    }

    public Boolean getMark(Long key) {
        String code = toKey(key);
        return (Boolean) getStore().get(code);
    }

    @Override
    public String getCacheKey() {
        return ClientType.SLC.name();
    }

    public boolean isEnabled() {
        return context.isCacheEnabled();
    }

    public boolean remove(Long key) {
        String code = toKey(key);
        // Returns true only when the store reports that at least one entry was deleted.
        return getStore().delete(code) > 0;
    }
}

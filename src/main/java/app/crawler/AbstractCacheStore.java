package app.crawler;

/**
 * Base of the caches kept in a {@link CacheStore} under their own cache key.
 */
public abstract class AbstractCacheStore {

    private final CacheStore store;

    protected AbstractCacheStore(CacheStore store) {
        this.store = store;
    }

    public CacheStore getStore() {
        return store;
    }

    public abstract String getCacheKey();

    protected String toKey(Long id) {
        return getCacheKey() + "_" + id;
    }
}

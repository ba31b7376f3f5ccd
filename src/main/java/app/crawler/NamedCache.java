/*
 * A typed view of one named map in the shared cache store. Each method passes the fixed name and a
 * key through to the store.
 */
package app.crawler;

import java.util.Map;

/**
 * One named map in the cache store.
 *
 * @param <V> the type of the cached values
 */
public class NamedCache<V> extends AbstractCacheStore {

    private final String name;

    public NamedCache(CacheStore store, String name) {
        super(store);
        this.name = name;
    }

    @Override
    public String getCacheKey() {
        return name;
    }

    public boolean containsKey(String key) {
        return getStore().mapHasKey(name, key);
    }

    @SuppressWarnings("unchecked")
    public V get(String key) {
        // The cast is unchecked and erased, so a value of another type fails only where the caller
        // uses it as V.
        return (V) getStore().getMapValueObject(name, key);
    }

    public void put(String key, V value) {
        getStore().putMapValue(name, key, value);
    }

    public void evict(String key) {
        getStore().removeMapKey(name, key);
    }

    /**
     * Removes every key that starts with the site id and '>'; for site 7 it drops "7>abc" but
     * keeps "71>abc". A map the store does not have is a no-op.
     */
    public void evict(Long siteId) {
        Map<String, Object> map = getStore().getNamedMap(name);
        if (map == null) {
            return;
        }
        String prefix = siteId + ">";
        for (String key : map.keySet()) {
            if (key.startsWith(prefix)) {
                getStore().removeMapKey(name, key);
            }
        }
    }
}

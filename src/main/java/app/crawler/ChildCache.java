/*
 * Keeps, for each parent log id, the list of its child log ids as one map entry under the
 * LOG_CHILD key. Entries are keyed by the parent id's text.
 */
package app.crawler;

import java.util.ArrayList;
import java.util.List;

/**
 * Child log ids of crawl-data logs, by parent log id.
 */
public class ChildCache extends AbstractCacheStore {

    public ChildCache(AppContext context) {
        super(context.getCacheStore());
    }

    @Override
    public String getCacheKey() {
        return "LOG_CHILD";
    }

    /**
     * Returns null when the parent has no entry; parent must not be null.
     */
    @SuppressWarnings("unchecked")
    public synchronized List<Long> getChildIds(Long parent) {
        return (List<Long>) getStore().getMapValueObject(getCacheKey(), parent.toString());
    }

    /**
     * Read, append and write back run under this instance's lock, so two concurrent adds through
     * it cannot lose a child. A repeated child id is added again.
     */
    public synchronized void putChild(Long parent, Long child) {
        List<Long> ids = getChildIds(parent);
        if (ids == null) {
            ids = new ArrayList<Long>();
        }
        ids.add(child);
        getStore().putMapValue(getCacheKey(), parent.toString(), ids);
    }

    public synchronized void removeChildren(Long parent) {
        getStore().removeMapKey(getCacheKey(), parent.toString());
    }
}

/*
 * Creates spiders and keeps the last failure message per spider name until reset clears them all,
 * as the SPIDER_RESET task does. create returns a new HttpSpider whatever name it is given.
 */
package app.crawler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out spiders and records the last failure of each.
 */
public class SpiderPool {
    private final AppContext context;
    private final Map<String, String> failures = new ConcurrentHashMap<String, String>();

    public SpiderPool(AppContext context) {
        this.context = context;
    }

    public Spider create(String name) {
        return new HttpSpider(context);
    }

    public void markFailed(Spider spider, String message) {
        // A null message is stored as an empty string, since ConcurrentHashMap rejects null
        // values.
        failures.put(spider.getName(), message == null ? "" : message);
    }

    public Map<String, String> getFailures() {
        // Returns a copy, so the caller holds a snapshot that later failures or a reset do not
        // change.
        return new HashMap<String, String>(failures);
    }

    public void reset() {
        failures.clear();
    }
}

package app.crawler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * HTTP sessions of the spiders: one cookie store per site that keeps its session.
 */
public class SessionFactory {
    private final Map<Long, BasicCookieStore> sessions = new ConcurrentHashMap<Long, BasicCookieStore>();

    public Object buildSession(Long siteId, Integer sessionMode) {
        if (sessionMode == null || sessionMode.intValue() <= 0) {
            return null;
        }
        BasicCookieStore store = sessions.get(siteId);
        if (store == null) {
            sessions.putIfAbsent(siteId, new BasicCookieStore());
            store = sessions.get(siteId);
        }
        return store;
    }
}

/*
 * Creates four named caches over the application's single cache store and hands them out.
 * invalidateSite clears what these caches hold for one site.
 */
package app.crawler;

import java.util.List;
import java.util.Map;

/**
 * The named caches of deploys, HTTP interfaces and webhooks.
 */
public class CacheManager {

    private final NamedCache<List<DeployInfo>> deployListCache;

    private final NamedCache<DeployInfo> deployInfoCache;

    private final NamedCache<String> httpInterCache;

    private final NamedCache<WebhookCacheEntry> webhookCache;


    /**
     * All four caches share one store and differ only in their name, which keeps their entries
     * apart.
     */
    public CacheManager(AppContext context) {
        CacheStore store = context.getCacheStore();
        deployListCache = new NamedCache<List<DeployInfo>>(store, "DEPLOY_LIST");
        deployInfoCache = new NamedCache<DeployInfo>(store, "DEPLOY_INFO");
        httpInterCache = new NamedCache<String>(store, "HTTP_INTER");
        webhookCache = new NamedCache<WebhookCacheEntry>(store, "WEBHOOK");
    }

    public NamedCache<List<DeployInfo>> getDeployListCache() {
        return deployListCache;
    }

    public NamedCache<DeployInfo> getDeployInfoCache() {
        return deployInfoCache;
    }

    public NamedCache<String> getHttpInterCache() {
        return httpInterCache;
    }

    public NamedCache<WebhookCacheEntry> getWebhookCache() {
        return webhookCache;
    }

    /**
     * Fills the caches that the listener refreshes; the caches are filled at start.
     */
    public void addListener(CacheRefreshListener listener) {
        // The listener runs at once and is not kept, so later refreshes do not call it again.
        listener.onRefresh();
    }

    /**
     * siteId must not be null. The webhook entry is keyed by the id's text and the deploy list by
     * the id itself. Deploy infos are not keyed by site, so the whole map is scanned and each
     * entry whose DeployInfo has this site id is evicted.
     */
    public void invalidateSite(Long siteId) {
        webhookCache.evict(siteId.toString());
        deployListCache.evict(siteId);
        Map<String, Object> infos = deployInfoCache.getStore().getNamedMap(deployInfoCache.getCacheKey());
        // When no map exists under the deploy-info key, there is nothing to scan.
        if (infos == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : infos.entrySet()) {
            if (siteId.equals(((DeployInfo) entry.getValue()).getSiteId())) {
                deployInfoCache.evict(entry.getKey());
            }
        }
    }
}

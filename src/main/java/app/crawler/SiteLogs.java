/*
 * Keeps one integer offset per site in the shared cache store, as one map stored under the key
 * SITE_LOGS and keyed by the site id as text; a site with no entry reads as 0.
 */
package app.crawler;

/**
 * The stored URL refresh offset of each site.
 */
public class SiteLogs extends AbstractCacheStore {

    public SiteLogs(AppContext context) {
        super(context.getCacheStore());
    }

    @Override
    public String getCacheKey() {
        return "SITE_LOGS";
    }

    public int getCount(Long siteId) {
        Integer offset = (Integer) getStore().getMapValueObject(getCacheKey(), siteId.toString());
        return offset == null ? 0 : offset.intValue();
    }

    public void setCrawlCount(Long siteId, int offset) {
        getStore().putMapValue(getCacheKey(), siteId.toString(), Integer.valueOf(offset));
    }
}

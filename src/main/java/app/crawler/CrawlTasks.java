package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

/**
 * Prepares the per-site state before a fetch: the cache key of the site's rules.
 */
public class CrawlTasks {
    private final AppContext context;

    public CrawlTasks(AppContext context) {
        this.context = context;
    }

    public void run(Crawler_SiteTable site, Long unused) {
        if (site.getCacheMd5Digest() == null) {
            site.setCacheMd5Digest(SignatureUtil.sign(site.getRulesJson() + site.getRulesVerId()));
            context.getPersistence().mergeObject(site);
        }
    }
}

package app.crawler;

/**
 * Reads the url check settings of sites.
 */
public class UrlCheckDao {
    private AppContext context;

    public UrlCheckDao(AppContext context) {
        this.context = context;
    }

    public CrawlOutcome findById(Long id) {
        return context.getPersistence().loadOneOrNull(CrawlOutcome.class, id);
    }
}

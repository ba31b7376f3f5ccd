package app.crawler;

/**
 * Hands out the executor that saves posted crawl tasks.
 */
public class CrawlerFactory {
    private final CrawlExecutor executor;

    public CrawlerFactory(AppContext context) {
        this.executor = new CrawlExecutor(context);
    }

    public CrawlExecutor getExecutor() {
        return executor;
    }
}

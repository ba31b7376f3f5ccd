package app.crawler;

/**
 * Page status reported by a spider.
 */
public final class CrawlStatus {
    public static final int NEXT_PAGE = 1;
    public static final int ERROR = 2;
    public static final int SAVE = 3;
    public static final int STOP = 4;

    private CrawlStatus() {
    }
}

package app.crawler;

/**
 * Cached webhook of a site.
 */
public class WebhookCacheEntry {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

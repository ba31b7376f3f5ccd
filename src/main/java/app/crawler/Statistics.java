/*
 * Builds one SiteStats at construction and returns that same instance to every caller, so all
 * updates share one buffer.
 */
package app.crawler;

/**
 * Holder of the statistics services.
 */
public class Statistics {

    private final SiteStats siteStats;

    public Statistics(AppContext context) {
        siteStats = new SiteStats(context);
    }

    public SiteStats getSiteStats() {
        return siteStats;
    }
}

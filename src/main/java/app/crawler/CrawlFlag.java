package app.crawler;

/**
 * Counters kept per crawl data log (IN, OUT, FD, PS, FE, ERRS), per site (CU, DAU, CDL) and in total.
 */
public enum CrawlFlag {
    IN, OUT, FD, PS, FE, ERRS, CDL, CD, CU, DAU
}

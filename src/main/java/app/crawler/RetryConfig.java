package app.crawler;

/**
 * Retry settings of fetches.
 */
public final class RetryConfig {
    /** The url status written when the retries of a fetch are used up. */
    public static final Integer DEFAULT_RETRY = CrawlStatus.ERROR;

    /**
     * Holds only a constant, and the private constructor keeps the class from being instantiated.
     */
    private RetryConfig() {
    }
}

package app.crawler;

/**
 * Kinds of queued messages.
 */
public enum MessageType {
    CRAWL_URL, BACKUP
}

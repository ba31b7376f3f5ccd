/*
 * The single category that LogWriter prints by name into each crawl log line.
 */
package app.crawler;

public enum LogCategory {
    DATA_CRAWL
}

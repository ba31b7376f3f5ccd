/*
 * The levels that LogWriter prints by name into each log line.
 */
package app.crawler;

public enum LogLevel {
    INFO, SUCCESS, FAILURE
}

/*
 * Static wrapper over commons-logging that writes every message under the AppLog category, so
 * callers need no logger of their own.
 */
package app.crawler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Application log.
 */
public final class AppLog {
    private static final Log log = LogFactory.getLog(AppLog.class);

    private AppLog() {
    }

    public static void debug(String message) {
        log.debug(message);
    }

    public static void info(String message) {
        log.info(message);
    }

    public static void warn(String message) {
        log.warn(message);
    }

    public static void error(String message) {
        log.error(message);
    }

    public static void error(String message, Throwable ex) {
        log.error(message, ex);
    }

    /**
     * Logs at info level, exactly like info.
     */
    public static void logStatus(String message) {
        log.info(message);
    }
}

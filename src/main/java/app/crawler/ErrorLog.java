/*
 * Static wrappers that send errors, with their stack traces, to one commons-logging log at error
 * level.
 */
package app.crawler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Log of errors.
 */
public final class ErrorLog {
    private static final Log log = LogFactory.getLog(ErrorLog.class);

    private ErrorLog() {
    }

    public static void logError(Throwable ex) {
        // Uses the exception's own message as the log text; that message may be null.
        log.error(ex.getMessage(), ex);
    }

    public static void logError(String message, Throwable ex) {
        log.error(message, ex);
    }
}

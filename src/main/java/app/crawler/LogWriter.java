/*
 * Formats each write call as one timestamped line, keeps it in an in-memory list and echoes it to
 * the debug log; drain hands back all buffered lines and empties the list.
 */
package app.crawler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The crawl log of the sites: buffered lines, taken by {@link #drain()}.
 */
public class LogWriter {
    private final List<String> lines = new ArrayList<String>();

    public void write(Long siteId, String client, String url, LogCategory category, LogLevel level, String msg) {
        // A new SimpleDateFormat is made on each call because that class is not thread-safe and
        // the lock covers only the list.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level + " " + category
            + " site=" + siteId + " client=" + client + " url=" + url + " " + msg;
        synchronized (lines) {
            lines.add(line);
        }
        AppLog.debug(line);
    }

    public List<String> drain() {
        synchronized (lines) {
            // Copying and clearing under one lock means a line written meanwhile is neither lost
            // nor returned twice.
            List<String> result = new ArrayList<String>(lines);
            lines.clear();
            return result;
        }
    }
}

/*
 * Describes one url fetch as a serializable value. The constructor fixes the spider, url, headers,
 * counters and retry state, and only siteId, baseUrl, cacheKey and the session can change
 * afterwards. The session is transient, so it is dropped when the request is written with Java
 * serialization and reads back as null; the other fields survive the round trip.
 */
package app.crawler;

import java.io.Serializable;
import java.util.List;

/**
 * One fetch of a url, queued and run by a spider.
 */
public class FetchRequest implements Serializable {
    /**
     * Part of the Java serialization check: a different value makes requests serialized with this
     * one unreadable, so change it only together with an incompatible field change.
     */
    private static final long serialVersionUID = 1L;

    private final String spiderName;
    /**
     * Stored by reference, so later changes to the caller's list or its arrays show through
     * getHeaders.
     */
    private final List<String[]> headers;
    private final Long urlId;
    private final String originalUrl;
    private final String url;
    private final String callback;
    private final Integer pageTimes;
    private final boolean urlChanged;
    private final Long logId;
    private final int currentCount;
    private final int outCount;
    private final int exceptionTimes;
    private final int phase;
    private final String taskName;
    private final String lastError;
    private final boolean isFirstReturn;
    private final String nextUrl;
    private final int extra;
    private final boolean shareUrl;
    private final int delay;
    private final int countRows;
    private final int fetchTimes;
    private Long siteId;
    private String baseUrl;
    private String cacheKey;
    /**
     * Transient, so it is not part of the serialized form; code must set it again after a request
     * is read back.
     */
    private transient Object session;

    /**
     * Many neighbouring parameters share a type (ints, booleans and Strings), so a swapped
     * argument still compiles. Keep call sites in this exact order.
     */
    public FetchRequest(String spiderName, List<String[]> headers, Long urlId, String originalUrl, String url,
        String callback, Integer pageTimes, boolean urlChanged, Long logId, int currentCount, int outCount,
        int exceptionTimes, int phase, String taskName, String lastError, boolean isFirstReturn, String nextUrl,
        int extra, boolean shareUrl, Integer delay, int countRows, int fetchTimes) {
        this.spiderName = spiderName;
        this.headers = headers;
        this.urlId = urlId;
        this.originalUrl = originalUrl;
        this.url = url;
        this.callback = callback;
        // Kept as the boxed Integer, so unlike delay a null page number stays null.
        this.pageTimes = pageTimes;
        this.urlChanged = urlChanged;
        this.logId = logId;
        this.currentCount = currentCount;
        this.outCount = outCount;
        this.exceptionTimes = exceptionTimes;
        this.phase = phase;
        this.taskName = taskName;
        this.lastError = lastError;
        this.isFirstReturn = isFirstReturn;
        this.nextUrl = nextUrl;
        this.extra = extra;
        this.shareUrl = shareUrl;
        // A null delay becomes 0; for example, Integer null gives 0 and Integer 5 gives 5, so
        // getDelay never returns null.
        this.delay = delay == null ? 0 : delay.intValue();
        this.countRows = countRows;
        this.fetchTimes = fetchTimes;
    }

    public String getSpiderName() {
        return spiderName;
    }

    public List<String[]> getHeaders() {
        return headers;
    }

    /** The crawl url id. */
    public Long getUrlId() {
        return urlId;
    }

    /** The original url. */
    public String getOriginalUrl() {
        return originalUrl;
    }

    /** The url to fetch. */
    public String getUrl() {
        return url;
    }

    /** The callback. */
    public String getCallback() {
        return callback;
    }

    /** The page number. */
    public Integer getPageTimes() {
        return pageTimes;
    }

    public boolean isUrlChanged() {
        return urlChanged;
    }

    /** The crawl data log id. */
    public Long getLogId() {
        return logId;
    }

    /** The current count. */
    public int getCurrentCount() {
        return currentCount;
    }

    /** The out count. */
    public int getOutCount() {
        return outCount;
    }

    /** The number of failed attempts. */
    public int getRetryCount() {
        // Named for retries but returns exceptionTimes, the value passed as the twelfth
        // constructor argument.
        return exceptionTimes;
    }

    public int getPhase() {
        return phase;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getLastError() {
        return lastError;
    }

    /** Whether this is the first return of the url. */
    public boolean isFirstReturn() {
        return isFirstReturn;
    }

    public String getNextUrl() {
        return nextUrl;
    }

    public int getExtra() {
        return extra;
    }

    /** Whether the url is shared with an origin site. */
    public boolean isShareUrl() {
        return shareUrl;
    }

    public Integer getDelay() {
        return delay;
    }

    public int getCountRows() {
        return countRows;
    }

    public int getFetchTimes() {
        return fetchTimes;
    }

    public Long getSiteId() {
        return siteId;
    }

    /**
     * The constructor leaves siteId, baseUrl and cacheKey null, and they are the only serialized
     * fields that may change after construction.
     */
    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public Object getSession() {
        return session;
    }

    public void setSession(Object session) {
        this.session = session;
    }
}

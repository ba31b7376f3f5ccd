/*
 * Plain holder of one stored interface's request settings. It is filled through setters and read
 * through getters with no checks, and every field starts null.
 */
package app.crawler;

import java.util.List;
import java.util.Map;

/**
 * Request settings of a stored HTTP interface.
 */
public class HttpRequestInfo {
    private String method;
    private String encoding;
    private String userAgent;
    private Integer timeout;
    private Map<String, String> headers;
    /**
     * Each array is one POST parameter; this class does not check the array layout, and the list
     * keeps order and repeated names.
     */
    private List<String[]> postParams;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns the stored map itself, not a copy, so a caller that changes it changes this object.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public List<String[]> getPostParams() {
        return postParams;
    }

    public void setPostParams(List<String[]> postParams) {
        this.postParams = postParams;
    }
}

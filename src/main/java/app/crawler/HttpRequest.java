/*
 * Carries the settings of one request for HttpService as a mutable bean. Only the client is fixed
 * at construction. Every other value may stay null, in which case HttpService uses its defaults or
 * skips that step.
 */
package app.crawler;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * One HTTP request for {@link HttpService}.
 */
public class HttpRequest {
    /**
     * May be null; HttpService then falls back to the shared client from HttpClientHolder.
     */
    private final CloseableHttpClient client;
    /**
     * Null or empty means UTF-8, both for the sent parameters and for the response body.
     */
    private String encoding;
    private String url;
    private Map<String, String> headers;
    /**
     * Appended after the params pairs in a POST body; a GET does not send them.
     */
    private List<NameValuePair> postParams;
    /**
     * A base config that HttpService copies into a builder before applying the timeout, so this
     * object is not changed.
     */
    private RequestConfig httpConfig;
    private Integer timeout;
    /**
     * Each array value becomes its own name=value pair, and a null array is skipped.
     */
    private Map<String, String[]> params;
    private CookieStore cookieStore;

    public HttpRequest(CloseableHttpClient client) {
        this.client = client;
    }

    public CloseableHttpClient getClient() {
        return client;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public List<NameValuePair> getPostParams() {
        return postParams;
    }

    public void setPostParams(List<NameValuePair> postParams) {
        this.postParams = postParams;
    }

    public RequestConfig getHttpConfig() {
        return httpConfig;
    }

    public void setHttpConfig(RequestConfig httpConfig) {
        this.httpConfig = httpConfig;
    }

    public Integer getTimeout() {
        return timeout;
    }

    /**
     * @param timeout socket and connect timeout in seconds
     */
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public Map<String, String[]> getParams() {
        return params;
    }

    public void setParams(Map<String, String[]> params) {
        this.params = params;
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }
}

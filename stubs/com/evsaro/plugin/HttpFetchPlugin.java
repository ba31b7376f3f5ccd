// Stand-in for the maker's fetch plugins (com.evsaro.plugin implementations): a plain HTTP plugin.
package com.evsaro.plugin;

import app.crawler.HttpClientHolder;
import app.crawler.HttpRequest;
import app.crawler.HttpService;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the params to the url (POST, or GET when the setting "method" is GET) and returns the body.
 */
public class HttpFetchPlugin implements UrlFetchPlugin {

    private boolean get;

    @Override
    public void init(Map<String, String> settings) {
        get = "GET".equalsIgnoreCase(settings.get("method"));
    }

    @Override
    public String fetch(String url, String encoding, int timeoutMillis, Map<String, String> headers,
        Map<String, String[]> params, String refUrl) throws Exception {
        Map<String, String> allHeaders = new HashMap<String, String>();
        if (headers != null) {
            allHeaders.putAll(headers);
        }
        if (refUrl != null) {
            allHeaders.put("Referer", refUrl);
        }
        HttpRequest request = new HttpRequest(HttpClientHolder.getClient());
        request.setUrl(url);
        request.setEncoding(encoding);
        request.setHeaders(allHeaders);
        request.setParams(params);
        if (timeoutMillis > 0) {
            request.setTimeout(Integer.valueOf(Math.max(1, timeoutMillis / 1000)));
        }
        HttpService service = new HttpService();
        return get ? service.doGet(request).getBody() : service.doPost(request).getBody();
    }
}

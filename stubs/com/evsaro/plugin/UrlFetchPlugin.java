// Stand-in for the maker's com.evsaro.plugin.UrlFetchPlugin (plugin library not available): the called members only.
package com.evsaro.plugin;

import java.util.Map;

/**
 * A fetch plugin: sends a request to a url and returns what it answered.
 */
public interface UrlFetchPlugin {

    void init(Map<String, String> settings);

    String fetch(String url, String encoding, int timeoutMillis, Map<String, String> headers,
        Map<String, String[]> params, String refUrl) throws Exception;
}

/*
 * Builds and sends GET and POST requests from an HttpRequest and returns the status with the
 * decoded body. Both doGet and doPost turn the request's parameter map into name/value pairs: the
 * GET puts them in the query string and the POST puts them in a form body. Both then share
 * execute, which applies headers, timeouts and cookies, picks the client and reads the response.
 */
package app.crawler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends HTTP GET and POST requests.
 */
public class HttpService {

    private static final String DEFAULT_ENCODING = "UTF-8";

    public HttpResponse doGet(HttpRequest request) throws IOException {
        String url = request.getUrl();
        List<NameValuePair> pairs = toPairs(request.getParams(), null);
        if (!pairs.isEmpty()) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(pairs, charset(request));
        }
        return execute(request, new HttpGet(url));
    }

    public HttpResponse doPost(HttpRequest request) throws IOException {
        HttpPost post = new HttpPost(request.getUrl());
        // The form body holds the params pairs first, then postParams, encoded in the request's
        // charset.
        post.setEntity(new UrlEncodedFormEntity(toPairs(request.getParams(), request.getPostParams()),
            charset(request)));
        return execute(request, post);
    }

    private HttpResponse execute(HttpRequest request, HttpRequestBase method) throws IOException {
        if (request.getHeaders() != null) {
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                // Headers with a null value are not sent; setHeader replaces any earlier header of
                // the same name.
                if (header.getValue() != null) {
                    method.setHeader(header.getKey(), header.getValue());
                }
            }
        }
        // Starts from a copy of the request's config, so the timeout below overrides only this
        // request's settings.
        RequestConfig.Builder config = request.getHttpConfig() == null ? RequestConfig.custom()
            : RequestConfig.copy(request.getHttpConfig());
        if (request.getTimeout() != null) {
            // The timeout is in seconds, so 30 becomes 30000 ms for both the socket and connect
            // timeouts.
            int millis = request.getTimeout().intValue() * 1000;
            config.setSocketTimeout(millis).setConnectTimeout(millis);
        }
        method.setConfig(config.build());
        // A fresh context is made for each call, so cookies are shared only when the caller passes
        // the same CookieStore.
        HttpClientContext httpContext = HttpClientContext.create();
        if (request.getCookieStore() != null) {
            httpContext.setCookieStore(request.getCookieStore());
        }
        // The client is not closed here; only the response is.
        CloseableHttpClient client = request.getClient() != null ? request.getClient() : HttpClientHolder.getClient();
        CloseableHttpResponse response = client.execute(method, httpContext);
        try {
            HttpEntity entity = response.getEntity();
            String body = "";
            if (entity != null) {
                // An explicit encoding decodes the raw bytes with it. Otherwise EntityUtils uses
                // the response's declared charset and falls back to UTF-8.
                if (request.getEncoding() != null && !"".equals(request.getEncoding())) {
                    body = new String(EntityUtils.toByteArray(entity), request.getEncoding());
                } else {
                    body = EntityUtils.toString(entity, DEFAULT_ENCODING);
                }
            }
            return new HttpResponse(response.getStatusLine().getStatusCode(), body);
        } finally {
            // Runs even when reading the body fails, releasing the connection.
            response.close();
        }
    }

    private static String charset(HttpRequest request) {
        String encoding = request.getEncoding();
        return encoding == null || "".equals(encoding) ? DEFAULT_ENCODING : encoding;
    }

    private static List<NameValuePair> toPairs(Map<String, String[]> params, List<NameValuePair> postParams) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (params != null) {
            for (Map.Entry<String, String[]> param : params.entrySet()) {
                if (param.getValue() == null) {
                    continue;
                }
                for (String value : param.getValue()) {
                    pairs.add(new BasicNameValuePair(param.getKey(), value));
                }
            }
        }
        if (postParams != null) {
            pairs.addAll(postParams);
        }
        return pairs;
    }
}

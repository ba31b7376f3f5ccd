/*
 * One Apache HttpClient, built when the class loads on a pooling connection manager, is shared by
 * every caller of getClient.
 */
package app.crawler;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The one shared, pooled HTTP client.
 */
public final class HttpClientHolder {

    private static final CloseableHttpClient CLIENT;

    static {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
        // Allows at most 200 open connections in total and 20 per route; requests beyond these
        // limits wait for a free connection.
        manager.setMaxTotal(200);
        manager.setDefaultMaxPerRoute(20);
        CLIENT = HttpClients.custom().setConnectionManager(manager).build();
    }

    private HttpClientHolder() {
    }

    public static CloseableHttpClient getClient() {
        return CLIENT;
    }
}

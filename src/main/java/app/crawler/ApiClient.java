/*
 * Lazily builds one Hessian proxy of AuthApi from the configured url and caches it. The getter is
 * synchronized, so concurrent first calls create only one proxy.
 */
package app.crawler;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Client of the remote sign-in and licence service (Hessian over HTTP).
 */
public class ApiClient {
    private final AppContext context;
    private AuthApi authApi;

    public ApiClient(AppContext context) {
        this.context = context;
    }

    public synchronized AuthApi getAuthApi() {
        if (authApi == null) {
            String url = context.getConfig().getProperty("system.env.auth.api.url");
            try {
                authApi = (AuthApi) new HessianProxyFactory().create(AuthApi.class, new URL(url), AuthApi.class.getClassLoader());
            } catch (MalformedURLException e) {
                // A missing or malformed url throws here and leaves authApi null, so the next call
                // tries again.
                throw new IllegalStateException("Bad system.env.auth.api.url: " + url, e);
            }
        }
        return authApi;
    }
}

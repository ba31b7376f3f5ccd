package app.crawler;

import java.util.Map;

/**
 * The authorization token and extra headers that remote calls of the current thread send.
 */
public final class AuthContext {
    private static final ThreadLocal<String> TOKEN = new ThreadLocal<String>();
    private static final ThreadLocal<Map<String, String>> EXTRA_HEADERS = new ThreadLocal<Map<String, String>>();

    private AuthContext() {
    }

    public static String getToken() {
        return TOKEN.get();
    }

    public static Map<String, String> getExtraHeaders() {
        return EXTRA_HEADERS.get();
    }
}

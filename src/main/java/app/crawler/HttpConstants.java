package app.crawler;

/**
 * HTTP constants.
 */
public final class HttpConstants {

    private HttpConstants() {
    }

    /**
     * HTTP request methods.
     */
    public enum RequestMethod {
        GET, POST
    }
}

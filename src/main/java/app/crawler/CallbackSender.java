/*
 * Writes every crawl message to the crawl log under the LOGS client type and the DATA_CRAWL
 * category. When the sender was built as remote, it also posts the message to an http or https
 * callback url.
 */
package app.crawler;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the log lines of a crawl to the crawl log and, when remote, to the callback url.
 */
public class CallbackSender {
    private final AppContext context;
    private final boolean remote;

    public CallbackSender(AppContext context, boolean remote) {
        this.context = context;
        this.remote = remote;
    }

    public void sendCallback(Long siteId, String callback, String message) {
        context.getLogWriter().write(siteId, ClientType.LOGS.name(), callback, LogCategory.DATA_CRAWL, LogLevel.INFO,
            message);
        if (!remote || callback == null || !(callback.startsWith("http://") || callback.startsWith("https://"))) {
            return;
        }
        Map<String, String[]> params = new HashMap<String, String[]>();
        // Each parameter is sent as a one-element array, the form HttpRequest takes for its
        // params.
        params.put("siteId", new String[] {String.valueOf(siteId)});
        params.put("message", new String[] {message});
        HttpRequest request = new HttpRequest(HttpClientHolder.getClient());
        request.setUrl(callback);
        request.setParams(params);
        request.setHttpConfig(context.getHttpConfig());
        request.setTimeout(context.getDefaultTimeout());
        // A failed post is logged and swallowed, so a broken callback never stops the crawl that
        // called this.
        try {
            context.getHttpService().doPost(request);
        } catch (Exception e) {
            ErrorLog.logError("Callback failed: " + callback, e);
        }
    }
}

/*
 * Checks the web layer of the running service. AuthFilter2 must expose the language cookie through
 * WebContext only while the filter chain runs. The remote API paths must answer 401 or 404
 * depending on the owner and users settings. POST /crawlTask must create a site with its URL,
 * schedule, deploy target and webhook. The last two tests go through the single Jetty and target
 * that TestServer shares. The remote API test changes live config and restores it in a finally
 * block.
 */
package app.crawler;

import com.google.gson.Gson;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import static app.crawler.TestServer.http;
import static app.crawler.TestServer.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class WebTest {

    @Test
    public void languageCookieIsInWebContextWhileTheRequestRuns() throws Exception {
        // Both proxies share one handler: getCookies returns this cookie, and every other call
        // returns null.
        final Cookie[] cookies = new Cookie[] { new Cookie("NC_LANG", "xx_YY") };
        InvocationHandler answers = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                return "getCookies".equals(method.getName()) ? cookies : null;
            }
        };
        ClassLoader loader = getClass().getClassLoader();
        // A one-slot array, because the anonymous FilterChain cannot assign a local variable.
        final String[] seen = new String[1];
        new AuthFilter2().doFilter((ServletRequest) Proxy.newProxyInstance(loader, new Class<?>[] { HttpServletRequest.class }, answers),
            (ServletResponse) Proxy.newProxyInstance(loader, new Class<?>[] { HttpServletResponse.class }, answers), new FilterChain() {
                @Override
                public void doFilter(ServletRequest request, ServletResponse response) {
                    // Read inside the chain, while the filter has set the language for this
                    // thread.
                    seen[0] = WebContext.current().getLanguage();
                }
            });
        assertEquals("xx_YY", seen[0]);
        // Once doFilter has returned, the language must be gone from this thread's context.
        assertNull(WebContext.current().getLanguage());
    }

    @Test
    public void remoteApiIsOpenToTheOwnerAndUsersOnly() throws Exception {
        // This is the webapp's own settings object, so a change here affects the very next
        // request.
        AppSettings config = TestServer.context().getConfig();
        // With no owner configured the remote path is not blocked, and falls through to 404.
        assertEquals("404", http("GET", "/_ah/remote/API999", null));
        config.setProperty("system.property.owner", "owner");
        try {
            assertEquals("401", http("GET", "/_ah/remote/API999", null));
            // A cookie value the service did not issue is refused just like no cookie.
            assertEquals("401", http("GET", "/_ah/remote/API999", "NC_ENCRYPTAUTH=Zm9yZ2Vk"));
            // These two cases pin the matching: /API110 passes through while /API1101 and /API999
            // are held.
            assertEquals("404", http("GET", "/_ah/remote/API110", null));
            assertEquals("401", http("GET", "/_ah/remote/API1101", null));
            assertEquals("404", http("GET", "/other", null));
            // Setting users to "*" opens the remote paths again, even with an owner set.
            config.setProperty("system.property.users", "*");
            assertEquals("404", http("GET", "/_ah/remote/API999", null));
        } finally {
            // Both settings are reset even when an assertion fails, so later tests see no owner.
            config.setProperty("system.property.owner", null);
            config.setProperty("system.property.users", null);
        }
    }

    @Test
    public void postedTaskCreatesSiteWithUrlScheduleDeployAndWebhook() throws Exception {
        AppContext context = TestServer.context();
        Long first = postTask("/web1", "01:30");
        Long second = postTask("/web2", "00:10");
        assertEquals(1, context.getCrawlUrlDao().countUrls(first, target("/web1"), null));
        assertEquals(1, context.getCrawlUrlDao().countUrls(second, target("/web2"), null));
        // cronTime "01:30" becomes 1 × 60 + 30 = 90 minutes, and "00:10" becomes 10.
        assertEquals("every 90 minutes", context.getScheduleService().findTablesBySite(first).get(0).getScheduleTime());
        assertEquals("every 10 minutes", context.getScheduleService().findTablesBySite(second).get(0).getScheduleTime());
        assertEquals(target("/publish"), context.getDeployService().listDeployTablesBySite(first).get(0).getDeployUrl());
        assertEquals(target("/hook"), context.getWebhookHandler().findWebhook(second).getUrl());

        // An empty url still yields a site id, but no URL row is stored for it.
        Long noUrl = postTask("", "");
        assertEquals(0, context.getCrawlUrlDao().countUrls(noUrl, "", null));
        // http() returns a body only on status 200, so this message came with a 200 answer to GET.
        assertEquals("Service Not Found.", http("GET", "/crawlTask", null));
    }

    /**
     * Posts one task with addUrl on, no delay, the deploy "http" to /publish and a webhook to
     * /hook. An empty page sends an empty url.
     */
    private Long postTask(String page, String cronTime) throws Exception {
        String url = page.isEmpty() ? "" : target(page);
        Map<?, ?> reply = new Gson().fromJson(http("POST", "/crawlTask", null, "url", url, "taskName", "task" + page, "cronTime",
            cronTime, "addUrl", "true", "delay", "0", "deployName", "http", "deployUrl", target("/publish"), "webhooks",
            target("/hook")), Map.class);
        assertEquals("1", reply.get("code"));
        // Gson reads JSON numbers in an untyped Map as Double, hence the Number cast before
        // longValue().
        return ((Number) reply.get("siteId")).longValue();
    }
}

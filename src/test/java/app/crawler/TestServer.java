package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import static org.junit.Assert.fail;

/**
 * The service as the tests run it: src/main/webapp in a Jetty on 127.0.0.1, started once, and a local HTTP target
 * whose pages answer 200, except /fail*, which answers 500. The target keeps what was sent to each page.
 */
final class TestServer {
    /**
     * Request count per path. The handler calls putIfAbsent before get, so concurrent first
     * requests to one path share a single counter.
     */
    static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
    /**
     * One line per request to a path, joined with "\n", each "rawQuery|body". A request with no
     * query string logs the word null: a POST of x=1 to /a, then GET /a?y=2, gives
     * "null|x=1\ny=2|".
     */
    static final Map<String, String> posted = new ConcurrentHashMap<String, String>();
    /**
     * Zero means Jetty has not been started yet. After start it holds the port the OS picked for
     * the bind to port 0.
     */
    private static int port;
    private static HttpServer target;

    private TestServer() {
    }

    /**
     * Synchronized, so only one caller ever starts Jetty. Jetty starts before the ServiceLocator
     * context is read.
     */
    static synchronized AppContext context() throws Exception {
        if (port == 0) {
            Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
            WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
            // Parent-first loading lets classes on the test classpath come from the test's own
            // loader. The test therefore shares static state, such as ServiceLocator, with the
            // webapp.
            webapp.setParentLoaderPriority(true);
            server.setHandler(webapp);
            server.start();
            // The real port is only known after start(), because the server was bound to port 0.
            port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }
        return ServiceLocator.getInstance().getContext();
    }

    /**
     * form holds name/value pairs in turn, and an odd count throws ArrayIndexOutOfBoundsException.
     * Any status other than 200 returns the code as text, such as "404", and that response body is
     * not read.
     */
    static String http(String method, String path, String cookie, String... form) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        con.setRequestMethod(method);
        if (cookie != null) {
            con.setRequestProperty("Cookie", cookie);
        }
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                // Only values are URL-encoded, names are not. For example, "a","x y","b","1" gives
                // "a=x+y&b=1".
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            con.setDoOutput(true);
            con.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = con.getResponseCode();
        return status == 200 ? read(con.getInputStream()) : String.valueOf(status);
    }

    static synchronized String target(String path) throws IOException {
        if (target == null) {
            target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            target.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String page = exchange.getRequestURI().getPath();
                    hits.putIfAbsent(page, new AtomicInteger());
                    hits.get(page).incrementAndGet();
                    // The whole request body is read before answering, so the logged body is
                    // complete.
                    String body = read(exchange.getRequestBody());
                    String before = posted.containsKey(page) ? posted.get(page) + "\n" : "";
                    posted.put(page, before + exchange.getRequestURI().getRawQuery() + "|" + body);
                    // The body is the path in a title tag, with "ok" appended when the path ends
                    // in "ok". For example, /pageok answers "<title>/pageok</title>ok".
                    byte[] answer = ("<title>" + page + "</title>" + (page.endsWith("ok") ? "ok" : "")).getBytes(StandardCharsets.UTF_8);
                    // Any path starting with /fail answers 500 but still sends the same body.
                    exchange.sendResponseHeaders(page.startsWith("/fail") ? 500 : 200, answer.length);
                    exchange.getResponseBody().write(answer);
                    exchange.close();
                }
            });
            target.start();
        }
        return "http://127.0.0.1:" + target.getAddress().getPort() + path;
    }

    /**
     * A page that was never requested gives 0.
     */
    static int hits(String page) {
        AtomicInteger count = hits.get(page);
        return count == null ? 0 : count.get();
    }

    /**
     * Saves a site with fixed defaults (queue DEFAULT, no delay, no skipped rows, rules version 1)
     * through the webapp's persistence. It calls context(), so Jetty is started first.
     */
    static Crawler_SiteTable site(String name, boolean auto) throws Exception {
        Crawler_SiteTable site = new Crawler_SiteTable();
        site.setName(name);
        site.setQueueName("DEFAULT");
        site.setAuto(auto);
        site.setDelay(0);
        site.setSkipRows(0);
        site.setRulesVerId(1L);
        site.setCreateDate(new Date());
        context().getPersistence().save(site);
        return site;
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        // Polls at most 200 times with 100 ms sleeps, about 20 seconds, then fails the test. An
        // exception from the condition ends the wait at once.
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Timed out waiting for " + what);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, so the loop stops there. The bytes are decoded as
        // UTF-8 only after all have been read.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}

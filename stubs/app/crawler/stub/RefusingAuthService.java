// Stand-in for the vendor's remote sign-in and licence server (AuthApi over Hessian): it refuses every request.
package app.crawler.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.crawler.AppLog;
import app.crawler.AuthApi;

/**
 * Serves AuthApi over Hessian at http://127.0.0.1:PORT/auth and refuses every sign-in and licence check.
 */
public class RefusingAuthService implements AuthApi {
    private final HttpServer server;
    private volatile String lastContentType;

    private RefusingAuthService(int port) throws IOException {
        final HessianSkeleton skeleton = new HessianSkeleton(this, AuthApi.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/auth", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(skeleton, exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public static RefusingAuthService start(int port) throws IOException {
        RefusingAuthService service = new RefusingAuthService(port);
        service.server.start();
        AppLog.info("Refusing sign-in service listens on http://127.0.0.1:" + service.getPort() + "/auth");
        return service;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String getLastContentType() {
        return lastContentType;
    }

    @Override
    public Map postLogin(Map params) {
        return refusal("Sign-in refused.");
    }

    @Override
    public Map checkAuth(Long userId, String token, String license) {
        return refusal("Licence check refused.");
    }

    private Map refusal(String message) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("code", "0");
        map.put("message", message);
        return map;
    }

    private void serve(HessianSkeleton skeleton, HttpExchange exchange) throws IOException {
        lastContentType = exchange.getRequestHeaders().getFirst("Content-Type");
        AppLog.info("Sign-in service request " + exchange.getRequestMethod() + ", Content-Type: " + lastContentType);
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        try {
            skeleton.invoke(in, body);
        } catch (Exception e) {
            AppLog.error("Sign-in service call failed", e);
            exchange.sendResponseHeaders(500, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "x-application/hessian");
        exchange.sendResponseHeaders(200, body.size());
        OutputStream out = exchange.getResponseBody();
        out.write(body.toByteArray());
        out.close();
    }
}

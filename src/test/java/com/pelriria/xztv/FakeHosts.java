/*
 * Local HTTP server that answers from a map keyed by full address without the query, and appends
 * every request URI to requests in arrival order, which the tests index. serve and redirect return
 * this for chaining, and a later entry for the same address replaces the earlier one. An address
 * with no entry gets 404 with no body.
 */
package com.pelriria.xztv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 测试用的 HTTP 代理：按完整地址（不含查询）给出预设的应答，并记下收到的请求。 */
final class FakeHosts {
    private final HttpServer server;
    /**
     * Each value holds the status Integer, the body bytes and, for redirects only, a Location
     * string.
     */
    private final Map<String, Object[]> answers = new HashMap<String, Object[]>();
    final List<String> requests = new ArrayList<String>();

    FakeHosts() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                String uri = ex.getRequestURI().toString();
                requests.add(uri);
                int q = uri.indexOf('?');
                // Cutting the query lets one entry answer any query on that address.
                Object[] a = answers.get(q < 0 ? uri : uri.substring(0, q));
                int code = a == null ? 404 : (Integer) a[0];
                byte[] body = a == null ? new byte[0] : (byte[]) a[1];
                if (a != null && a.length > 2) ex.getResponseHeaders().add("Location", (String) a[2]);
                // An empty body is sent with length -1, which HttpExchange treats as no response
                // body.
                ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // Runs after start, so the bound port is known when it is handed to AppRun.proxyTo.
        AppRun.proxyTo(server.getAddress().getPort());
    }

    FakeHosts serve(String url, String body) throws IOException {
        return serve(url, 200, body.getBytes("UTF-8"));
    }

    FakeHosts serve(String url, int code, byte[] body) {
        answers.put(url, new Object[]{ code, body });
        return this;
    }

    FakeHosts redirect(String url, String location) {
        // The location is sent as given, so it may be relative.
        answers.put(url, new Object[]{ 302, new byte[0], location });
        return this;
    }

    void stop() { server.stop(0); }
}

/*
 * Stand-in for a Roku TV (a device): its External Control Protocol over HTTP on 127.0.0.1:8060.
 * GET /query/device-info answers the device's description, or 403 while `denied` is set, as a Roku
 * does when control by mobile apps is off; POST /keypress/<key> and /launch/<app> are recorded,
 * decoded, in the order they came.
 */
package com.brilatia.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class RokuStub implements AutoCloseable {
    final List<String> keys = new CopyOnWriteArrayList<>();
    final List<String> launches = new CopyOnWriteArrayList<>();
    volatile boolean denied;
    private final HttpServer http;

    RokuStub() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8060), 8);
        http.createContext("/", this::serve);
        http.start();
    }

    private void serve(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().getRawPath();
        String method = x.getRequestMethod();
        int status = 404;
        byte[] body = new byte[0];
        if ("GET".equals(method) && "/query/device-info".equals(path)) {
            status = denied ? 403 : 200;
            if (!denied) body = "<device-info><vendor-name>Roku</vendor-name></device-info>"
                    .getBytes(StandardCharsets.UTF_8);
        } else if ("POST".equals(method) && path.startsWith("/keypress/")) {
            keys.add(URLDecoder.decode(path.substring(10), "UTF-8"));
            status = 200;
        } else if ("POST".equals(method) && path.startsWith("/launch/")) {
            launches.add(path.substring(8));
            status = 200;
        }
        x.getRequestBody().readAllBytes();
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }

    @Override public void close() { http.stop(0); }
}

/*
 * An HTTP server on a random loopback port that replays canned replies by exact path and logs
 * every path requested. Tests register replies with on(), which may be called while the server
 * runs because the replies sit in a concurrent map. They read request counts with count() and must
 * close() the server afterwards.
 */
package com.elverel.chat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 测试用的站点：回环地址上按路径回放设定好的应答，并记下请求过的路径。 */
final class SiteServer implements AutoCloseable {
    private record Reply(int code, String type, byte[] body) {}

    final String origin;
    final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Reply> replies = new ConcurrentHashMap<>();
    private final HttpServer server;

    SiteServer() throws IOException {
        // Port 0 lets the system pick a free port, and origin is built from the port that was
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            // Only the path is recorded and matched, so queries are ignored: /logo?v=2 is served
            // and counted as /logo.
            hits.add(ex.getRequestURI().getPath());
            // Unknown paths get a 404 with an empty body.
            Reply r = replies.getOrDefault(ex.getRequestURI().getPath(), new Reply(404, "text/plain", new byte[0]));
            ex.getResponseHeaders().set("Content-Type", r.type);
            // For an empty body, -1 tells the server there is no body at all; otherwise the exact
            // length is sent.
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r.body);
            }
        });
        server.start();
    }

    SiteServer on(String path, int code, String type, byte[] body) {
        replies.put(path, new Reply(code, type, body));
        return this;
    }

    SiteServer on(String path, int code, String type, String body) {
        return on(path, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    long count(String path) {
        // Streaming a synchronized list requires holding its lock, because server threads may add
        // hits at the same time.
        synchronized (hits) {
            return hits.stream().filter(path::equals).count();
        }
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}

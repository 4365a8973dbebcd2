/*
 * 站点服务器的本地替身（stand-in）：真正的站点（BuildConfig.SERVER_URL）在这里连不上。
 * 只应答 App 会请求的地址，仅用 JDK，监听 127.0.0.1：
 *   GET /health              → 200
 *   GET /api/config/domains  → config.json（其中 ${origin} 换成本服务的 origin）
 *   GET /logo.png            → logo.png（image/png）
 *   GET /                    → 一个极简站点页面
 * 启动：java stubs/ChatServer.java 8080 [数据目录，默认 stubs]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ChatServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs");
        String origin = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/health")) {
                send(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/config/domains")) {
                // 每次请求重新读文件，改了 config.json 不必重启
                String body = Files.readString(dir.resolve("config.json")).replace("${origin}", origin);
                send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/logo.png")) {
                send(ex, 200, "image/png", Files.readAllBytes(dir.resolve("logo.png")));
            } else if (path.equals("/")) {
                String page = "<!doctype html><html><head><meta charset=\"utf-8\"><title>聊天</title></head>"
                        + "<body><h1>聊天室</h1><p>本地测试站点</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("ChatServer listening on " + origin);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}

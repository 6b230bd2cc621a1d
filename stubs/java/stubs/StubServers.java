package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * 替身（stand-in）：启动琉璃中心与 af-system 的两个替身服务，只监听本机回环地址。
 * 用法：StubServers 琉璃中心端口 af-system端口 [配置目录，默认 stubs/configs]
 */
public class StubServers {

    public static void main(String[] args) throws IOException {
        Path configDir = Path.of(args.length > 2 ? args[2] : "stubs/configs");
        LiuLiCenterStub center = new LiuLiCenterStub(Integer.parseInt(args[0]), configDir);
        AfSystemStub afSystem = new AfSystemStub(Integer.parseInt(args[1]));
        System.out.println("琉璃中心替身: http://127.0.0.1:" + center.port() + "，配置目录 " + configDir.toAbsolutePath());
        System.out.println("af-system 替身: http://127.0.0.1:" + afSystem.port());
    }

    /**
     * 在本机回环地址上启动一个服务：把请求体交给 handler，回复它给出的 JSON
     */
    static HttpServer start(int port, String path, Function<HttpExchange, JSONObject> handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, exchange -> {
            byte[] body = handler.apply(exchange).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static JSONObject requestBody(HttpExchange exchange) {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject reply(int code, String msg, JSONObject data) {
        return new JSONObject().put("code", code).put("msg", msg).put("data", data);
    }

}

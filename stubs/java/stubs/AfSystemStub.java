package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 替身（stand-in）：af-system 服务的业务逻辑执行接口 POST /logic/{业务逻辑名}。它是拿不到的服务器，
 * 这里只实现 LiuLiConfigService 调用的两个业务逻辑，配置副本按租户、命名空间、环境和配置名存在内存中：
 * getLiuLiConfig 取出存放的 JSON 文本（data.content），addLiuLiConfig 存入；其他业务逻辑回复错误。
 */
public class AfSystemStub {

    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final HttpServer server;

    public AfSystemStub(int port) throws IOException {
        server = StubServers.start(port, "/logic/", exchange -> {
            String logicName = exchange.getRequestURI().getPath().substring("/logic/".length());
            JSONObject params = StubServers.requestBody(exchange);
            String key = params.optString("tenantName") + "/" + params.optString("namespaceName") + "/"
                    + params.optString("environment") + "/" + params.optString("configName");
            switch (logicName) {
                case "getLiuLiConfig":
                    return StubServers.reply(200, "OK", new JSONObject().put("content", configs.get(key)));
                case "addLiuLiConfig":
                    configs.put(key, params.getJSONObject("configContent").toString());
                    return StubServers.reply(200, "OK", new JSONObject());
                default:
                    return StubServers.reply(500, "业务逻辑[" + logicName + "]不存在", null);
            }
        });
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

}

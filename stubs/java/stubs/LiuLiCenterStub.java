package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 替身（stand-in）：琉璃中心（LiuLi center）。它是拿不到的服务器，这里只实现 LiuLiConfigService 调用的接口
 * POST /af-liuli/logic/openapi/getConfigByClient。
 * 配置文件：{配置目录}/{租户}/{命名空间}/{配置名}.json 为命名空间的配置，{配置目录}/{租户}/{配置名}.json 为租户级配置；
 * 文件内容为 {type, module, version, content}。
 */
public class LiuLiCenterStub {

    private final HttpServer server;

    public LiuLiCenterStub(int port, Path configDir) throws IOException {
        server = StubServers.start(port, "/af-liuli/logic/openapi/getConfigByClient",
                exchange -> getConfigByClient(configDir, StubServers.requestBody(exchange)));
    }

    private static JSONObject getConfigByClient(Path configDir, JSONObject request) {
        String tenantName = request.getString("tenantUUID");
        String namespaceName = request.getString("namespaceName");
        Path tenantDir = configDir.resolve(tenantName);
        Path namespaceDir = tenantDir.resolve(namespaceName);
        if (!request.has("configName")) {
            // 命名空间的所有配置
            JSONArray value = new JSONArray();
            try (Stream<Path> files = Files.list(namespaceDir)) {
                files.forEach(file -> value.put(new JSONObject()
                        .put("name", file.getFileName().toString().replaceFirst("\\.json$", ""))
                        .put("content", read(file).getJSONObject("content"))));
            } catch (IOException e) {
                return StubServers.reply(404, "命名空间[" + namespaceName + "]不存在", null);
            }
            return StubServers.reply(200, "OK", new JSONObject().put("value", value));
        }
        String configName = request.getString("configName");
        Path file = namespaceDir.resolve(configName + ".json");
        JSONObject namespace = new JSONObject().put("f_namespace_name", namespaceName);
        if (!Files.isRegularFile(file) && request.optBoolean("shouldGetConfigByParent")) {
            // 命名空间没有时，取租户级配置
            file = tenantDir.resolve(configName + ".json");
            namespace = null;
        }
        if (!Files.isRegularFile(file)) {
            return StubServers.reply(404, "配置[" + configName + "]不存在", null);
        }
        JSONObject data = read(file)
                .put("tenant", new JSONObject().put("f_tenant_uuid", tenantName))
                .put("namespace", namespace);
        return StubServers.reply(200, "OK", data);
    }

    private static JSONObject read(Path file) {
        try {
            return new JSONObject(Files.readString(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

}

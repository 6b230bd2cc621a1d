/*
 * Reads stubs/configs/af/af-liuli-example/<name>.json relative to the working directory and
 * returns its content object, rethrowing read failures as UncheckedIOException so callers need no
 * checked handling.
 */
package com.af.v4.system.common.liuli.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * 测试用的示例配置：琉璃中心替身的配置文件 stubs/configs 中的内容
 */
public class SampleConfigs {

    public static JSONObject content(String configName) {
        try {
            return new JSONObject(Files.readString(Path.of("stubs/configs/af/af-liuli-example", configName + ".json"))).getJSONObject("content");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}

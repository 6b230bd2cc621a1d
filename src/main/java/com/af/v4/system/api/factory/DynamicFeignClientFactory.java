/*
 * Builds a new Feign client for the given interface on every call, aimed at the address in the
 * setting af.service-url.<serviceName>; a missing setting throws IllegalStateException.
 */
package com.af.v4.system.api.factory;

import com.af.v4.system.common.core.domain.R;

import feign.Feign;
import feign.Util;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 按服务名创建 Feign 客户端，服务地址由设置 af.service-url.{服务名} 给出
 */
@Component
public class DynamicFeignClientFactory<T> {

    private final Environment environment;

    public DynamicFeignClientFactory(Environment environment) {
        this.environment = environment;
    }

    public T getFeignClient(Class<T> type, String serviceName) {
        // Every response body is read as UTF-8 text, parsed as a JSON object and passed to
        // R.build, whatever return type the method declares.
        return Feign.builder()
                .decoder((response, bodyType) -> R.build(new JSONObject(Util.toString(response.body().asReader(StandardCharsets.UTF_8)))))
                .target(type, environment.getRequiredProperty("af.service-url." + serviceName));
    }

}

/*
 * Gives the LiuLi center address, read from the environment on each call.
 */
package com.af.v4.system.common.liuli.utils;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 琉璃中心工具
 */
@Component
public class LiuLiUtil {

    private final Environment environment;

    public LiuLiUtil(Environment environment) {
        this.environment = environment;
    }

    /**
     * 获取琉璃中心地址
     *
     * @return 设置 af.liuli.cloud-url
     */
    public String getCloudUrl() {
        // Throws IllegalStateException when the setting is absent instead of returning null.
        return environment.getRequiredProperty("af.liuli.cloud-url");
    }

}

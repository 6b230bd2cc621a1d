/*
 * Shared base of both service test classes. Its static fields hold the servers so that the static
 * DynamicPropertySource can give their ports to the Spring context. cacheKey builds keys for
 * tenant af, namespace af-liuli-example and environment test.
 */
package com.af.v4.system.common.liuli.config.service;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import stubs.AfSystemStub;
import stubs.LiuLiCenterStub;

/**
 * 每个测试都在本进程中启动新的琉璃中心与 af-system 替身，并清空配置缓存
 */
abstract class StubbedServiceTest {

    /**
     * Static so the static property source can read it; a test may replace it with a server on a
     * different directory.
     */
    static LiuLiCenterStub center;
    static AfSystemStub afSystem;

    @Autowired
    LiuLiConfigService liuLiConfigService;

    @Autowired
    RedissonClient redissonClient;

    @DynamicPropertySource
    static void stubUrls(DynamicPropertyRegistry registry) {
        // The suppliers read the static fields when Spring resolves the property, after startStubs
        // has bound each server to a free port chosen with port 0.
        registry.add("af.liuli.cloud-url", () -> "http://127.0.0.1:" + center.port());
        registry.add("af.service-url.af-system", () -> "http://127.0.0.1:" + afSystem.port());
    }

    static String cacheKey(String configName) {
        // The environment is fixed to test, so this matches only LiuLiConfigServiceTest's keys.
        return LiuLiConfigService.getConfigCacheKey("af", "af-liuli-example", "test", configName);
    }

    @BeforeEach
    void startStubs() throws IOException {
        center = new LiuLiCenterStub(0, Path.of("stubs/configs"));
        afSystem = new AfSystemStub(0);
        // Both cache layers are emptied so a test never sees a config cached by an earlier one.
        LiuLiConfigService.getLiuliConfigLocalCache().clear();
        redissonClient.getKeys().deleteByPattern("LiuLiConfigCache@*");
    }

    @AfterEach
    void stopStubs() {
        // Stops whichever center the field holds, including one a test swapped in.
        center.stop();
        afSystem.stop();
    }

}

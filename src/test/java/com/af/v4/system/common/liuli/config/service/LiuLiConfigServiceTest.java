/*
 * Runs LiuLiConfigService with af.environment=test, where get looks in the local map, then the
 * Redis bucket under getConfigCacheKey, then af-system's copy, and asks the center last. Each test
 * builds a state in which only one layer can answer, so the result shows which layer was used. A
 * missing config becomes either a cached empty marker or a 404 ServiceException. getAll, the
 * uncompiled native config and the asynchronous removeCache are also covered.
 */
package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.redis.RedisService;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import stubs.LiuLiCenterStub;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(properties = "af.environment=test")
class LiuLiConfigServiceTest extends StubbedServiceTest {

    @Autowired
    RedisService redisService;

    @Test
    void getLooksInTheLocalCacheThenRedisThenAfSystemBeforeAskingTheCenter() {
        // The first get finds no cached copy, fetches the config from the center and compiles it,
        // which is why querySql is present.
        JSONObject compiled = liuLiConfigService.get("userCrud");
        assertTrue(compiled.getString("querySql").startsWith("SELECT "));

        // 在 Redis 放入另一份内容，以分辨每次取自哪一层
        redisService.set(cacheKey("userCrud"), new JSONObject().put("layer", "redis"));
        // The local map still answers, so the value planted in Redis is not seen.
        assertTrue(compiled.similar(liuLiConfigService.get("userCrud")));
        LiuLiConfigService.getLiuliConfigLocalCache().clear();
        // With the local map cleared, Redis is the next layer, and the planted value comes back.
        assertEquals("redis", liuLiConfigService.get("userCrud").getString("layer"));

        LiuLiConfigService.getLiuliConfigLocalCache().clear();
        redissonClient.getBucket(cacheKey("userCrud")).delete();
        center.stop();
        // The local map and Redis are empty and the center is down, so this can only be
        // af-system's copy, written by the first get.
        assertTrue(compiled.similar(liuLiConfigService.get("userCrud")));
        // Reading from af-system also writes the result back to Redis.
        assertTrue(compiled.similar(redisService.get(cacheKey("userCrud"))));
    }

    @Test
    void aMissingConfigIsCachedAsEmptyOrThrown() {
        // The true flag makes a missing config throw a ServiceException with code 404 rather than
        // return null.
        ServiceException exception = assertThrows(ServiceException.class, () -> liuLiConfigService.get("noSuchConfig", true));
        assertEquals("配置[noSuchConfig]不存在", exception.getMessage());
        assertEquals(404, exception.getCode());

        assertNull(liuLiConfigService.get("noSuchConfig"));
        // The absence is remembered as a non-null entry in the local map, so get returns null
        // without asking the center again.
        assertNotNull(LiuLiConfigService.getLiuliConfigLocalCache().get(cacheKey("noSuchConfig")));
        // Redis 中的空标记取回后仍被认作空
        LiuLiConfigService.getLiuliConfigLocalCache().clear();
        center.stop();
        assertNull(liuLiConfigService.get("noSuchConfig"));
    }

    @Test
    void getAllGivesTheNamespaceConfigsByName() {
        JSONObject all = liuLiConfigService.getAll();
        // The keys are the config file names in the namespace folder without ".json", so that
        // folder must hold exactly these two files.
        assertEquals(Set.of("userCrud", "userFormGroup"), all.keySet());
        assertEquals("t_user u", all.getJSONObject("userCrud").getString("tableName"));
    }

    @Test
    void getAllIsEmptyWhenTheCenterHasNoSuchNamespace() throws IOException {
        center.stop();
        center = new LiuLiCenterStub(0, Path.of("stubs/configs/none"));
        // The center is now read from stubs/configs/none. It has no such tenant folder, so listing
        // the files fails and the reply is 404; getAll turns this into an empty object, not an
        // exception.
        assertTrue(liuLiConfigService.getAll().isEmpty());
    }

    @Test
    void nativeConfigIsTheCentersContentUncompiled() {
        JSONObject config = liuLiConfigService.getNativeConfigByRequest("userCrud");
        assertEquals("t_user u", config.getString("tableName"));
        // The native config keeps the raw fields such as tableName and has no compiled querySql.
        assertFalse(config.has("querySql"));
        // $globalProp is added to the content, built from this class's environment together with
        // the namespace and tenant alias.
        assertTrue(new JSONObject("""
                {"module": "user", "environment": "test", "version": "1.0.0", "namespaceName": "af-liuli-example", "tenantAlias": "af"}
                """).similar(config.getJSONObject("$globalProp")));
    }

    @Test
    void removeCacheClearsTheLocalCacheOnceTheMessageArrives() {
        liuLiConfigService.get("userFormGroup");
        assertTrue(LiuLiConfigService.getLiuliConfigLocalCache().containsKey(cacheKey("userFormGroup")));

        liuLiConfigService.removeCache("af-liuli-example", "test", "userFormGroup");
        // Removal reaches the local map through a message, so the test polls for up to five
        // seconds instead of asserting at once.
        await().atMost(Duration.ofSeconds(5)).until(() -> !LiuLiConfigService.getLiuliConfigLocalCache().containsKey(cacheKey("userFormGroup")));
    }

}

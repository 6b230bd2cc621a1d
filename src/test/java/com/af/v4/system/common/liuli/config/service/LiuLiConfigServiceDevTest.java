/*
 * Runs LiuLiConfigService with af.environment=dev against the center and af-system servers that
 * StubbedServiceTest starts for each test. In dev, get compiles the center's config on every call
 * and writes it to neither the local map, Redis nor af-system, so stopping the center makes get
 * fail. Only get, not getBySelf, falls back to a tenant-level config.
 */
package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(properties = "af.environment=dev")
class LiuLiConfigServiceDevTest extends StubbedServiceTest {

    @Autowired
    DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;

    @Test
    void devCompilesTheCentersConfigEachTimeAndStoresItNowhere() {
        assertTrue(liuLiConfigService.get("userCrud").has("querySql"));
        // get has just succeeded, yet the local map stays empty.
        assertTrue(LiuLiConfigService.getLiuliConfigLocalCache().isEmpty());
        assertFalse(redissonClient.getKeys().getKeysByPattern("LiuLiConfigCache@*").iterator().hasNext());
        JSONObject params = new JSONObject().put("tenantName", "af").put("namespaceName", "af-liuli-example").put("environment", "dev").put("configName", "userCrud");
        // Asks af-system's getLiuLiConfig logic for a copy under the same tenant, namespace,
        // environment and name; data.content is present only if something stored one.
        JSONObject stored = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system").run("getLiuLiConfig", params.toString(), "inner").parseResponseJson();
        assertFalse(stored.getJSONObject("data").has("content"));

        center.stop();
        // No layer holds a copy, so with the center stopped, get has nothing to fall back on and
        // throws.
        assertThrows(RuntimeException.class, () -> liuLiConfigService.get("userCrud"));
    }

    @Test
    void onlyGetFallsBackToTheTenantLevelConfig() {
        // The namespace has no tenantNotice. getBySelf gives null, while get finds the
        // tenant-level config; the center server looks in the tenant folder only when
        // shouldGetConfigByParent is true.
        assertNull(liuLiConfigService.getBySelf("tenantNotice"));
        assertEquals("租户公告", liuLiConfigService.get("tenantNotice").getString("title"));
    }

}

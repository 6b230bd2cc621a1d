/*
 * Resolves named configs for the current tenant, application namespace and environment by falling
 * through layers: a shared in-process LRU cache, Redis, the af-system service's stored copy
 * reached through a Feign logic call, and finally the cloud config center over HTTP. Each lower
 * layer that answers writes back into the layers above it. The cloud answer is decorated with
 * global metadata and, for single configs, run through the parser for its type. In DEV, Redis and
 * the database are skipped and nothing is cached, so lookups reach the cloud center. A Redis topic
 * lets any instance evict a key from every instance's local cache.
 */
package com.af.v4.system.common.liuli.config.service;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.LRUCache;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.redis.RedisService;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.redisson.api.RTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LiuLiConfigService {

    /**
     * 命名空间配置键
     */
    public static final String NAMESPACE_CONFIGS_KEY = "_nameSpaceGroup_";

    /**
     * 缓存
     * key:TenantName_NamespaceName_ENV_name
     */
    private static final LRUCache<String, JSONObject> LIULI_CONFIG_LOCAL_CACHE = CacheUtil.newLRUCache(200);
    /**
     * 获取配置路径
     */
    private static final String GET_CONFIG_PATH = "/af-liuli/logic/openapi/getConfigByClient";
    private static final Logger LOGGER = LoggerFactory.getLogger(LiuLiConfigService.class);
    /**
     * Static, so all instances share it, yet each constructor call reassigns it; the cache-read
     * path and every DEV check read this field instead of asking applicationUtils again.
     */
    private static EnvType envType = null;

    private final LiuLiUtil liuLiUtil;
    private final ApplicationUtils applicationUtils;

    private final RedisService redisService;
    /**
     * Builds Feign clients by service name; used here for the af-system getLiuLiConfig and
     * addLiuLiConfig logic calls.
     */
    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;

    /**
     * The listener builds the key from this instance's own tenant name plus the namespaceName,
     * environment and configName in the message, which are the fields removeCache publishes.
     */
    public LiuLiConfigService(final LiuLiUtil liuLiUtil, final ApplicationUtils applicationUtils, final RedisService redisService, final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory) {
        this.liuLiUtil = liuLiUtil;
        this.applicationUtils = applicationUtils;
        this.redisService = redisService;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;

        envType = applicationUtils.getEnvType();
        // 订阅清除配置缓存的消息，清除本实例的本地缓存
        redisService.getTopic("Topic_LiuLi_ClearCache").addListener(JSONObject.class, (channel, message) -> LIULI_CONFIG_LOCAL_CACHE.remove(
                getConfigCacheKey(applicationUtils.getTenantName(), message.getString("namespaceName"), message.getString("environment"), message.getString("configName"))));
    }

    /**
     * 获取配置的缓存key
     *
     * @return 缓存key
     */
    public static String getConfigCacheKey(final String tenantName, final String namespaceName, final String environment, final String configName) {
        // Example: tenant "t1", namespace "crm", environment "prod" and config "userForm" give
        // "LiuLiConfigCache@t1_crm_prod_userForm"; the same string keys both the local cache and
        // Redis.
        return "LiuLiConfigCache@" + tenantName + "_" + namespaceName + "_" + environment + "_" + configName;
    }

    /**
     * 获取配置缓存
     *
     * @return 本地缓存
     */
    public static LRUCache<String, JSONObject> getLiuliConfigLocalCache() {
        // Hands out the shared static cache itself, so callers can read or evict entries directly.
        return LIULI_CONFIG_LOCAL_CACHE;
    }

    /**
     * 获取流离配置
     *
     * @param configName 调用配置名称
     * @return 本地找不到尝试从云端获取
     */
    public JSONObject get(final String configName) {
        // Goes through the two-argument form, so a missing config yields null instead of an
        // exception, and shouldGetConfigByParent is sent as true.
        return get(configName, false);
    }

    /**
     * 获取配置
     *
     * @param configName 调用配置名称
     * @return 本地找不到尝试从云端获取
     */
    public JSONObject getBySelf(final String configName) {
        // Same as get(configName), except that shouldGetConfigByParent is sent to the cloud center
        // as false.
        return get(configName, false, false);
    }

    /**
     * 获取本命名空间的所有配置
     *
     * @return 所有配置
     */
    public JSONObject getAll() {
        // A missing namespace list yields an empty object rather than an exception.
        return getAll(false);
    }

    /**
     * 获取流离配置
     *
     * @param configName                        调用配置名称
     * @param isThrowExceptionOnConfigNotFound  配置不存在时是否抛出异常
     * @param shouldGetConfigByParent           是否从父级获取配置
     * @return 本地找不到尝试从云端获取
     */
    public JSONObject get(final String configName, final Boolean isThrowExceptionOnConfigNotFound, final Boolean shouldGetConfigByParent) {
        // 参数校验
        if (configName == null) {
            // A null name is logged and answered with null, even when the caller asked for
            // exceptions.
            LOGGER.error("配置名不能为null");
            return null;
        }

        // 获取
        final JSONObject configInfo = getConfigByCache(configName,
                // 没有取到缓存，尝试通过lock方式防止缓存击穿
                lockKey -> redisService.syncLock(lockKey,
                        () -> getConfigByCache(configName, cacheKey ->
                                // 没有取到缓存，尝试从数据库获取（双保险）
                                getConfigByDatabase(configName, () ->
                                        // 数据库也没有，从远程获取
                                        getConfigByRequest(configName, shouldGetConfigByParent, result -> {
                                            // 没有取到配置，报错
                                            if (!isThrowExceptionOnConfigNotFound) {
                                                // Reached only when the cloud center answered with a
                                                // non-200 code. With exceptions off, an
                                                // EmptyJSONObject marker is cached under the
                                                // config's key (outside DEV), so later lookups stop
                                                // at the cache instead of calling the cloud again.
                                                LOGGER.debug("获取配置失败，相关信息：{}", result);
                                                // 添加空缓存只是为了防止缓存穿透
                                                final String tenantName = applicationUtils.getTenantName();
                                                final String namespaceName = applicationUtils.getApplicationName();
                                                final String environment = applicationUtils.getEnvType().getValue();
                                                addCache(tenantName, namespaceName, environment, configName, EmptyJSONObject.SELF);
                                                return null;
                                            }
                                            // 配置不存在时抛出异常
                                            throw new ServiceException(result.getMsg(), result.getCode());
                                        }, true)))));
        // configInfo comes from a cache read; on a miss, a second cache read runs inside
        // redisService.syncLock on the same key, then the database, then the cloud with parsing
        // on. The marker and null both become null. Anything else is copied by reparsing its text,
        // so callers can change it without touching the cached object; the marker must be excluded
        // first because its toString is null.
        return configInfo == null || configInfo instanceof EmptyJSONObject ? null : new JSONObject(configInfo.toString());
    }

    /**
     * 获取流离配置
     *
     * @param configName                        调用配置名称
     * @param isThrowExceptionOnConfigNotFound  配置不存在时是否抛出异常
     * @return 本地找不到尝试从云端获取
     */
    public JSONObject get(final String configName, final Boolean isThrowExceptionOnConfigNotFound) {
        return get(configName, isThrowExceptionOnConfigNotFound, true);
    }

    /**
     * 获取命名空间的所有配置
     *
     * @param isThrowExceptionOnConfigNotFound 配置不存在时是否抛出异常
     * @return 本地找不到尝试从云端获取
     */
    public JSONObject getAll(final Boolean isThrowExceptionOnConfigNotFound) {
        // The namespace's full list lives under the reserved key NAMESPACE_CONFIGS_KEY, for which
        // getConfigByRequest sends no configName.
        final JSONObject namespaceConfigs = this.get(NAMESPACE_CONFIGS_KEY, isThrowExceptionOnConfigNotFound);
        // 没有取到配置时返回空结果
        final JSONArray configs = namespaceConfigs == null ? new JSONArray() : namespaceConfigs.getJSONArray("value");
        final JSONObject result = new JSONObject();
        configs.forEach(value -> {
            JSONObject valueObj = (JSONObject) value;
            result.put(valueObj.getString("name"), valueObj.getJSONObject("content"));
        });
        return result;
    }

    /**
     * 从缓存获取配置
     *
     * @param configName  需要获取的配置
     * @param notFoundFun 未找到配置时
     *
     * @return 配置内容
     */
    private JSONObject getConfigByCache(final String configName, final Function<String, JSONObject> notFoundFun) {
        // The computed key is both the lookup key and, on a miss in both caches, the argument
        // passed to notFoundFun, which get() uses as the lock key.
        final String tenantName = applicationUtils.getTenantName();
        final String namespaceName = applicationUtils.getApplicationName();
        // 配置名称的缓存key
        final String configCacheKey = getConfigCacheKey(tenantName, namespaceName, envType.getValue(), configName);
        // 1、从本地缓存获取无需调用feign
        JSONObject configContent = LIULI_CONFIG_LOCAL_CACHE.get(configCacheKey);

        // 2、本地未找到，尝试从redis获取（开发环境不使用redis）
        if (envType != EnvType.DEV && configContent == null) {
            configContent = redisService.get(configCacheKey);
            LOGGER.debug("通过redis获取琉璃配置[{}]：{}", configName, configContent);
            if (configContent != null) {
                // redis有的话，添加到本地缓存
                LIULI_CONFIG_LOCAL_CACHE.put(configCacheKey, configContent);
            }
        }

        // 3、缓存都没找到配置信息，调用notFoundFun
        return configContent == null ? notFoundFun.apply(configCacheKey) : configContent;
    }

    /**
     * 从数据库获取配置信息
     *
     * @param configName  需要获取的配置
     * @param notFoundFun 未找到配置时
     * @return 配置内容
     */
    private JSONObject getConfigByDatabase(final String configName, final Supplier<JSONObject> notFoundFun) {
        // 开发环境不使用数据库
        if (envType == EnvType.DEV) {
            return notFoundFun.get();
        }

        final String tenantName = applicationUtils.getTenantName();
        final String namespaceName = applicationUtils.getApplicationName();
        final String environment = applicationUtils.getEnvType().getValue();

        final JSONObject params = new JSONObject();
        params.put("tenantName", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);
        try {
            // Runs the af-system logic getLiuLiConfig in "inner" mode, with the four identifying
            // fields sent as JSON text.
            final RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");
            final R<Object> result = remoteLogicService.run("getLiuLiConfig", params.toString(), "inner");
            if (result.getCode() == 200) {
                final JSONObject response = result.parseResponseJson();
                LOGGER.debug("通过数据库获取琉璃配置[{}]：{}", configName, response);
                // The stored config is a JSON string under data.content; when it is absent, the
                // call falls through to notFoundFun.
                final String contentStr = response.getJSONObject("data").optString("content", null);
                if (contentStr != null) {
                    final JSONObject content = new JSONObject(contentStr);
                    // 数据库有的话，添加到redis和本地缓存
                    this.addCache(tenantName, namespaceName, environment, configName, content);
                    return content;
                }
            } else {
                LOGGER.error("服务请求出错，状态码：{}，错误原因：{}", result.getCode(), result.getMsg());
            }
        } catch (Throwable e) {
            // Any failure, including a malformed content string, is only logged, so the lookup
            // continues to the next layer.
            LOGGER.error("af-system服务请求失败:{}", e.getMessage());
        }

        // Reached on a non-200 code, a missing content string or a caught failure.
        return notFoundFun.get();
    }

    /**
     * 通过远程请求获取流离配置
     *
     * @param configName               调用配置名称
     * @param shouldGetConfigByParent  是否从父级获取配置
     * @param notFoundFun              未找到配置时
     * @param isPrecompile             是否预编译
     * @return 配置内容
     */
    private JSONObject getConfigByRequest(final String configName, final Boolean shouldGetConfigByParent, final Function<R<JSONObject>, JSONObject> notFoundFun, final Boolean isPrecompile) {
        // Unlike the database call, this request sends the tenant name as tenantUUID and passes
        // shouldGetConfigByParent through.
        final String tenantName = applicationUtils.getTenantName();
        final String namespaceName = applicationUtils.getApplicationName();
        final String environment = applicationUtils.getEnvType().getValue();
        // 是否包含配置名
        final boolean hasConfigName = !Objects.equals(configName, NAMESPACE_CONFIGS_KEY);
        // 请求配置
        final JSONObject params = new JSONObject();
        params.put("tenantUUID", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("shouldGetConfigByParent", shouldGetConfigByParent);
        // The reserved namespace key is never sent as a configName.
        if (hasConfigName) {
            params.put("configName", configName);
        }
        final String requestPath = liuLiUtil.getCloudUrl() + GET_CONFIG_PATH;
        // Errors from the HTTP post or from parsing its body are not caught here and propagate to
        // the caller.
        final String cloudConfig = RestTools.post(requestPath, params);
        LOGGER.debug("通过琉璃中心获取配置[{}]：{}", configName, cloudConfig);
        final R<JSONObject> result = R.build(new JSONObject(cloudConfig));
        if (result.getCode() == 200) {
            final JSONObject data = result.getData();
            // A single config's body sits in data.content, while for the namespace list the whole
            // data object is kept.
            JSONObject content = hasConfigName ? data.getJSONObject("content") : data;
            // A missing module or version falls back to the text "null", as do namespace name and
            // tenant alias below, so $globalProp always has all five keys.
            final String module = data.optString("module", "null");
            final String version = data.optString("version", "null");
            final JSONObject tenant = data.optJSONObject("tenant");
            final JSONObject namespace = data.optJSONObject("namespace");
            content.put("$globalProp", new JSONObject()
                    .put("module", module)
                    .put("environment", environment)
                    .put("version", version)
                    .put("namespaceName", namespace != null ? namespace.getString("f_namespace_name") : "null")
                    .put("tenantAlias", tenant != null ? tenant.getString("f_tenant_uuid") : "null"));
            if (!content.has("$configProp")) {
                content.put("$configProp", new JSONObject());
            }
            // Only single configs fetched with isPrecompile go through the parser chosen by
            // data.type, which therefore already sees $globalProp and $configProp; the namespace
            // list and native fetches keep their raw shape.
            if (isPrecompile && hasConfigName) {
                final LiuLiConfigTypeEnum type = LiuLiConfigTypeEnum.toType(data.getString("type"));
                content = ConfigParser.build(type).parse(content);
            }
            // 添加缓存
            this.addCache(tenantName, namespaceName, environment, configName, content);
            // 添加数据库
            this.addDatabase(tenantName, namespaceName, environment, configName, content);
            // The returned object is the same one just written to both caches and sent to the
            // database.
            return content;
        }
        // A non-200 answer goes to the caller's handler, which either returns a value (get()
        // returns null) or throws.
        return notFoundFun.apply(result);
    }

    /**
     * 通过远程请求获取配置, 并且不经过 ConfigParser
     *
     * @param configName 调用配置名称
     * @return 配置内容
     */
    public JSONObject getNativeConfigByRequest(final String configName) {
        // Goes straight to the cloud center, skipping the cache and database reads, with
        // shouldGetConfigByParent true and no parsing; a non-200 answer always throws
        // ServiceException.
        return this.getConfigByRequest(configName, true, result -> {
            // 没有取到配置，报错
            throw new ServiceException(result.getMsg(), result.getCode());
        }, false);
    }

    /**
     * 添加缓存
     *
     * @param tenantName    租户名
     * @param namespaceName 命名空间名
     * @param environment   环境
     * @param configName    配置名
     * @param content       配置内容
     */
    private void addCache(final String tenantName, final String namespaceName, final String environment, final String configName, final JSONObject content) {
        // 开发环境不存入redis缓存
        if (envType == EnvType.DEV) {
            // The local cache is skipped here too, so in DEV no lookup stops at a cache filled by
            // this class.
            return;
        }
        final String configCacheKey = getConfigCacheKey(tenantName, namespaceName, environment, configName);
        // 添加本地缓存
        LIULI_CONFIG_LOCAL_CACHE.put(configCacheKey, content);
        // 添加redis缓存
        redisService.set(configCacheKey, content);
    }

    /**
     * 添加数据库缓存
     *
     * @param tenantName    租户名
     * @param namespaceName 命名空间名
     * @param environment   环境
     * @param configName    配置名
     * @param content       配置内容
     */
    private void addDatabase(final String tenantName, final String namespaceName, final String environment, final String configName, final JSONObject content) {
        // 开发环境不存入数据库缓存
        if (envType == EnvType.DEV) {
            return;
        }
        final JSONObject params = new JSONObject();
        params.put("tenantName", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);
        params.put("configContent", content);
        try {
            final RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");
            // The returned R is ignored and any failure is only logged, so a failed write never
            // breaks the lookup that triggered it.
            remoteLogicService.run("addLiuLiConfig", params.toString(), "inner");
        } catch (Throwable e) {
            LOGGER.error("af-system服务请求失败:{}", e.getMessage());
        }
    }

    /**
     * 发布清除配置缓存的消息
     */
    public void removeCache(final String namespaceName, final String environment, final String configName) {
        // Publishes asynchronously; every subscribed instance, this one included, then drops its
        // local entry for that key using its own tenant name. Redis and the database copy are left
        // as they are.
        final RTopic clientTopic = redisService.getTopic("Topic_LiuLi_ClearCache");
        clientTopic.publishAsync(new JSONObject().put("namespaceName", namespaceName).put("environment", environment).put("configName", configName));
    }


    /**
     * Marker cached for a config known to be missing, so repeated lookups stop at the cache; get()
     * maps it back to null.
     */
    private static class EmptyJSONObject extends JSONObject {

        public static final EmptyJSONObject SELF = new EmptyJSONObject();

        /**
         * Returns null, so the marker must never be copied by reparsing its text the way real
         * configs are.
         */
        @Override
        public String toString() {
            return null;
        }
    }
}

/*
 * Wraps a Redisson client for bucket get and set by key, topic lookup, and running code under a
 * distributed lock.
 */
package com.af.v4.system.common.redis;

import org.redisson.api.RLock;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.springframework.stereotype.Component;

import java.util.function.Supplier;

/**
 * Redis 服务
 */
@Component
public class RedisService {

    private final RedissonClient redissonClient;

    public RedisService(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    public <T> T get(String key) {
        return redissonClient.<T>getBucket(key).get();
    }

    public void set(String key, Object value) {
        redissonClient.getBucket(key).set(value);
    }

    /**
     * 持有分布式锁执行
     *
     * @param key      业务键，锁名由它派生（该键本身存放着数据，不能作为锁）
     * @param supplier 要执行的内容
     * @return 执行结果
     */
    public <T> T syncLock(String key, Supplier<T> supplier) {
        // The lock name is the key with the prefix Lock@, so the key orders locks Lock@orders,
        // which is a separate name from the data bucket.
        RLock lock = redissonClient.getLock("Lock@" + key);
        // Blocks until the lock is acquired; the finally block releases it even when the supplier
        // throws.
        lock.lock();
        try {
            return supplier.get();
        } finally {
            lock.unlock();
        }
    }

    public RTopic getTopic(String name) {
        return redissonClient.getTopic(name);
    }

}

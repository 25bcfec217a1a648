/* Stand-in for the maker's plugin library, which is not served: only what the log platform calls. */
package com.quanovio.plugin.cache;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.StringRedisTemplate;

/** Cache on Redis. */
public class CacheClient {
    private final StringRedisTemplate redis;

    public CacheClient(StringRedisTemplate redis) {
        this.redis = redis;
    }

    public Object get(String key) {
        return redis.opsForValue().get(key);
    }

    public void set(String key, Object value, int expireSeconds) {
        redis.opsForValue().set(key, String.valueOf(value), expireSeconds, TimeUnit.SECONDS);
    }

    /** Sets the value only when the key is absent, in one step; true when it was set. */
    public boolean setIfAbsent(String key, Object value, int expireSeconds) {
        return Boolean.TRUE.equals(redis.opsForValue().setIfAbsent(key, String.valueOf(value), expireSeconds, TimeUnit.SECONDS));
    }

    public void delete(String key) {
        redis.delete(key);
    }
}

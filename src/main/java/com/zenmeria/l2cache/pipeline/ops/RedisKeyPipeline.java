/*
 * Declares Redis key-space commands over keys of type K: existence, deletion, renaming, expiry,
 * sorting and dump/restore.
 */
package com.zenmeria.l2cache.pipeline.ops;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.connection.DataType;
import org.springframework.data.redis.connection.SortParameters;

/**
 * Redis key commands over key type K.
 */
public interface RedisKeyPipeline<K> {
    Boolean exists(K key);
    Long del(K... keys);
    DataType type(K key);
    /**
     * The pattern is a Redis glob string, not a K, since it matches keys rather than naming one.
     */
    Set<K> keys(String pattern);
    K randomKey();
    void rename(K sourceKey, K targetKey);
    Boolean renameNX(K sourceKey, K targetKey);
    Boolean expire(K key, long seconds);
    Boolean pExpire(K key, long millis);
    /**
     * expireAt takes Unix time in seconds and pExpireAt in milliseconds, mirroring expire and
     * pExpire.
     */
    Boolean expireAt(K key, long unixTime);
    Boolean pExpireAt(K key, long unixTimeInMillis);
    Boolean persist(K key);
    Boolean move(K key, int dbIndex);
    Long ttl(K key);
    /**
     * The TimeUnit overloads report the remaining time in that unit.
     */
    Long ttl(K key, TimeUnit timeUnit);
    Long pTtl(K key);
    Long pTtl(K key, TimeUnit timeUnit);
    List<Object> sort(K key, SortParameters params);
    /**
     * Stores the sorted result under storeKey and returns a count instead of the elements.
     */
    Long sort(K key, SortParameters params, K storeKey);
    byte[] dump(K key);
    /**
     * serializedValue is the byte form that dump produces.
     */
    void restore(K key, long ttlInMillis, byte[] serializedValue);
}

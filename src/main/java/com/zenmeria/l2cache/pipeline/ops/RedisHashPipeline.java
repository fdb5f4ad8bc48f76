package com.zenmeria.l2cache.pipeline.ops;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Redis hash commands over key type K, hash key type HK and value type V.
 */
public interface RedisHashPipeline<K, HK, V> {
    Boolean hSet(K key, HK field, V value);
    Boolean hSetNX(K key, HK field, V value);
    V hGet(K key, HK field);
    List<V> hMGet(K key, HK... fields);
    void hMSet(K key, Map<HK, V> hashes);
    Long hIncrBy(K key, HK field, long delta);
    Double hIncrBy(K key, HK field, double delta);
    Boolean hExists(K key, HK field);
    Long hDel(K key, HK... fields);
    Long hLen(K key);
    Set<HK> hKeys(K key);
    List<V> hVals(K key);
    Map<HK, V> hGetAll(K key);
}

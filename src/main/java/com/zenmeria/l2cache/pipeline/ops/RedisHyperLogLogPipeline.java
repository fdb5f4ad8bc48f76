package com.zenmeria.l2cache.pipeline.ops;

/**
 * Redis HyperLogLog commands over key type K and value type V.
 */
public interface RedisHyperLogLogPipeline<K, V> {
    Long pfAdd(K key, V... values);
    Long pfCount(K... keys);
    void pfMerge(K destinationKey, K... sourceKeys);
}

/*
 * Declares Redis list commands over keys K and elements V, including the blocking pops.
 */
package com.zenmeria.l2cache.pipeline.ops;

import java.util.List;

import org.springframework.data.redis.connection.RedisListCommands;

/**
 * Redis list commands over key type K and value type V.
 */
public interface RedisListPipeline<K, V> {
    Long rPush(K key, V... values);
    Long lPush(K key, V... values);
    /**
     * The X variants push only when the list already exists.
     */
    Long rPushX(K key, V value);
    Long lPushX(K key, V value);
    Long lLen(K key);
    List<V> lRange(K key, long start, long end);
    void lTrim(K key, long start, long end);
    V lIndex(K key, long index);
    Long lInsert(K key, RedisListCommands.Position where, V pivot, V value);
    void lSet(K key, long index, V value);
    Long lRem(K key, long count, V value);
    V lPop(K key);
    V rPop(K key);
    /**
     * Blocking pops wait up to timeout, checking the keys in the order given.
     */
    List<V> bLPop(int timeout, K... keys);
    List<V> bRPop(int timeout, K... keys);
    /**
     * Moves the tail element of srcKey to the head of dstKey and returns it.
     */
    V rPopLPush(K srcKey, K dstKey);
    V bRPopLPush(int timeout, K srcKey, K destKey);
}

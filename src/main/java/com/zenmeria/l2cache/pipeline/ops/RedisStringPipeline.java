/*
 * Declares Redis string commands over keys K and values V, with the bit and byte-range commands.
 */
package com.zenmeria.l2cache.pipeline.ops;

import java.util.List;
import java.util.Map;

import org.springframework.data.redis.connection.RedisStringCommands;
import org.springframework.data.redis.core.types.Expiration;

/**
 * Redis string commands, the bit commands included, over key type K and value type V.
 */
public interface RedisStringPipeline<K, V> {
    V get(K key);
    V getSet(K key, V value);
    List<V> mGet(K... keys);
    Boolean set(K key, V value);
    /**
     * Expiration sets the TTL and SetOption picks an always, only-if-absent or only-if-present
     * write, all in one command.
     */
    Boolean set(K key, V value, Expiration expiration, RedisStringCommands.SetOption option);
    Boolean setNX(K key, V value);
    Boolean setEx(K key, long seconds, V value);
    /**
     * setNxEx and pSetNxEx join NX with a TTL in seconds or milliseconds in one call, unlike setNX
     * followed by expire.
     */
    Boolean setNxEx(K key, long seconds, V value);
    Boolean pSetEx(K key, long milliseconds, V value);
    Boolean pSetNxEx(K key, long milliseconds, V value);
    Boolean mSet(Map<K, V> tuple);
    Boolean mSetNX(Map<K, V> tuple);
    Long incr(K key);
    Long incrBy(K key, long value);
    Double incrBy(K key, double value);
    Long decr(K key);
    Long decrBy(K key, long value);
    /**
     * append, getRange and setRange work on raw bytes rather than V, since they address byte
     * offsets inside the stored value.
     */
    Long append(K key, byte[] value);
    byte[] getRange(K key, long start, long end);
    void setRange(K key, byte[] value, long offset);
    Boolean getBit(K key, long offset);
    /**
     * Offsets count bits from the start of the value.
     */
    Boolean setBit(K key, long offset, boolean value);
    Long bitCount(K key);
    Long bitCount(K key, long start, long end);
    /**
     * Writes the result of op over keys into destKey and returns the length of that string.
     */
    Long bitOp(RedisStringCommands.BitOperation op, K destKey, K... keys);
    Long strLen(K key);
}

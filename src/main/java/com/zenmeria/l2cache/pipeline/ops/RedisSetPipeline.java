/*
 * Declares Redis set commands over keys K and members V.
 */
package com.zenmeria.l2cache.pipeline.ops;

import java.util.List;
import java.util.Set;

/**
 * Redis set commands over key type K and value type V.
 */
public interface RedisSetPipeline<K, V> {
    Long sAdd(K key, V... values);
    Long sRem(K key, V... values);
    V sPop(K key);
    /**
     * The count form pops up to count members at once.
     */
    List<V> sPop(K key, long count);
    Boolean sMove(K srcKey, K destKey, V value);
    Long sCard(K key);
    Boolean sIsMember(K key, V value);
    Set<V> sInter(K... keys);
    /**
     * Each Store variant writes the result set to destKey and returns its size instead of the
     * members.
     */
    Long sInterStore(K destKey, K... keys);
    Set<V> sUnion(K... keys);
    Long sUnionStore(K destKey, K... keys);
    Set<V> sDiff(K... keys);
    Long sDiffStore(K destKey, K... keys);
    Set<V> sMembers(K key);
    V sRandMember(K key);
    /**
     * With count, members come back as a List, since a negative count may repeat members.
     */
    List<V> sRandMember(K key, long count);
}

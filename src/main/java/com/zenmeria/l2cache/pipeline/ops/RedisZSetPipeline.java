/*
 * Declares Redis sorted-set commands over keys K and members V. Range queries come in rank, score
 * and lexical forms, each with a reversed variant where listed, and the WithScores forms return
 * Tuples holding a member and its score instead of bare members. Store forms write their result to
 * destKey and return its size.
 */
package com.zenmeria.l2cache.pipeline.ops;

import java.util.Set;

import org.springframework.data.redis.connection.RedisZSetCommands;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.ScanOptions;

/**
 * Redis sorted set commands over key type K and value type V.
 */
public interface RedisZSetPipeline<K, V> {
    Boolean zAdd(K key, double score, V value);
    /**
     * Bulk form: each Tuple carries a member's bytes and its score.
     */
    Long zAdd(K key, Set<RedisZSetCommands.Tuple> tuples);
    Long zRem(K key, V... values);
    Double zIncrBy(K key, double increment, V value);
    /**
     * Ranks are 0-based from the lowest score; zRevRank counts from the highest.
     */
    Long zRank(K key, V value);
    Long zRevRank(K key, V value);
    /**
     * start and end are inclusive ranks, and negative values count from the end.
     */
    Set<V> zRange(K key, long start, long end);
    Set<RedisZSetCommands.Tuple> zRangeWithScores(K key, long start, long end);
    /**
     * Range bounds the scores and Limit supplies offset and count.
     */
    Set<RedisZSetCommands.Tuple> zRangeByScoreWithScores(K key, RedisZSetCommands.Range range, RedisZSetCommands.Limit limit);
    Set<V> zRevRange(K key, long start, long end);
    Set<RedisZSetCommands.Tuple> zRevRangeWithScores(K key, long start, long end);
    Set<V> zRevRangeByScore(K key, RedisZSetCommands.Range range, RedisZSetCommands.Limit limit);
    Set<RedisZSetCommands.Tuple> zRevRangeByScoreWithScores(K key, RedisZSetCommands.Range range, RedisZSetCommands.Limit limit);
    Long zCount(K key, RedisZSetCommands.Range range);
    Long zCard(K key);
    Double zScore(K key, V value);
    /**
     * Removes by rank, while zRemRangeByScore removes by score.
     */
    Long zRemRange(K key, long start, long end);
    Long zRemRangeByScore(K key, RedisZSetCommands.Range range);
    Long zUnionStore(K destKey, K... sets);
    /**
     * weights holds one multiplier per source set, in the order of sets, and aggregate chooses
     * sum, min or max for members found in several sets.
     */
    Long zUnionStore(K destKey, RedisZSetCommands.Aggregate aggregate, int[] weights, K... sets);
    Long zInterStore(K destKey, K... sets);
    Long zInterStore(K destKey, RedisZSetCommands.Aggregate aggregate, int[] weights, K... sets);
    /**
     * Walks the set incrementally; ScanOptions can filter by pattern and hint a batch count.
     */
    Cursor<RedisZSetCommands.Tuple> zScan(K key, ScanOptions options);
    /**
     * min and max are strings, which admits Redis bound syntax such as "-inf" or "(5" for an
     * exclusive bound.
     */
    Set<V> zRangeByScore(K key, String min, String max, long offset, long count);
    Set<V> zRangeByScore(K key, RedisZSetCommands.Range range, RedisZSetCommands.Limit limit);
    /**
     * Orders by member bytes, meant for members that share a score.
     */
    Set<V> zRangeByLex(K key, RedisZSetCommands.Range range, RedisZSetCommands.Limit limit);
}

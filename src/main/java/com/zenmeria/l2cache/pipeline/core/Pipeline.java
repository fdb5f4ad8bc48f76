/*
 * Combines the Redis command interfaces for keys, strings, lists, sets, sorted sets, hashes,
 * scripting, geo and HyperLogLog into one type. It is parameterised by key, hash-key and value
 * types, and adds a raw execute that takes a command name with byte-array arguments.
 */
package com.zenmeria.l2cache.pipeline.core;

import com.zenmeria.l2cache.pipeline.ops.RedisGeoPipeline;
import com.zenmeria.l2cache.pipeline.ops.RedisHashPipeline;
import com.zenmeria.l2cache.pipeline.ops.RedisHyperLogLogPipeline;
import com.zenmeria.l2cache.pipeline.ops.RedisKeyPipeline;
import com.zenmeria.l2cache.pipeline.ops.RedisListPipeline;
import com.zenmeria.l2cache.pipeline.ops.RedisScriptingPipeline;
import com.zenmeria.l2cache.pipeline.ops.RedisSetPipeline;
import com.zenmeria.l2cache.pipeline.ops.RedisStringPipeline;
import com.zenmeria.l2cache.pipeline.ops.RedisZSetPipeline;

public interface Pipeline<K, HK, V> extends RedisKeyPipeline<K>, RedisStringPipeline<K, V>, RedisListPipeline<K, V>, RedisSetPipeline<K, V>, RedisZSetPipeline<K, V>, RedisHashPipeline<K, HK, V>, RedisScriptingPipeline, RedisGeoPipeline<K, V>, RedisHyperLogLogPipeline<K, V> {
    <T> T execute(String command, byte[]... args);
}

/*
 * Issues one Redis command on the given connection and returns what that call returns.
 */
package com.zenmeria.l2cache.pipeline.core;

import org.springframework.data.redis.connection.RedisConnection;

public interface Operations {
    Object operation(RedisConnection connection);
}

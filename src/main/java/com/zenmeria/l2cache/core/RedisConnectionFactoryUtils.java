/*
 * Holds one Redis connection factory in a public mutable static field for process-wide sharing.
 */
package com.zenmeria.l2cache.core;

import org.springframework.data.redis.connection.RedisConnectionFactory;

/**
* 全局共享的Redis连接工厂
*/
public class RedisConnectionFactoryUtils {
	
	public static RedisConnectionFactory connectionFactory;
}

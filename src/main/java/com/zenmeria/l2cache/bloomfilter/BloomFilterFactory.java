/*
 * Builds BloomFilter instances that all share one RedisConnectionFactory and loads each with its
 * initial values in a single pipelined add.
 */
package com.zenmeria.l2cache.bloomfilter;

import org.springframework.data.redis.connection.RedisConnectionFactory;

/**
 * 布隆过滤器工厂
 * 只是封装了布隆过滤器使用
 * 可以用来生成布隆过滤器
 *
 */
public class BloomFilterFactory {
	private final RedisConnectionFactory connectionFactory;
	
	public BloomFilterFactory(RedisConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}
	
	
	public BloomFilter create(String key,String...values) {
		BloomFilter bloomFilter = new BloomFilter(this.connectionFactory,key);
		bloomFilter.add(values);
		return bloomFilter;
	}
	
	/**
	 * size must not exceed 2^29 or the BloomFilter constructor rejects it; values go into the
	 * bitmap named by key, which may already hold bits.
	 */
	public BloomFilter create(String key,long size,String...values) {
		BloomFilter bloomFilter = new BloomFilter(this.connectionFactory,key,size);
		bloomFilter.add(values);
		return bloomFilter;
	}
}

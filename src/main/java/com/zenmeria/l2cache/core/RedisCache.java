/*
 * Stores method results in Redis as a shared second-level cache, optionally over a wrapped Cache
 * handed to the parent, and publishes each write or delete on sync channels inherited from the
 * parent. Every operation borrows a connection through RedisConnectionUtils and releases it in a
 * finally block. Values sit under keys from REDIS_CACHE_KEY as serialized Relust objects. Locks
 * use a separate key pattern.
 */
package com.zenmeria.l2cache.core;

import java.util.Arrays;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisConnectionUtils;
import org.springframework.util.SerializationUtils;

/**
 * 该类以Redis分布式缓存作为二级缓存同步，实现方法缓存结果共享<br>
 * 
 * 
 * 同时使用 ZENMERIA.L2CACHE.SYNC.PUT 和  ZENMERIA.L2CACHE.SYNC.DEL发布缓存操作通知
 *
 */
public class RedisCache extends Cache {

	private static final Logger log = LoggerFactory.getLogger(RedisCache.class);

	/**
	 * clear matches this prefix with a wildcard and cuts it off again by character count, so it
	 * must stay ASCII for its character length to equal its byte length.
	 */
	private static final String REDIS_CACHE_KEY_PREFIX = "cache.redis.l2.key:";
	private static final String REDIS_CACHE_KEY = REDIS_CACHE_KEY_PREFIX + "%s";
	private static final String REDIS_LOCK_KEY = "cache.redis.lock.keys:%s:lock";
	/**
	 * A lock key carries no payload; only its existence marks the lock as held.
	 */
	private static final byte[] EMPTY = new byte[] {};

	private final RedisConnectionFactory connectionFactory;

	public RedisCache(RedisConnectionFactory connectionFactory) {
		this(null, connectionFactory);
	}

	public RedisCache(Cache cache, RedisConnectionFactory connectionFactory) {
		super(cache);
		this.connectionFactory = connectionFactory;
	}

	private byte[] getLockKey(String cacheKey) {
		return String.format(REDIS_LOCK_KEY, cacheKey).getBytes();
	}

	private byte[] getCacheKey(String cacheKey) {
		return String.format(REDIS_CACHE_KEY, cacheKey).getBytes();
	}

	@Override
	protected boolean tryLock(String cacheKey, long timeOut) {

		log.debug("拿二级缓存{}锁", cacheKey);
		byte[] lockCacheKey = this.getLockKey(cacheKey);
		RedisConnection  connection = null;
		try {
			connection = RedisConnectionUtils.getConnection(connectionFactory);
			if (connection.setNX(lockCacheKey, EMPTY)) {
				// timeOut is in milliseconds and is rounded up to whole seconds, e.g. 1500 ms
				// gives ceil(1.5) = 2 s, so the lock expires even if unLock is never called.
				connection.expire(lockCacheKey, (long) Math.ceil(timeOut/1000D));
				return true;
			} else {
				return false;
			}
		} finally {
			RedisConnectionUtils.releaseConnection(connection, connectionFactory);
		}
	}

	@Override
	protected void unLock(String cacheKey) {
		
		log.debug("释放二级缓存{}锁", cacheKey);
		RedisConnection  connection = null;
		try {
			connection = RedisConnectionUtils.getConnection(connectionFactory);
			connection.del(this.getLockKey(cacheKey));
		}  finally {
			RedisConnectionUtils.releaseConnection(connection, connectionFactory);
		}
	}

	@Override
	protected synchronized boolean exist(String cacheKey) {

		log.debug("从二级缓存判断{}结果集", cacheKey);
		RedisConnection  connection = null;
		try {
			connection = RedisConnectionUtils.getConnection(connectionFactory);
			return connection.exists(this.getCacheKey(cacheKey));
		} finally {
			RedisConnectionUtils.releaseConnection(connection, connectionFactory);
		}
	}

	@Override
	protected Relust<Object> get(String cacheKey,Class<?> returnType) {
		
		log.debug("从二级缓存查找{}结果集", cacheKey);
		RedisConnection  connection = null;
		try {
			connection = RedisConnectionUtils.getConnection(connectionFactory);
			// A missing key yields null bytes, and SerializationUtils.deserialize returns null for
			// null input, so a miss returns null rather than a Relust; returnType is not used.
			byte[] bytes =  connection.get(this.getCacheKey(cacheKey));
			return (Relust<Object>) SerializationUtils.deserialize(bytes);
		}  finally {
			RedisConnectionUtils.releaseConnection(connection, connectionFactory);
		}
	}

	@Override
	protected void put(String cacheKey, Object value, long timeOut) {

		RedisConnection connection = null;
		try {
			connection = RedisConnectionUtils.getConnection(connectionFactory);
			if (value == null) {
				
				// A null result is stored as the pre-serialized Relust.NULL marker, so a cached
				// null can be told apart from a missing key through getIsNull.
				connection.setEx(this.getCacheKey(cacheKey),(long) Math.ceil(timeOut/1000D), Relust.NULL_BYTE);
				
			} else {
				
				connection.setEx(this.getCacheKey(cacheKey),(long) Math.ceil(timeOut/1000D), SerializationUtils.serialize(new Relust<>(value)));
			}
			log.debug("写二级缓存{}到结果集", cacheKey);
			// The notification is sent after the write, so a subscriber that reacts to it can read
			// the stored value.
			connection.publish(L2CACHE_SYNC_PUT_CHANNEL.getBytes(),cacheKey.getBytes());
		}  finally {
			RedisConnectionUtils.releaseConnection(connection, connectionFactory);
		}
	}

	@Override
	protected void putException(String cacheKey, Throwable e,long timeOut) {
		RedisConnection connection = null;
		
		try {
			connection = RedisConnectionUtils.getConnection(connectionFactory);
			// Nothing is written to Redis for an exception; only the put notification for the key
			// is sent, and timeOut is not used.
			connection.publish(L2CACHE_SYNC_PUT_CHANNEL.getBytes(),cacheKey.getBytes());
		}  finally {
			RedisConnectionUtils.releaseConnection(connection, connectionFactory);
		}
	}

	@Override
	protected void remove(String cacheKey) {

		RedisConnection connection = null;
		
		try {
			connection = RedisConnectionUtils.getConnection(connectionFactory);
			connection.del(this.getCacheKey(cacheKey));
			
			log.debug("从二级缓存删除{}结果集", cacheKey);
			connection.publish(L2CACHE_SYNC_DEL_CHANNEL.getBytes(),cacheKey.getBytes());
		}  finally {
			RedisConnectionUtils.releaseConnection(connection, connectionFactory);
		}
	}

	@Override
	protected void clear() {
		RedisConnection connection = null;
		
		try {
			connection = RedisConnectionUtils.getConnection(connectionFactory);

			// KEYS scans the whole keyspace for the prefix pattern and returns full Redis keys
			// with the prefix included.
			Set<byte[]> keys = connection.keys((REDIS_CACHE_KEY_PREFIX + "*").getBytes());
			
			// An empty match skips DEL, which needs at least one key, and reports 0.
			Long num = keys.isEmpty() ? 0L : connection.del(keys.toArray(new byte[][] {}));
			log.info("成功清理{}个缓存·",num);
			
			for (byte[] cacheKey : keys) {
				// Each notification carries the key without its prefix, e.g.
				// cache.redis.l2.key:abc becomes abc, matching what put and remove publish.
				connection.publish(L2CACHE_SYNC_DEL_CHANNEL.getBytes(),Arrays.copyOfRange(cacheKey, REDIS_CACHE_KEY_PREFIX.length(), cacheKey.length));
			}
			
		}  finally {
			RedisConnectionUtils.releaseConnection(connection, connectionFactory);
		}
	}
}

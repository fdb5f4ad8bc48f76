/*
 * Builds the caching aspect and listens for sync messages from other instances. If no Cache bean
 * exists, it creates a LocalCache, backed by a RedisCache when a RedisConnectionFactory is
 * present, and stores it in the cache field so the listeners act on the same instance. Messages on
 * either the put channel or the delete channel only evict the key from the local level, so the
 * next read falls through to the lower level.
 */
package com.zenmeria.l2cache.autoconfig;

import com.zenmeria.l2cache.aspect.L2CacheAspect;
import com.zenmeria.l2cache.core.Cache;
import com.zenmeria.l2cache.core.LocalCache;
import com.zenmeria.l2cache.core.RedisCache;
import com.zenmeria.l2cache.listener.annotation.RedisListener;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;

/**
 * 初始化二级缓存的切面
 */
@Slf4j
public class L2CacheAutoConfig {

    /**
     * Optional; without it the fallback cache is local only.
     */
    @Autowired(required = false)
    private RedisConnectionFactory connectionFactory;

    /**
     * A Cache bean defined elsewhere takes precedence; l2CacheAspect fills this field only when it
     * is null.
     */
    @Autowired(required = false)
    private Cache cache;

    @Bean
    public L2CacheAspect l2CacheAspect() {
        if (cache == null) {
            RedisCache redisCache = null;
            if (connectionFactory != null) {
                redisCache = new RedisCache(connectionFactory);
            } else {
                log.warn("由于没有初始化RedisConnectionFactory，" +
                        "所以只能初始化默认的一级缓存");
            }
            // The Redis cache, or null, becomes the lower level that the local cache falls through
            // to.
            cache = new LocalCache(redisCache);
            log.info("初始化默认的二级缓存方案....");
        }

        return new L2CacheAspect(cache);
    }

    /**
     * A put elsewhere also just evicts, because the message carries only the key.
     */
    @RedisListener(channelPattern = Cache.L2CACHE_SYNC_PUT_CHANNEL)
    public void putListener(String cacheKey) {
        syncDel(cacheKey);
    }

    @RedisListener(channelPattern = Cache.L2CACHE_SYNC_DEL_CHANNEL)
    public void delListener(String cacheKey) {
        syncDel(cacheKey);
    }

    /**
     * Only a LocalCache is evicted; a Cache of any other type ignores these messages.
     */
    private void syncDel(String cacheKey) {
        log.debug("收到待同步的数据 {}", cacheKey);
        if (cache != null && cache instanceof LocalCache) {
            ((LocalCache) cache).del(cacheKey);
        }
    }

}

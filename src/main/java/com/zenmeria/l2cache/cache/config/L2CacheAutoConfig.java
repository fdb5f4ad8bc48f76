/*
 * Builds the caching aspect and evicts local entries when key-sync messages arrive. When no Cache
 * bean is injected, l2CacheAspect creates a LocalCache, layered over a RedisCache only if a
 * RedisPipelineCore is available, and keeps it in the cache field. syncListener reads that same
 * field, so a default cache is only evicted after l2CacheAspect has run.
 */
package com.zenmeria.l2cache.cache.config;

import com.zenmeria.l2cache.cache.aspect.L2CacheAspect;
import com.zenmeria.l2cache.cache.core.Cache;
import com.zenmeria.l2cache.cache.core.LocalCache;
import com.zenmeria.l2cache.cache.core.RedisCache;
import com.zenmeria.l2cache.listener.annotation.RedisListener;
import com.zenmeria.l2cache.pipeline.core.RedisPipelineCore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;

/**
 * 缓存自动配置
 */
public class L2CacheAutoConfig {

    private static final Logger log = LoggerFactory.getLogger(L2CacheAutoConfig.class);

    /**
     * Optional, so the bean still starts without a pipeline; a null value means a LocalCache with
     * a null Redis layer.
     */
    @Autowired(required = false)
    private RedisPipelineCore redisPipelineCore;

    @Autowired(required = false)
    private Cache cache;

    @Bean
    public L2CacheAspect l2CacheAspect() {
        if (this.cache == null) {
            //默认使用Local+Redis
            RedisCache redisCache = null;
            if (redisPipelineCore != null) {
                //组合流水线
                redisCache = new RedisCache(redisPipelineCore);
            } else {
                log.warn("由于没有初始化BytesRedisPipeline，所以只能初始化默认的一级缓存");
            }
            // Stored in the field so syncListener can evict from the default cache. Otherwise it
            // would see null and drop sync messages.
            this.cache = new LocalCache(redisCache);
            log.info("初始化默认的二级缓存方案....");
        }
        // The same instance goes to the aspect and to syncListener, so evictions hit the cache the
        // aspect uses.
        return new L2CacheAspect(this.cache);
    }

    /**
     * 监听同步的key
     *
     * @param cacheKeys 同步Key
     */
    @RedisListener(channelPattern = RedisCache.L2CACHE_SYNC_CHANNEL)
    public void syncListener(String[] cacheKeys) {
        if (log.isDebugEnabled()) {
            for (String cacheKey : cacheKeys) {
                log.debug("收到待同步的数据 {}", cacheKey);
            }
        }
        // Only a LocalCache is evicted; any other injected Cache ignores sync messages.
        if (cache != null && cache  instanceof LocalCache) {
            //本地缓存
            LocalCache localCache = (LocalCache) cache;
            localCache.del(cacheKeys);
        }
    }
}

/*
 * Builds the cache chain and the aspect that uses it. When a PipelineCore bean is available, a
 * LocalCache is stacked on a RedisCache so that local misses fall through to Redis; otherwise a
 * LocalCache is created alone. The aspect is an anonymous subclass that carries a listener on the
 * sync channel, so key updates published by RedisCache evict the matching local entries.
 */
package com.zenmeria.l2cache.cache.config;

import com.zenmeria.l2cache.cache.aspect.L2CacheAspect;
import com.zenmeria.l2cache.cache.core.Cache;
import com.zenmeria.l2cache.cache.core.LocalCache;
import com.zenmeria.l2cache.cache.core.RedisCache;
import com.zenmeria.l2cache.listener.annotation.RedisListener;
import com.zenmeria.l2cache.pipeline.config.RedisPipelineAutoConfiguration;
import com.zenmeria.l2cache.pipeline.core.PipelineCore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.lang.Nullable;

/**
 * 提供二级缓存的自动配置
 */
@Configuration
@AutoConfigureAfter(value = RedisPipelineAutoConfiguration.class)
public class L2CacheAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(L2CacheAutoConfiguration.class);

    /**
     * 初始化缓存最底层的方案
     */
    @ConditionalOnMissingBean(Cache.class)
    @Bean
    public Cache cache(@Nullable PipelineCore pipelineCore) {
        // Stays null without a PipelineCore, which leaves the LocalCache with no next level, so on
        // a miss it invokes the target method itself.
        RedisCache redisCache = null;
        if (pipelineCore != null) {
            redisCache = new RedisCache(pipelineCore);
        } else {
            log.warn("由于没有初始化RedisPipelineCore，所以只能初始化默认的一级缓存");
        }
        log.debug("初始化默认的二级缓存方案....");
        return new LocalCache(redisCache);
    }

    @Bean
    public L2CacheAspect l2CacheAspect(Cache cache) {
        return new L2CacheAspect(cache){

            /**
             * 用于监听缓存key更新的事件，以便同步本地缓存
             * @param cacheKeys 待同步的缓存key
             */
            @RedisListener(channelPattern = RedisCache.L2CACHE_SYNC_CHANNEL)
            public void syncListener(String[] cacheKeys){
                if (L2CacheAutoConfiguration.log.isDebugEnabled()) {
                    for (String cacheKey : cacheKeys) {
                        L2CacheAutoConfiguration.log.debug("收到待同步的数据 {}", cacheKey);
                    }
                }
                // Only a LocalCache holds per-process copies to evict, so any other Cache bean
                // ignores the message.
                if (cache != null && cache instanceof LocalCache) {
                    ((LocalCache)cache).del(cacheKeys);
                }
            }


        };
    }


}

/*
 * Redis-backed cache level reached through a RedisPipeline. It stores each Relust under
 * "L2CACHE.KEY:" plus the cache key, and uses a set-if-absent key with an expiry under
 * "L2CACHE.KEY:LOCK:" as a cross-process lock. Every write, removal, clear and exception publishes
 * the affected cache keys on L2CACHE_SYNC_CHANNEL, so listening processes drop their local copies.
 */
package com.zenmeria.l2cache.cache.core;

import com.zenmeria.l2cache.listener.RedisPublish;
import com.zenmeria.l2cache.pipeline.core.PipelineCore;
import com.zenmeria.l2cache.pipeline.pipe.RedisPipeline;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 依赖于redis的缓存方案
 */
public class RedisCache extends Cache {

    private static final Logger log = LoggerFactory.getLogger(RedisCache.class);

    public static final String L2CACHE_SYNC_CHANNEL = "ZENMERIA.L2CACHE.SYNC";
    /**
     * 缓存键的父级，便于与其他社群区分
     */
    private static final String REDIS_CACHE_KEY_PREFIX = "L2CACHE.KEY:";
    private static final String REDIS_CACHE_KEY = REDIS_CACHE_KEY_PREFIX + "%s";
    private static final String REDIS_LOCK_KEY = REDIS_CACHE_KEY_PREFIX + "LOCK:%s";

    /**
     * Lock keys carry no payload; only their presence and expiry matter.
     */
    private static final byte[] EMPTY = {};

    private final RedisPipeline<String, String, Object> redisPipeline;


    public RedisCache(PipelineCore pipelineCore) {
        this(null, pipelineCore);
    }

    public RedisCache(Cache cache, PipelineCore pipelineCore) {
        super(cache);
        this.redisPipeline = new RedisPipeline<>(pipelineCore);
        redisPipeline.setKeySerializer(RedisPipeline.stringSerializer);
        redisPipeline.setHashKeySerializer(RedisPipeline.stringSerializer);
    }

    private String getLockKey(String cacheKey) {
        return String.format(REDIS_LOCK_KEY, cacheKey);
    }

    private String getCacheKey(String cacheKey) {
        return String.format(REDIS_CACHE_KEY, cacheKey);
    }

    @Override
    protected boolean tryLock(String cacheKey, long timeOut) {
        log.debug("拿二级缓存{}锁", cacheKey);
        String lockCacheKey = getLockKey(cacheKey);
        // Set only if absent, with the timeout as expiry: only one process gets true per key, and
        // a lock whose holder never releases it disappears on its own.
        if (this.redisPipeline.pSetNxEx(lockCacheKey, timeOut, EMPTY)) {
            return true;
        }
        return false;
    }

    @Override
    protected void unLock(String cacheKey) {
        log.debug("释放二级缓存{}锁", cacheKey);
        String redisCacheKey = getLockKey(cacheKey);
        this.redisPipeline.del(redisCacheKey);
    }

    @Override
    protected boolean exist(String cacheKey) {
        log.debug("从二级缓存判断{}结果集", cacheKey);
        String redisCacheKey = getCacheKey(cacheKey);
        return this.redisPipeline.exists(redisCacheKey);
    }

    @Override
    protected Relust<Object> get(String cacheKey, Class<?> returnType) {
        log.debug("从二级缓存查找{}结果集", cacheKey);
        String redisCacheKey = getCacheKey(cacheKey);
        return (Relust<Object>)this.redisPipeline.get(redisCacheKey);
    }

    @Override
    protected void put(String cacheKey, Object value, long timeOut) {
        Relust<?> sv = null;
        if (value == null) {
            // Null results are stored as the shared NULL marker, so exists returns true and
            // waiting callers stop polling.
            sv = Relust.NULL;
        } else {
            sv = new Relust<>(value);
        }
        String redisCacheKey = getCacheKey(cacheKey);
        this.redisPipeline.pSetEx(redisCacheKey, timeOut, sv);
        log.debug("写二级缓存{}到结果集", cacheKey);
        this.syncUpdate(cacheKey);
    }

    @Override
    protected void putException(String cacheKey, Throwable throwable, long timeOut) {
        // Exceptions are not stored in Redis; only the sync message is sent, so other processes
        // find nothing cached and compute again on their next call.
        this.syncUpdate(cacheKey);
    }

    @Override
    protected void remove(String cacheKey) {
        String redisCacheKey = getCacheKey(cacheKey);
        this.redisPipeline.del(redisCacheKey);
        log.debug("从二级缓存删除{}结果集", cacheKey);
        this.syncUpdate(cacheKey);
    }

    @Override
    protected void clear() {
        //暂不过多考虑获取所有L2CACHE.KEY:*键占用的时间
        Set<String> keys = this.redisPipeline.keys(REDIS_CACHE_KEY_PREFIX + "*");
        // The pattern also matches lock keys, so clearing releases every held lock too; when
        // nothing matches, the delete call is skipped and 0 is logged.
        Long num = keys.isEmpty() ? 0L : this.redisPipeline.del(keys.toArray(new String[keys.size()]));
        log.info("成功清理{}个缓存·", num);
        List<String> cacheKeys = new LinkedList<>();
        for (String redisCacheKeys : keys) {
            if (!redisCacheKeys.startsWith(REDIS_CACHE_KEY_PREFIX + "LOCK:")) {
                // Lock keys are left out of the sync message, and the others lose their prefix:
                // for example, "L2CACHE.KEY:user:1" is published as "user:1".
                int beginIndex = redisCacheKeys.indexOf(REDIS_CACHE_KEY_PREFIX) + REDIS_CACHE_KEY_PREFIX.length();
                cacheKeys.add(redisCacheKeys.substring(beginIndex));
            }
        }
        this.syncUpdate(cacheKeys.toArray(new String[cacheKeys.size()]));
    }

    private void syncUpdate(String... cacheKeys) {
        RedisPublish.convertAndSend(L2CACHE_SYNC_CHANNEL, Arrays.asList(cacheKeys));
    }

}

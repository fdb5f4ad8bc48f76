/*
 * Base of a chain of cache levels, each wrapping an optional lower level. invoking first polls
 * this level: while the key is absent it tries this level's lock and sleeps 10 ms between
 * attempts, and on a hit it returns the stored Relust. The lock holder computes the value through
 * the lower level's invoking, or the method itself at the bottom, stores the value or the thrown
 * exception here, and releases the lock. putData, removeData and clearData act on this level first
 * and then recurse down the chain.
 */
package com.zenmeria.l2cache.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * 调用的缓存使用的接口
 *
 */
@Slf4j
public abstract class Cache {

    /**
     * Channel names that the auto-configuration listeners subscribe to.
     */
    public static final String L2CACHE_SYNC_PUT_CHANNEL = "ZENMERIA.L2CACHE.SYNC.PUT";

    public static final String L2CACHE_SYNC_DEL_CHANNEL = "ZENMERIA.L2CACHE.SYNC.DEL";

    /**
     * Lower level, or null at the bottom of the chain, where the real method is called.
     */
    private final Cache cache;

    protected Cache(Cache cache) {
        this.cache = cache;
    }

    /**
     * Returns null to mean the caller now holds the lock and must compute the value, and also
     * returns null on any error, so errors fall back to computing. The loop ends only on a hit, a
     * won lock or an exception; e.g. while another thread holds the lock, this one checks every 10
     * ms until the value appears or tryLock succeeds.
     */
    private Relust<?> getForCache(String cacheKey, long timeOut, Class<?> returnType) {
        try {
            while (true) {
                //判断是否存在
                if (!exist(cacheKey)) {
                    //缓存不存在，尝试获取锁
                    if (tryLock(cacheKey, timeOut)) {
                        log.debug("获取锁成功");
                        return null;
                    }
                    //获取锁失败，等10ms后再调用缓存的数据
                    TimeUnit.MILLISECONDS.sleep(10);
                } else {
                    //缓存存在
                    try {
                        // get may itself return null, which also sends the caller on to compute
                        // the value.
                        return get(cacheKey, returnType);
                        //获取成功直接返回
                    } catch (Exception e) {
                        log.info("从缓存获取数据时出现异常，不再等待锁", e);
                        //出现异常不在等待直接返回
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            log.warn("获取缓存{}锁异常，不再等待锁", cacheKey, e);
            return null;
        }
    }

    /**
     * Meant for the lock holder: the finally block releases this level's lock on every path,
     * including failures.
     */
    private Relust<?> invokeCache(String cacheKey, long timeOut, Method method,
                                  Object rootObject, Object[] args) {
        try {
            //尝试调用缓存获取对象
            Object value;
            if (cache != null) {
                value = cache.invoking(cacheKey, timeOut, method, rootObject, args);
            } else {
                // Exceptions from the method arrive wrapped in InvocationTargetException; the
                // method's own exception is what gets cached and rethrown.
                try {
                    value = method.invoke(rootObject, args);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
            try {
                // Null results are stored too, so a null answer is also served from the cache
                // until it expires.
                put(cacheKey, value, timeOut);
            } catch (Exception e2) {
                //写缓存异常直接略过
                log.warn("{}.{}响应结果写入缓存异常,cacheKey={}", rootObject.getClass(),
                        method.getName(), cacheKey, e2);
            }
            // A Relust with no argument marks a null value, kept apart from a Relust that holds a
            // throwable.
            if (value == null) {
                //缓存命中null
                return new Relust<>();
            } else {
                //缓存命中结果集
                return new Relust<>(value);
            }
        } catch (Throwable e) {
            //报错也缓存一份，200ms过期
            try {
                // The exception is cached as well, so callers waiting on the lock receive it
                // instead of each calling the method again.
                putException(cacheKey, e, timeOut);
            } catch (Exception e2) {
                //写缓存异常直接略过
                log.warn("{}.{}响应结果异常时写入缓存异常,cacheKey={}", rootObject.getClass(),
                        method.getName(), cacheKey, e2);
            }
            //异常时放去异常包装
            return new Relust<>(e);
        } finally {
            //尝试释放锁
            unLock(cacheKey);
        }
    }


    /**
     * 调用方代理调用的方法
     *
     * @param cacheKey
     * @param timeOut
     * @param method
     * @param rootObject
     * @param args
     * @return
     */
    public Object invoking(String cacheKey, long timeOut, Method method, Object rootObject, Object[] args) throws Throwable {
        // The return type is handed to get so a level can rebuild a typed value.
        Class<?> returnType = method.getReturnType();
        //尝试读缓存
        Relust<?> relust = getForCache(cacheKey, timeOut, returnType);
        if (relust == null) {
            relust = invokeCache(cacheKey, timeOut, method, rootObject, args);
        }
        // Checked first, because the null marker carries neither a value nor a throwable.
        if (relust.getIsNull()) {
            return null;
        }
        if (relust.getThrowable() == null) {
            return relust.getRelust();
        } else {
            // Rethrows the stored throwable itself, so callers see the method's own exception type
            // rather than a wrapper.
            throw relust.getThrowable();
        }
    }

    /**
     * 放入结果
     *
     * @param cacheKey
     * @param value
     * @param timeOut
     */
    public void putData(String cacheKey, Object value, long timeOut) {
        // Writes this level before the lower one.
        put(cacheKey, value, timeOut);
        if (cache != null) {
            cache.putData(cacheKey, value, timeOut);
        }
    }

    /**
     * 从缓存移除cacheKey
     *
     * @param cacheKey
     */
    public void removeData(String cacheKey) {
        remove(cacheKey);
        if (cache != null) {
            cache.removeData(cacheKey);
        }
    }

    /**
     * 清除缓存
     */
    public void clearData() {
        clear();
        if (cache != null) {
            cache.clearData();
        }
    }

    /**
     * 尝试获取锁
     *
     * @param cacheKey
     * @param timeOut  锁的时间
     * @return
     */
    protected abstract boolean tryLock(String cacheKey, long timeOut);

    /**
     * 释放锁
     *
     * @param cacheKey
     */
    protected abstract void unLock(String cacheKey);


    /**
     * 判断缓存是否存在
     *
     * @param cacheKey
     * @return
     */
    protected abstract boolean exist(String cacheKey);

    /**
     * 获取缓存
     *
     * @param cacheKey
     * @return
     */
    protected abstract Relust<Object> get(String cacheKey, Class<?> returnType);

    /**
     * 放入结果
     *
     * @param cacheKey
     * @param value
     * @param timeOut
     */
    protected abstract void put(String cacheKey, Object value, long timeOut);

    /**
     * 放入异常结果，不能是业务异常
     *
     * @param cacheKey
     * @param e
     * @param timeOut
     */
    protected abstract void putException(String cacheKey, Throwable e, long timeOut);

    /**
     * 从缓存移除cacheKey
     *
     * @param cacheKey
     */
    protected abstract void remove(String cacheKey);

    /**
     * 清除缓存
     */
    protected abstract void clear();


}

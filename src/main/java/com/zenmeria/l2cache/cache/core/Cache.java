/*
 * Layered read-through cache for method results, where each Cache may wrap a next level. invoking
 * checks its own level first. On a miss it either waits for another caller's result or takes the
 * per-key lock and delegates to the next level, and at the bottom it calls the method by
 * reflection. Results, including nulls and thrown exceptions, are wrapped in Relust and written
 * back level by level on the way up. putData, removeData and clearData apply to this level first
 * and then down the chain, while subclasses supply the lock and storage primitives.
 */
package com.zenmeria.l2cache.cache.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Cache {

    private static final Logger log = LoggerFactory.getLogger(Cache.class);

    /**
     * Next, lower level consulted on a miss; null marks the bottom, where the target method is
     * invoked directly.
     */
    private final Cache cache;

    protected Cache(Cache cache){
        this.cache = cache;
    }

    /**
     * 这里不做是否需要日志保护的判断
     * 理论上执行这个方法都是需要打印日志的
     */
    protected Relust<?> getForCache(String cacheKey, long timeOut, Class<?> returnType){
        // A null return tells the caller it now holds the lock and must compute the value. For
        // example, while another thread holds the lock and nothing is stored yet, this polls every
        // 10 ms until the value appears or the lock is obtained. Any exception also returns null,
        // so a failure here leads to computing the value.
        try{
            //如果获取锁失败则自旋一段时间并尝试从缓存中获取数据
            while (!exist(cacheKey)) {
                if (!tryLock(cacheKey, timeOut)) {
                    TimeUnit.MILLISECONDS.sleep(10L);
                } else {
                    log.debug("获取锁成功");
                    return null;
                }
            }
            try {
                return get(cacheKey, returnType);
            } catch (Exception cacheR) {
                log.info("从缓存获取数据时出现异常，不再等待锁", cacheR);
                return null;
            }
        } catch (Exception e) {
            log.warn("获取缓存{}锁异常，不再等待锁", cacheKey, e);
            return null;
        }
    }

    /**
     * 执行方法
     * @param cacheKey 缓存的key
     * @param timeOut 缓存的超时时间
     * @param method 目标方法
     * @param rootObject 目标方法的所属类实例
     * @param args 参数组
     */
    private Relust<?> invokeCache(String cacheKey, long timeOut, Method method, Object rootObject, Object[] args) throws Throwable {
        // The finally block releases this level's lock on success and on failure alike, so a
        // throwing method does not leave the key locked until the lock expires.
        try {
            // 执行方法
            Object relust;
            if (cache != null) {
                relust = cache.invoking(cacheKey, timeOut, method, rootObject, args);
            } else {
                try {
                    relust = method.invoke(rootObject, args);
                } catch (InvocationTargetException e) {
                    // The method's own exception is cached and rethrown, not the reflection wrapper.
                    throw e.getTargetException();
                }
            }
            // 形成结果集
            try {
                // The raw value is stored on this level; a write failure is only logged, so the
                // caller still gets the computed result.
                this.put(cacheKey, relust, timeOut);
            } catch (Exception cacheW) {
                log.warn("{}.{}响应结果写入缓存异常,cacheKey={}",rootObject.getClass(), method.getName(), cacheKey, cacheW);
            }
            // A null result becomes the isNull marker, so invoking can tell it apart from a miss.
            if (relust == null) {
                return new Relust<>();
            } else {
                return new Relust<>(relust);
            }
        } catch(Throwable exception) {
            // 当响应异常时，也写入缓存
            try {
                // Each level decides what to keep here: LocalCache stores the exception briefly,
                // while RedisCache only publishes a sync message.
                this.putException(cacheKey, exception, timeOut);
            } catch (Exception cacheW) {
                log.warn("{}.{}响应结果异常时写入缓存异常,cacheKey={}",rootObject.getClass(), method.getName(), cacheKey, cacheW);
            }
            throw exception;
        } finally {
            // 释放锁
            this.unLock(cacheKey);
        }
    }

    /**
     * 缓存执行入口
     * @param cacheKey 缓存的key
     * @param timeOut 缓存的超时时间
     * @param method 目标方法
     * @param rootObject 目标方法的所属类实例
     * @param args 参数组
     */
    public Object invoking(String cacheKey, long timeOut, Method method, Object rootObject, Object[] args) throws Throwable{
        Class<?> returnType = method.getReturnType();
        //从缓存中获取结果
        Relust<?> relust = this.getForCache(cacheKey, timeOut, returnType);
        //当无法从缓存中获取结果时，缓存已获取到调用方法权限
        if (relust == null) {
            relust = invokeCache(cacheKey, timeOut, method, rootObject, args);
        }

        // A Relust holding a throwable, whether just produced or read from a cache, is rethrown
        // here as the method's own exception.
        if (relust.getIsNull()) {
            return null;
        } else {
            if (relust.getThrowable() == null) {
                return relust.getRelust();
            }
            throw relust.getThrowable();
        }
    }

    /**
     * 向所有级别的缓存写数据
     */
    public void putData(String cacheKey, Object value, long timeOut){
        this.put(cacheKey, value, timeOut);
        if (cache != null) {
            cache.putData(cacheKey, value, timeOut);
        }
    }

    /**
     * 清除所有缓存key为cacheKey的数据
     */
    public void removeData(String cacheKey){
        this.remove(cacheKey);
        if (cache != null) {
            cache.removeData(cacheKey);
        }
    }

    /**
     * 清除所有缓存
     */
    public void clearData(){
        this.clear();
        if (cache != null) {
            cache.clearData();
        }
    }

    protected abstract boolean tryLock(String cacheKey, long timeOut);

    protected abstract void unLock(String cacheKey);

    protected abstract boolean exist(String cacheKey);

    protected abstract Relust<Object> get(String cacheKey, Class<?> returnType);

    protected abstract void put(String cacheKey, Object value, long timeOut);

    protected abstract void putException(String cacheKey, Throwable throwable, long timeOut);

    protected abstract void remove(String cacheKey);

    protected abstract void clear();

}

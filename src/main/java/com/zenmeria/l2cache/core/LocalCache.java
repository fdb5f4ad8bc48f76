/*
 * Keeps cached results in memory as serialized Relust bytes, with one map of entry expiry times
 * and another of per-key lock expiry times. Values live for a third of the requested timeout,
 * clamped to 10–800 ms, and exceptions for 200 ms. A background thread started in the constructor
 * sweeps expired entries until destroy sets the shared stop flag. Because put serializes and get
 * deserializes, each hit returns a fresh object, and a value has to be Serializable for put to
 * succeed.
 */
package com.zenmeria.l2cache.core;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.SerializationUtils;

/**
 * 本地缓存，基于内存实现
 */
@Slf4j
public class LocalCache extends Cache implements DisposableBean, Runnable {


    /**
     * Key to serialized Relust. exist consults only cacheTimeOut and get only this map, so both
     * are written together in put.
     */
    private final Map<String, byte[]> cache = new ConcurrentHashMap<>();
    private final Map<String, Long> cacheTimeOut = new ConcurrentHashMap<>();
    /**
     * Key to lock expiry in ms; an expired entry counts as free, so a holder that never unlocks
     * blocks others for at most timeOut.
     */
    private final Map<String, Long> invokeLock = new ConcurrentHashMap<>();


    /**
     * Started in the constructor, so each LocalCache runs its own sweeper.
     */
    private final Thread clearThread = new Thread(this, "自动清理本地缓存的线程");


    /**
     * Static, so destroy on any instance stops the sweepers of all instances.
     */
    private static volatile boolean INTERRUPTED = false;

    public LocalCache() {
        this(null);
    }

    public LocalCache(Cache cache) {
        super(cache);
        clearThread.start();
    }

    @Override
    public void destroy() throws Exception {
        INTERRUPTED = true;
    }

    @Override
    public void run() {
        while (!INTERRUPTED) {
            try {
                //清除缓存的时候不会中断
                int num = clearTimeCache();
                if (num == 0) {
                    TimeUnit.SECONDS.sleep(1);
                }
            } catch (InterruptedException e) {
                // An interrupt while sleeping ends the loop for good.
                INTERRUPTED = true;
                log.info("清除过期缓存key的线程退出", e);
            } catch (Throwable e) {
                log.warn("清除过期缓存key异常", e);
            }
        }
    }


    /**
     * 尝试获取锁
     *
     * @param cacheKey
     * @param timeOut  锁的时间
     * @return
     */
    @Override
    protected synchronized boolean tryLock(String cacheKey, long timeOut) {
        log.debug("试图拿到本地锁{}", cacheKey);
        // synchronized so the check and the put on invokeLock act as one step within this instance.
        // The stored value is the lock's expiry time.
        if (invokeLock.containsKey(cacheKey)) {
            // Example: locked at t = 1000 with timeOut 2000, the expiry is 3000, so a call at t =
            // 2500 fails and a call at t = 3001 takes the lock.
            if (invokeLock.get(cacheKey) > System.currentTimeMillis()) {
                //未超时，获取失败
                return false;
            }
        }
        invokeLock.put(cacheKey, System.currentTimeMillis() + timeOut);
        return true;
    }

    /**
     * 释放锁
     *
     * @param cacheKey
     */
    @Override
    protected synchronized void unLock(String cacheKey) {
        log.debug("试图释放本地锁{}", cacheKey);
        invokeLock.remove(cacheKey);
    }


    /**
     * 判断缓存是否存在
     *
     * @param cacheKey
     * @return
     */
    @Override
    protected synchronized boolean exist(String cacheKey) {
        log.debug("判断缓存中是否有cacheKey: {}", cacheKey);
        if (cacheTimeOut.containsKey(cacheKey)) {
            Long timeOut = cacheTimeOut.get(cacheKey);
            // del and remove are not synchronized, so the entry can disappear between containsKey
            // and get.
            if (null == timeOut) {
                return false;
            } else {
                // At the exact expiry millisecond the entry already counts as gone.
                return System.currentTimeMillis() < timeOut;
            }
        }
        return false;
    }

    /**
     * 获取缓存
     *
     * @param cacheKey
     * @return
     */
    @Override
    protected Relust<Object> get(String cacheKey, Class<?> returnType) {
        log.debug("试图拿到本地数据{}", cacheKey);
        if (cache.containsKey(cacheKey)) {
            byte[] bytes = cache.get(cacheKey);
            // ConcurrentHashMap holds no null values, so null here means the entry was removed
            // after containsKey.
            if (bytes == null) {
                //try到了，但是数据是null
                return null;
            }
            log.debug("从本地缓存中命中cacheKey: {}", cacheKey);
            return (Relust<Object>) SerializationUtils.deserialize(bytes);
        }
        return null;
    }

    /**
     * 放入结果
     *
     * @param cacheKey
     * @param value
     * @param timeOut
     */
    @Override
    protected synchronized void put(String cacheKey, Object value, long timeOut) {
        log.debug("结果集写入本地缓存cacheKey: {}", cacheKey);
        // Example: timeOut 2000 gives ceil(666.7) = 667 ms; 3000 gives 1000, clamped to 800; 20
        // gives 7, raised to 10.
        long timeOut_ = (long) Math.ceil(timeOut / 3.0);
        timeOut_ = timeOut_ < 10 ? 10 : timeOut_ > 800 ? 800 : timeOut_;
        //只缓存timeOut的1/3，并且缓存不低于10ms，不高于800ms
        cacheTimeOut.put(cacheKey, timeOut_ + System.currentTimeMillis());
        if (value != null) {
            cache.put(cacheKey, SerializationUtils.serialize(new Relust<>(value)));
        } else {
            // A null value is stored as the prebuilt marker bytes, so get can tell a cached null
            // from a miss.
            cache.put(cacheKey, Relust.NULL_BYTE);
        }
    }

    /**
     * 放入异常结果，不能是业务异常
     *
     * @param cacheKey
     * @param e
     * @param timeOut
     */
    @Override
    protected synchronized void putException(String cacheKey, Throwable e, long timeOut) {
        log.debug("异常写入本地缓存cacheKey: {}", cacheKey);
        if (e != null) {
            // Exceptions are kept for a fixed 200 ms whatever timeOut is; a null throwable stores
            // nothing.
            cacheTimeOut.put(cacheKey, 200 + System.currentTimeMillis());
            cache.put(cacheKey, SerializationUtils.serialize(new Relust<>(e)));
        }
    }

    /**
     * 从缓存移除cacheKey
     *
     * @param cacheKey
     */
    @Override
    protected void remove(String cacheKey) {
        log.debug("从本地缓存移除cacheKey: {}", cacheKey);
        // Leaves any lock on the key in place.
        cache.remove(cacheKey);
        cacheTimeOut.remove(cacheKey);
    }

    /**
     * 清除缓存
     */
    @Override
    protected void clear() {
        log.debug("清空本地缓存 ");
        cache.clear();
        // Unlike remove, clear also drops every lock, including one held by a computation in
        // progress.
        invokeLock.clear();
        cacheTimeOut.clear();
    }


    /**
     * Returns how many entries were removed so run can decide whether to sleep. An entry with no
     * recorded expiry counts as expired.
     */
    private synchronized int clearTimeCache() {
        int clearNum = 0;
        log.debug("开始清理过期缓存");
        // ConcurrentHashMap iterators tolerate concurrent puts, so removing through the iterator
        // here does not throw. put holds the same monitor, so a value written during a sweep is
        // not removed with the expired one.
        Iterator<Map.Entry<String, byte[]>> it = cache.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, byte[]> entry = it.next();
            String cacheKey = entry.getKey();
            Long timeOut;
            // Keeps the entry only when it has an expiry still in the future.
            if (cacheTimeOut.containsKey(cacheKey)
                    && (timeOut = cacheTimeOut.get(cacheKey)) != null
                    && timeOut > System.currentTimeMillis()) {
                continue;
            }
            log.debug("缓存{}已过期", cacheKey);
            it.remove();
            cacheTimeOut.remove(cacheKey);
            clearNum++;
        }
        if (clearNum > 0) {
            log.info("成功清理{}个过期缓存", clearNum);
        }
        return clearNum;
    }

    /**
     * Called by the sync listener to evict a key changed on another instance; lower levels and any
     * lock on the key stay untouched.
     */
    public void del(String cacheKey) {
        cacheTimeOut.remove(cacheKey);
        cache.remove(cacheKey);
    }
}

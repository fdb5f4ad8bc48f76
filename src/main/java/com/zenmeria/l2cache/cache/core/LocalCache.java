/*
 * In-process cache level that keeps serialized Relust bytes per key with an absolute expiry in
 * milliseconds, plus a per-key lock map used while a value is being computed. Writes store data
 * and expiry together under the cacheTimeOut monitor. A background thread started by the
 * constructor repeatedly drops entries whose expiry has passed. del evicts keys when the sync
 * listener asks, and destroy stops the cleanup loop.
 */
package com.zenmeria.l2cache.cache.core;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.SerializationUtils;

/**
 * 一级本地计算缓存
 */
public class LocalCache extends Cache implements DisposableBean, Runnable {

    private static final Logger log = LoggerFactory.getLogger(LocalCache.class);

    /**
     * 数据缓存容器
     */
    private final Map<String, byte[]> cacheData = new ConcurrentHashMap<>();

    /**
     * 缓存数据的超时时间
     */
    private final Map<String, Long> cacheTimeOut = new ConcurrentHashMap<>();

    /**
     * 调用方法时的锁，避免缓存击穿
     */
    private final Map<String, Long> invokeLock = new ConcurrentHashMap<>();

    /**
     * 用于处理超时的键
     */
    private final Thread clearThread = new Thread(this, "自动清理本地缓存的线程");

    /**
     * 中断标识
     */
    private static volatile boolean INTERRUPTED = false;

    public LocalCache() {
        this(null);
    }

    public LocalCache(Cache cache) {
        super(cache);
        // The cleanup thread starts as soon as the object is constructed, not when Spring finishes
        // initializing it.
        clearThread.start();
    }

    @Override
    public void destroy() throws Exception {
        // INTERRUPTED is static, so setting it ends the cleanup loop of every LocalCache instance
        // in the process.
        INTERRUPTED = true;
    }

    /*本地缓存检测*/
    @Override
    public void run() {
        while (!INTERRUPTED) {
            try {
                int num = this.clearTimeCache();
                // The thread sleeps only after an idle pass; while expired entries keep turning
                // up, the next pass starts at once.
                if (num == 0) {
                    TimeUnit.SECONDS.sleep(1L);
                }
            } catch (InterruptedException interrupted) {
                // An interrupt during the sleep also sets the shared flag, which stops the loop.
                INTERRUPTED = true;
                log.info("清除过期缓存key的线程退出", interrupted);
            } catch (Throwable throwable) {
                log.warn("清除过期缓存key异常", throwable);
            }
        }
    }

    @Override
    protected boolean tryLock(String cacheKey, long timeOut) {
        log.debug("试图拿到本地锁{}", cacheKey);
        synchronized (invokeLock) {
            // The stored value is the lock's expiry time. A caller gets the lock when no entry
            // exists or when the held lock has expired. Holding the monitor makes this
            // check-and-put atomic among tryLock calls.
            if (!invokeLock.containsKey(cacheKey) || invokeLock.get(cacheKey) <= System.currentTimeMillis()) {
                this.invokeLock.put(cacheKey, System.currentTimeMillis() + timeOut);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void unLock(String cacheKey) {
        log.debug("试图释放本地锁{}", cacheKey);
        this.invokeLock.remove(cacheKey);
    }

    @Override
    protected boolean exist(String cacheKey) {
        log.debug("判断缓存中是否有cacheKey: {}", cacheKey);
        if (this.cacheTimeOut.containsKey(cacheKey)) {
            Long timeOut = cacheTimeOut.get(cacheKey);
            if (timeOut == null) {
                return false;
            }
            // An entry counts only before its expiry, so an expired entry still awaiting cleanup
            // reads as absent.
            return System.currentTimeMillis() < timeOut;
        }
        return false;
    }

    @Override
    protected Relust<Object> get(String cacheKey, Class<?> returnType) {
        log.debug("试图拿到本地数据{}", cacheKey);
        if (cacheData.containsKey(cacheKey)) {
            byte[] bytes = cacheData.get(cacheKey);
            if (bytes == null) {
                // Returning null here makes invoking compute the value, just as a miss would.
                return null;
            }
            log.debug("从本地缓存中命中cacheKey: {}", cacheKey);
            // Stored bytes always hold a serialized Relust: a wrapped value, a wrapped exception
            // or the NULL marker.
            return (Relust<Object>)SerializationUtils.deserialize(bytes);
        }
        return null;
    }

    @Override
    protected void put(String cacheKey, Object value, long timeOut) {
        log.debug("结果集写入本地缓存cacheKey: {}", cacheKey);
        //这里强制计算一级缓存的缓存时长为提供时长的三分之一，并限制在10到800毫秒之间
        long timeOut_ = (long) Math.ceil(timeOut / 3.0);
        // For example, 60000 gives 20000 and is clamped to 800, 900 gives 300, and 15 gives 5,
        // which is raised to 10; the next line turns the result into an absolute expiry time.
        timeOut_ = timeOut_ < 10 ? 10 : timeOut_ > 800 ? 800 : timeOut_;
        timeOut_ += System.currentTimeMillis();
        byte[] vs = null;
        if (value != null) {
            vs = SerializationUtils.serialize(new Relust<>(value));
        } else {
            // Null values are stored as the precomputed NULL marker bytes, so later reads return
            // null without calling the method.
            vs = Relust.NULL_BYTE;
        }
        this.put(cacheKey, timeOut_, vs);
    }

    private void put(String cacheKey, long timeOut, byte[] value) {
        // Data and expiry change under one monitor, which the cleanup pass also holds, so the two
        // are always seen as a pair.
        synchronized (cacheTimeOut) {
            this.cacheTimeOut.put(cacheKey, timeOut);
            this.cacheData.put(cacheKey, value);
        }
    }

    @Override
    protected void putException(String cacheKey, Throwable throwable, long timeOut) {
        log.debug("异常写入本地缓存cacheKey: {}", cacheKey);
        //当异常不为空时
        if (throwable != null) {
            //是针对于异常的缓存设计的，这里固定只设置两百毫秒
            timeOut = 200 + System.currentTimeMillis();
            byte[] vs = SerializationUtils.serialize(new Relust<>(throwable));
            this.put(cacheKey, timeOut, vs);
        }
    }

    @Override
    protected void remove(String cacheKey) {
        log.debug("从本地缓存移除cacheKey: {}", cacheKey);
        synchronized (cacheTimeOut) {
            this.cacheTimeOut.remove(cacheKey);
            this.cacheData.remove(cacheKey);
        }
    }

    @Override
    protected void clear() {
        log.debug("清空本地缓存 ");
        // Also drops every held local lock, so callers polling in getForCache can take a lock
        // again.
        this.cacheData.clear();
        this.invokeLock.clear();
        this.cacheTimeOut.clear();
    }

    private int clearTimeCache(){
        int clearNum = 0;
        log.debug("开始清理过期缓存");
        //这里就不使用复制一份的方式清理了
        Iterator<Map.Entry<String, byte[]>> it = this.cacheData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, byte[]> entry = it.next();
            String cacheKey = entry.getKey();
            Long timeOut;
            // An entry with no timeout counts as expired and is dropped on the next pass.
            // Iterating the live ConcurrentHashMap is allowed because its iterator never throws
            // ConcurrentModificationException. The check and the removal hold the monitor of put,
            // so a value written meanwhile is not removed with the expired one.
            synchronized (cacheTimeOut) {
                if (!this.cacheTimeOut.containsKey(cacheKey)
                        || (
                                (timeOut = this.cacheTimeOut.get(cacheKey)) == null
                                        || timeOut <= System.currentTimeMillis()
                        )
                ) {
                    log.debug("缓存{}已过期", cacheKey);
                    it.remove();
                    this.cacheTimeOut.remove(cacheKey);
                    clearNum++;
                }
            }
        }
        if (clearNum > 0) {
            log.info("成功清理{}个过期缓存", clearNum);
        }
        return clearNum;
    }

    /**
     * 用于其他机器通知修改的key，同步本机的缓存
     * @param cacheKeys 待同步的缓存key
     */
    public void del(String... cacheKeys) {
        // Keys absent locally are skipped without error, and the next read of an evicted key
        // misses and fetches from the next level.
        synchronized (cacheTimeOut) {
            for (String cacheKey : cacheKeys) {
                cacheTimeOut.remove(cacheKey);
                cacheData.remove(cacheKey);
            }
        }
    }

}

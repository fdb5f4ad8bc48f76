/*
 * Batches Redis commands from many threads into pipelines. A caller puts a QueueNode on a shared
 * queue and blocks. Worker threads take turns under LOCK to drain up to 500 nodes, send them on
 * one pipelined connection, give each node its reply and wake its caller. When the factory is
 * null, pipelining is off, or no reply is wanted, the command runs directly in the calling thread
 * instead. One core exists per connection factory; start creates it and stop removes it.
 */
package com.zenmeria.l2cache.pipeline.core;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisConnectionUtils;
import org.springframework.util.Assert;

public class RedisPipelineCore implements PipelineCore {
    private static final Logger log = LoggerFactory.getLogger(RedisPipelineCore.class);
    /**
     * Caps a batch. For example, a burst of 1200 queued nodes is sent as batches of 500, 500 and
     * 200, which can go to different workers.
     */
    private static final int MAX_PIP_SIZE = 500;
    /**
     * Any batch that takes longer than this many milliseconds, from getting the connection to
     * releasing it, is logged as a possible slow query.
     */
    private static final int WARN_TIME_MILLIS = 50;
    /**
     * This is the default worker count when none is configured; for example, 8 processors give 16
     * workers.
     */
    private static final int THREAD_NUM = 2 * Runtime.getRuntime().availableProcessors();
    /**
     * One core per connection factory; only touched under the class lock, in start and stop.
     */
    private static final Map<RedisConnectionFactory, RedisPipelineCore> MAP_REDIS_PIPELINE_CORE = new HashMap<>();
    /**
     * Each core's own pool; each worker loops until interrupted, so it holds its thread until stop.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(target -> {
        Thread thread = new Thread(target);
        thread.setName("Redis-Pipeline-Work-" + thread.getId());
        thread.setPriority(Thread.MAX_PRIORITY);
        return thread;
    });
    /**
     * The queue is unbounded, so adding a node never waits for space.
     */
    private final LinkedBlockingQueue<QueueNode<?>> queue = new LinkedBlockingQueue<>();
    private volatile boolean pipeEnabled = true;

    /**
     * Only one worker collects at a time. Each batch is therefore a run of consecutive queue
     * entries, and idle workers wait here rather than all waiting in take.
     */
    private final Lock LOCK = new ReentrantLock();
    private RedisConnectionFactory connectionFactory;

    private RedisPipelineCore() {
    }

    private LinkedList<QueueNode<?>> getQueueNodes() {
        // 1.获取锁，如果获取到锁，就去队列里拿数据，直到满500条或者队列空了释放锁
        try {
            LOCK.lockInterruptibly();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that the worker loop in start sees it and ends;
            // this is how shutdownNow stops workers.
            Thread.currentThread().interrupt();
            log.debug("任务线程被中断", e);
            return null;
        }
        LinkedList<QueueNode<?>> queueNodes = new LinkedList<>();
        try {
            // 没有元素线程会堵塞
            QueueNode<?> queueNode = null;
            try {
                // The lock is held while take blocks, so the other workers stay parked at
                // lockInterruptibly until a node arrives.
                queueNode = queue.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.debug("任务线程被中断", e);
            }
            // Null only happens after an interrupt in take; the caller then gets nothing to run.
            if (queueNode == null) {
                return null;
            }
            queueNodes.add(queueNode);
            // poll does not wait, so a batch ends at the first moment the queue is empty. A lone
            // node is sent at once rather than held back for more.
            while (queueNodes.size() < MAX_PIP_SIZE) {
                if ((queueNode = queue.poll()) != null) {
                    queueNodes.add(queueNode);
                } else {
                    break;
                }
            }
        } finally {
            LOCK.unlock();
        }
        return queueNodes;
    }

    private void handle() {
        LinkedList<QueueNode<?>> queueNodes = getQueueNodes();
        if (queueNodes == null || queueNodes.isEmpty()) {
            return;
        }
        operation(queueNodes);
    }

    private void operation(List<QueueNode<?>> queueNodes) {
        RedisConnection _connection = null;
        try {
            long start = System.currentTimeMillis();
            try {
                // The connection is fetched inside the try block, so failing to get one reaches
                // the catch and fails every node of the batch.
                RedisConnection connection = RedisConnectionUtils.getConnection(connectionFactory);
                _connection = connection;
                connection.openPipeline();
                // 2.操作
                // A node whose operation failed before sending keeps its own exception and has no
                // result in the pipeline.
                List<QueueNode<?>> sent = new LinkedList<>();
                queueNodes.forEach(qn -> {
                    if (!qn.operation(connection).failed()) {
                        sent.add(qn);
                    }
                });
                // Results come back in send order, so result i belongs to sent node i.
                List<Object> results = connection.closePipeline();
                // 3.返回
                for (int i = 0; i < sent.size(); i++) {
                    sent.get(i).callback(results.get(i));
                }
            } catch (Exception exception) {
                // Any failure in connecting, opening or closing the pipeline replaces the outcome
                // of every node in the batch, including nodes that had already failed on their
                // own.
                queueNodes.forEach(queueNode -> queueNode.callback(exception));
            } finally {
                long end = System.currentTimeMillis();
                if ((end - start) > WARN_TIME_MILLIS) {
                    log.info("注意是否有redis慢查询，本次执行耗时{}毫秒,{}条指令一次执行", (end - start), queueNodes.size());
                }
                RedisConnectionUtils.releaseConnection(_connection, connectionFactory);
            }
        } finally {
            // This outer finally wakes every caller even if releasing the connection throws;
            // without it, those callers would stay blocked in await.
            queueNodes.forEach(qn -> qn.aNotify());
        }
    }

    /**
     * Runs in the caller's thread on a normal connection, so the reply is available immediately.
     * An exception from the operation is stored and then rethrown by relust.
     */
    private <T> T directExecute(Operations operations, Callback<T> callback) {
        QueueNode<T> queueNode = new QueueNode<>(operations, callback);
        RedisConnection connection = null;
        try {
            connection = RedisConnectionUtils.getConnection(connectionFactory);
            return queueNode.operation(connection).relust();
        } finally {
            RedisConnectionUtils.releaseConnection(connection, connectionFactory);
        }
    }

    private <T> T pipelinedExecute(Operations operations, Callback<T> callback) {
        QueueNode<T> queueNode = new QueueNode<>(operations, callback);
        try {
            queue.put(queueNode);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("加入元素时，线程中断", queueNode);
        }
        // Blocks until a worker finishes this node's batch or stop fails it.
        return queueNode.await().relust();
    }

    @Override
    public <T> T execute(Operations operations, Callback<T> callback, boolean relust) {
        // Once stop clears the factory, later calls take this branch too.
        if (connectionFactory == null || !pipeEnabled) {
            log.debug("未启用RedisPipeline");
            return directExecute(operations, callback);
        }
        // Calls that need no reply are run directly rather than queued.
        if (!relust) {
            log.debug("操作可能没有返回值值暂不支持在管道中执行");
            return directExecute(operations, callback);
        }
        return pipelinedExecute(operations, callback);
    }

    /**
     * Static synchronized methods lock on the class, the same lock stop uses, so the map is never
     * changed by two threads at once.
     */
    public synchronized final static RedisPipelineCore start(RedisConnectionFactory connectionFactory, Boolean pipeEnabled, Integer workThreadNum) {
        Assert.notNull(connectionFactory, "redis链接工厂不可以为空");
        if (MAP_REDIS_PIPELINE_CORE.containsKey(connectionFactory)) {
            return MAP_REDIS_PIPELINE_CORE.get(connectionFactory);
        }
        RedisPipelineCore pipelineCore = new RedisPipelineCore();
        pipelineCore.connectionFactory = connectionFactory;
        pipelineCore.pipeEnabled = pipeEnabled;
        MAP_REDIS_PIPELINE_CORE.put(connectionFactory, pipelineCore);
        if(workThreadNum==null||workThreadNum==0){
            workThreadNum = THREAD_NUM;
        }
        for (int i = 0; i < workThreadNum; i++) {
            pipelineCore.executorService.submit(() -> {
                // Thread.interrupted() clears the flag as it reads it. The loop ends after
                // shutdownNow interrupts the worker, while exceptions from handle are only logged
                // and the loop goes on.
                while (!Thread.interrupted()) {
                    try {
                        pipelineCore.handle();
                    } catch (Exception exception) {
                        log.warn("存在异常", exception);
                    }
                }
                log.info("线程{}结束", Thread.currentThread().getName());
            });
        }
        log.debug("准备了{}个线程用于处理任务", workThreadNum);
        return pipelineCore;
    }


    /**
     * Shuts down this core's pool and fails the callers still queued, so a later start for the
     * factory makes a new core; a second call fails the assertion.
     */
    public final void stop() {
        Assert.notNull(connectionFactory, "没有开启 RedisPipelineCore 不可以关闭");
        synchronized (RedisPipelineCore.class) {
            MAP_REDIS_PIPELINE_CORE.remove(connectionFactory);
        }
        // Clearing the factory sends later execute calls on this core down the direct path.
        connectionFactory = null;
        if (!executorService.isShutdown()) {
            // shutdownNow interrupts the workers that are blocked in take or in lockInterruptibly,
            // which ends their loops.
            executorService.shutdownNow();
        }
        for (QueueNode<?> queueNode; (queueNode = queue.poll()) != null; ) {
            // Each leftover node gets an exception and is woken. Without aNotify its caller would
            // wait forever, because no worker is left to take the node.
            queueNode.callback(new IllegalStateException("RedisPipelineCore 已关闭")).aNotify();
        }
    }
}

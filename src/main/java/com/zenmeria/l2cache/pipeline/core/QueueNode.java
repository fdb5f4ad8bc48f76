/*
 * Carries one Redis operation from a calling thread to a worker, and carries its outcome back. A
 * worker runs operation, then stores the reply or the exception through callback and calls
 * aNotify. The caller blocks in await and then calls relust, which rethrows a stored exception or
 * passes the stored reply through the callback. The latch fires only once, so a later await
 * returns at once.
 */
package com.zenmeria.l2cache.pipeline.core;

import java.util.concurrent.CountDownLatch;

import org.springframework.data.redis.connection.RedisConnection;

public class QueueNode<T> {
    /**
     * The count is 1, so only the first aNotify releases waiters and later calls change nothing.
     */
    private CountDownLatch downLatch = new CountDownLatch(1);
    // redis 操作
    private Operations operations;
    // 返回值
    private Callback<T> callback;
    // 执行结果
    private Object relust;
    // 异常
    private Exception exception;

    public QueueNode(Operations operations, Callback<T> callback) {
        this.operations = operations;
        this.callback = callback;
    }

    public QueueNode<T> await() {
        try {
            downLatch.await();
            return this;
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public QueueNode<T> aNotify() {
        downLatch.countDown();
        return this;
    }

    public QueueNode<T> operation(RedisConnection connection) {
        try {
            // On a pipelined connection this holds only the immediate return. callback(Object)
            // later replaces it with the real reply from the pipeline.
            this.relust = operations.operation(connection);
        } catch (Exception e) {
            // The exception is kept, not thrown, so the other nodes of a batch can still be sent;
            // failed() then reports it.
            this.exception = e;
        }
        return this;
    }

    /**
     * Whether the operation failed before its command was sent.
     */
    public boolean failed() {
        return exception != null;
    }

    public QueueNode<T> callback(Object relust) {
        this.relust = relust;
        return this;
    }

    public QueueNode<T> callback(Exception exception) {
        this.exception = exception;
        return this;
    }

    public T relust() {
        // A stored exception takes priority over any reply, so the callback never sees the reply
        // of a failed node.
        if (exception != null) {
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }
            // Checked exceptions are wrapped, so callers only ever see unchecked ones.
            throw new RuntimeException(exception);
        }
        return callback.callback(relust);
    }
}

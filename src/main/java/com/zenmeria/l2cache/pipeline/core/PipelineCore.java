/*
 * Runs an Operations against Redis and maps its reply through a Callback. The default methods
 * supply an identity callback and say whether a reply is needed.
 */
package com.zenmeria.l2cache.pipeline.core;

public interface PipelineCore {

    <T> T execute(Operations operations, Callback<T> callback, boolean relust);
    /**
     * Returns the raw reply unchanged; the defaults below cast it unchecked to whatever T the
     * caller expects.
     */
    Callback<?> DEFAULT_CALLBACK = (obj -> obj);

    default <T> T execute(Operations operations, Callback<T> callback) {
        return execute(operations, callback, true);
    }

    default <T> T execute(Operations operations) {
        return execute(operations, (Callback<T>) DEFAULT_CALLBACK);
    }

    default <T> T executeNoRelust(Operations operations) {
        return execute(operations, (Callback<T>) DEFAULT_CALLBACK, false);
    }
}

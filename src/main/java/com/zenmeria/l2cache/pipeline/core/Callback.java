/*
 * Turns the raw reply of a Redis command into the caller's result type.
 */
package com.zenmeria.l2cache.pipeline.core;

public interface Callback<T> {
    T callback(Object v);
}

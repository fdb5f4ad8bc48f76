/*
 * Serializable holder for one cached outcome: a value, a thrown exception, or the isNull marker
 * for a null result. This lets the caches store nulls and failures alongside ordinary values.
 */
package com.zenmeria.l2cache.cache.core;

import java.io.Serializable;

import org.springframework.util.SerializationUtils;

public class Relust<T> implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final Relust<Void> NULL = new Relust<>();
    /**
     * Serialized once when the class loads, so LocalCache can store null results without
     * serializing them each time.
     */
    public static final byte[] NULL_BYTE = SerializationUtils.serialize(NULL);
    private final Throwable throwable;
    private final T relust;
    private final Boolean isNull;

    public Relust(Throwable throwable) {
        this.throwable = throwable;
        this.relust = null;
        this.isNull = false;
    }

    public Relust(T relust) {
        this.throwable = null;
        this.relust = relust;
        this.isNull = false;
    }

    public Relust() {
        this.throwable = null;
        this.relust = null;
        this.isNull = true;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public T getRelust() {
        return relust;
    }

    public Boolean getIsNull() {
        return isNull;
    }

}

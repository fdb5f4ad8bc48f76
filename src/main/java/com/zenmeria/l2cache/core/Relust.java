/*
 * Wraps a cached outcome as a value, a Throwable or an explicit null marker, and is serializable
 * so it can be stored as bytes.
 */
package com.zenmeria.l2cache.core;

import java.io.Serializable;

import org.springframework.util.SerializationUtils;

/**
 *
 * 结果集包装，在{@link Cache} 实现中使用
 */
public class Relust<T> implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Only the no-argument constructor sets isNull to true; NULL and its serialized form NULL_BYTE
   * are built once when the class loads.
   */
  public static final Relust<Void> NULL = new Relust<>();

  public static final byte[] NULL_BYTE = SerializationUtils.serialize(NULL);

  private final Throwable throwable;

  private final T relust;

  private final Boolean isNull;


  public Relust(Throwable throwable) {
    super();
    this.throwable = throwable;
    this.relust = null;
    this.isNull = false;
  }

  public Relust(T relust) {
    super();
    this.throwable = null;
    this.relust = relust;
    this.isNull = false;
  }

  public Relust() {
    super();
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

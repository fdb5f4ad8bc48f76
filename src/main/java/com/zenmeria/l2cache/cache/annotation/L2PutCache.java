/*
 * Marks a method whose return value the aspect stores under the key built from key, passing
 * timeOut (2000 by default) to the cache, but only after a normal return.
 */
package com.zenmeria.l2cache.cache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法执行后将返回值存入缓存
 */
@Inherited
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface L2PutCache {

	public String key();
	
	public long timeOut() default 2000;
	
}

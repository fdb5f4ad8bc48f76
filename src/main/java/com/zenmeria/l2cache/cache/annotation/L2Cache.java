/*
 * Marks a method whose result the aspect caches under a key built from the key expression; timeOut
 * is passed to the cache unchanged and is 2000 when not set.
 */
package com.zenmeria.l2cache.cache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 缓存方法的返回值
 *
 */
@Inherited
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface L2Cache {
	
	public String key();
	
	public long timeOut() default 2000;
	
}

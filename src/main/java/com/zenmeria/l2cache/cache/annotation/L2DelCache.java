/*
 * Marks a method after which the aspect removes the cache entry named by the key expression,
 * whether the method returns or throws.
 */
package com.zenmeria.l2cache.cache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法执行后删除缓存
 *
 */
@Inherited
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface L2DelCache {
	
	public String key();
	
}

/*
 * Marks a method with a Redis channel pattern, kept at runtime so that reflection can find it.
 */
package com.zenmeria.l2cache.listener.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * redis监听注解
 */
@Inherited
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RedisListener {

    String channelPattern();
}

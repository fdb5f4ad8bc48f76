package com.zenmeria.l2cache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 从L2Cache中获取数据的注解
 */
@Inherited
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface L2Cache {

    /**
     * 缓存的key的生成规则，支持Spel语法
     *
     * @return
     */
    String key();

    /**
     * 缓存的时间 单位毫秒
     *
     * @return
     */
    long timeOut() default 2000;
}

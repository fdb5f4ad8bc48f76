package com.zenmeria.l2cache.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 从L2Cache中清除数据的注解
 * 只有等方法执行完毕才会清理，
 * 方法执行完毕时即时方法抛出异常也会执行清理
 */
@Inherited
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface L2DelCache {

    /**
     * 缓存的key的生成规则，支持Spel语法
     *
     * @return
     */
    String key();

}

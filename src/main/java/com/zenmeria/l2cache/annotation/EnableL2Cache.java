package com.zenmeria.l2cache.annotation;

import com.zenmeria.l2cache.autoconfig.L2CacheAutoConfig;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

/**
 * EnableL2Cache 注解
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@EnableAspectJAutoProxy
@Import({L2CacheRegistrar.class, L2CacheAutoConfig.class})
public @interface EnableL2Cache {

    /**
     * 标注L2CacheRegistrar.class 用来配置aop参数
     * 是否开启类代理，true表现开启CGLIB代理，false表现开启JDK代理
     *
     * @return
     */
    boolean proxyTargetClass() default false;

    /**
     * 标注L2CacheRegistrar.class 用来配置aop参数
     * 是否开启方法内调用代理
     *
     * @return
     */
    boolean exposeProxy() default false;


}

package com.zenmeria.l2cache.cache.annotation;

import com.zenmeria.l2cache.cache.config.L2CacheAutoConfiguration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;

/**
 * 开启L2Cache，同时开启AspectJ自动代理
 */
@Target(ElementType.TYPE)                                                                                  
@Retention(RetentionPolicy.RUNTIME)                                                                    
@EnableAspectJAutoProxy                                                                                    
@Import({L2CacheRegistrar.class,L2CacheAutoConfiguration.class})
public @interface EnableL2Cache {

	//是否使用子类（CGLIB）代理
	boolean proxyTargetClass() default false;

	/**
	 * 是否暴露代理对象，使方法内部调用也能经过切面
	 */
	boolean exposeProxy() default false;

}

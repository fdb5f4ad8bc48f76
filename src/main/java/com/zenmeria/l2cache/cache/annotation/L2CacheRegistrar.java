/*
 * Runs when a configuration class carrying EnableL2Cache is processed and turns its two flags into
 * settings on the shared AOP auto-proxy creator: class-based (CGLIB) proxying, and exposing the
 * current proxy so that calls a bean makes to itself can also be advised.
 */
package com.zenmeria.l2cache.cache.annotation;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.config.AopConfigUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;

/**
 * 根据{@link EnableL2Cache}的属性配置aop自动代理
 */
class L2CacheRegistrar implements ImportBeanDefinitionRegistrar{

	private static final Logger log = LoggerFactory.getLogger(L2CacheRegistrar.class);
	/**
	 * Must equal EnableL2Cache's fully qualified name, because the attributes are looked up by
	 * this string.
	 */
	public static final String ENABLEL2CACHEANNOTATION ="com.zenmeria.l2cache.cache.annotation.EnableL2Cache";
	
	@Override
	public void registerBeanDefinitions(AnnotationMetadata annotationMetadata, BeanDefinitionRegistry registry) {
		Map<String, Object> enableL2CacheMap = annotationMetadata.getAnnotationAttributes(ENABLEL2CACHEANNOTATION);
		// Both flags default to false, so neither setting is forced unless the annotation sets it.
		if((Boolean)enableL2CacheMap.get("proxyTargetClass")) {
			AopConfigUtils.forceAutoProxyCreatorToUseClassProxying(registry);
			log.debug("aop开启类代理");
		}
		if((Boolean)enableL2CacheMap.get("exposeProxy")) {
			AopConfigUtils.forceAutoProxyCreatorToExposeProxy(registry);
			log.debug("aop开启方法内代理");
		}
	}

}

/*
 * Reads the attributes of the EnableL2Cache annotation on the importing configuration class and,
 * when they are set, switches Spring's shared auto-proxy creator to class-based proxies, to
 * exposing the current proxy, or both.
 */
package com.zenmeria.l2cache.annotation;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.aop.config.AopConfigUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;

/**
 * 注册端，处理EnableL2Cache注解
 */
@Slf4j
class L2CacheRegistrar implements ImportBeanDefinitionRegistrar {

    /**
     * Fully qualified name used to look up the attributes; it has to match EnableL2Cache's real
     * name for the lookup to return its values.
     */
    public static final String ENABLEL2CACHEANNOTATION = "com.zenmeria.l2cache.annotation.EnableL2Cache";

    /**
     * Spring calls this because EnableL2Cache imports the class. Each flag is checked on its own,
     * and both attributes have defaults, so the Boolean casts always see a value.
     */
    @Override
    public void registerBeanDefinitions(AnnotationMetadata annotationMetadata, BeanDefinitionRegistry registry) {
        //获取EnableL2Cache注解下面对应的属性值
        Map<String, Object> enableL2CacheMap = annotationMetadata.getAnnotationAttributes(ENABLEL2CACHEANNOTATION);
        if ((Boolean) enableL2CacheMap.get("proxyTargetClass")) {
            //开启类代理
            AopConfigUtils.forceAutoProxyCreatorToUseClassProxying(registry);
            log.debug("aop开启类代理");
        }
        if ((Boolean) enableL2CacheMap.get("exposeProxy")) {
            //开启方法内调用代理
            AopConfigUtils.forceAutoProxyCreatorToExposeProxy(registry);
            log.debug("aop开启方法内代理");
        }
    }
}

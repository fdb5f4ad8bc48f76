/*
 * Checks which proxy kind EnableL2Cache yields. The Boot test asks for interface proxies through
 * its property, yet proxyTargetClass and exposeProxy must give a CGLIB proxy that the cached
 * method can reach through AopContext. The second test builds LocalOnly in a bare context and
 * expects an interface proxy that still exposes itself.
 */
package com.zenmeria.l2cache.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmeria.l2cache.cache.annotation.EnableL2Cache;
import com.zenmeria.l2cache.cache.annotation.L2Cache;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.AopContext;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Import;

/**
 * Spring Boot's own setting asks for interface proxies here; the flags of EnableL2Cache switch them.
 */
@SpringBootTest(classes = L2CacheProxyTest.App.class, properties = "spring.aop.proxy-target-class=false")
class L2CacheProxyTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableL2Cache(proxyTargetClass = true, exposeProxy = true)
    @Import(Names.class)
    static class App {
    }

    /**
     * Without Spring Boot there is no PipelineCore, and the bean gets an interface proxy.
     */
    @EnableL2Cache(exposeProxy = true)
    @Import(Names.class)
    static class LocalOnly {
    }

    public interface Naming {
        String name(String id);
    }

    public static class Names implements Naming {

        /**
         * Returns id plus whether the current proxy is a class proxy; AopContext.currentProxy
         * throws when no proxy is exposed, so any result shows exposeProxy took effect.
         */
        @L2Cache(key = "'proxy:' + #id")
        @Override
        public String name(String id) {
            return id + AopUtils.isCglibProxy(AopContext.currentProxy());
        }
    }

    /**
     * Injection by the concrete class works only with a class proxy, since a JDK proxy implements
     * Naming alone.
     */
    @Autowired
    Names names;

    @Test
    void theCachedBeanIsAClassProxyThatIsExposed() {
        assertTrue(AopUtils.isCglibProxy(names));
        // A fresh id means a cache miss, so the body runs and the answer reflects the live proxy:
        // id followed by "true".
        String id = UUID.randomUUID().toString();
        assertEquals(id + "true", names.name(id));
    }

    @Test
    void theDefaultInterfaceProxyWorksWithoutAPipelineCore() {
        new ApplicationContextRunner().withUserConfiguration(LocalOnly.class).run(context -> {
            String id = UUID.randomUUID().toString();
            // Fetched by Naming because the JDK proxy doesn't extend Names; the "false" suffix
            // confirms the proxy kind.
            assertEquals(id + "false", context.getBean(Naming.class).name(id));
        });
    }
}

/*
 * Wires Redis pub/sub to bean methods annotated with RedisListener. The constructor hands the
 * context's one connection factory to static fields of RedisPublish and
 * RedisConnectionFactoryUtils and to a single listener container, which is also exposed as a bean.
 * Once all singletons exist, each singleton bean's class is scanned for annotated methods, and
 * subscribe registers one pattern listener per method on that container. Each incoming body is
 * converted to the method's first parameter type, JSON going through the shared
 * RedisPublish.objectMapper, and the method is then invoked on the bean.
 */
package com.zenmeria.l2cache.listener;

import com.zenmeria.l2cache.core.RedisConnectionFactoryUtils;
import com.zenmeria.l2cache.listener.annotation.RedisListener;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.listener.PatternTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.util.ReflectionUtils;

/**
 * Gives {@link RedisPublish} its connection factory and subscribes every bean method annotated
 * {@link RedisListener} to its channel pattern.
 */
@Configuration
@AutoConfigureAfter(RedisAutoConfiguration.class)
public class RedisListenerAutoConfiguration implements SmartInitializingSingleton {

    private static final Logger log = LoggerFactory.getLogger(RedisListenerAutoConfiguration.class);

    /**
     * Used only to list and fetch beans once the singletons are ready.
     */
    private final ApplicationContext applicationContext;

    /**
     * Created here rather than by Spring, so the constructor can give it the factory and subscribe
     * can add listeners to the very instance that redisListenerContainer returns as a bean.
     */
    private final RedisMessageListenerContainer container = new RedisMessageListenerContainer();

    public RedisListenerAutoConfiguration(ApplicationContext applicationContext, RedisConnectionFactory connectionFactory) {
        this.applicationContext = applicationContext;
        // Sets shared static state as a side effect of constructing this configuration; readers of
        // these two fields get the factory only from then on.
        RedisPublish.connectionFactory = connectionFactory;
        RedisConnectionFactoryUtils.connectionFactory = connectionFactory;
        container.setConnectionFactory(connectionFactory);
    }

    @Bean
    public RedisMessageListenerContainer redisListenerContainer() {
        // Returns the field instance, so Spring runs the lifecycle of the container that already
        // carries the factory and, after scanning, the listeners.
        return container;
    }

    /**
     * Runs once all singletons exist, so every bean's listener methods are found.
     */
    @Override
    public void afterSingletonsInstantiated() {
        // Singleton names only; allowEagerInit false keeps lazy singletons and FactoryBean
        // products from being created just for this type check.
        for (String beanName : applicationContext.getBeanNamesForType(Object.class, false, false)) {
            // getBean gives the exposed bean, a proxy if one was applied, and that object is the
            // one later invoked, so its advice still runs.
            Object bean = applicationContext.getBean(beanName);
            // The target class is scanned so annotations on a proxied class are still found; the
            // merged lookup also finds RedisListener used as a meta-annotation, and methods for
            // which it returns null are left out.
            MethodIntrospector.selectMethods(AopUtils.getTargetClass(bean),
                    (MethodIntrospector.MetadataLookup<RedisListener>) method -> AnnotatedElementUtils.findMergedAnnotation(method, RedisListener.class))
                    .forEach((method, redisListener) -> subscribe(bean, method, redisListener.channelPattern()));
        }
    }

    /**
     * The message body goes to the single parameter: as text for a String, raw for a byte[], and
     * read from the JSON that RedisPublish writes for any other type.
     */
    private void subscribe(Object bean, Method method, String channelPattern) {
        // Maps the target-class method onto the bean's own class, possibly a proxy class, so
        // invoke works on the bean object; for a JDK proxy the method must be reachable through
        // one of its interfaces or this call throws.
        Method invocable = AopUtils.selectInvocableMethod(method, bean.getClass());
        // Allows non-public listener methods to be invoked reflectively.
        ReflectionUtils.makeAccessible(invocable);
        // Read once at subscription time; the method needs at least one parameter or the [0] index
        // throws here, and only that first parameter receives the body.
        Class<?> type = invocable.getParameterTypes()[0];
        // Each annotated method gets its own listener and PatternTopic, so two methods on one
        // pattern each receive every matching message.
        container.addMessageListener((message, pattern) -> {
            byte[] body = message.getBody();
            try {
                // new String(body) decodes with the platform default charset; any other type, such
                // as the String[] of the cache sync listener, is read as JSON.
                Object arg = type == String.class ? new String(body)
                        : type == byte[].class ? body : RedisPublish.objectMapper.readValue(body, type);
                // An exception thrown inside the listener method arrives here wrapped in
                // InvocationTargetException.
                invocable.invoke(bean, arg);
            } catch (Exception e) {
                // Conversion and invocation failures are logged with their stack trace and
                // swallowed, so none reaches the container.
                log.warn("Redis监听方法{}处理消息异常 channelPattern={}", invocable, channelPattern, e);
            }
        }, new PatternTopic(channelPattern));
        log.debug("{}订阅了{}", invocable, channelPattern);
    }
}

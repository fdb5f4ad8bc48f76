/*
 * Intercepts methods annotated with L2Cache, L2DelCache or L2PutCache and turns each annotation's
 * SpEL key into a string from the target object, the method and its arguments. Reads go through
 * Cache.invoking, which serves a cached result or computes and stores it. Deletes run after the
 * method whether or not it threw, and puts store the return value only after a normal return.
 * Errors while building keys or writing the cache on delete and put are logged and leave the
 * method's own outcome unchanged. On shutdown a LocalCache is told to stop its cleanup thread.
 */
package com.zenmeria.l2cache.aspect;

import com.zenmeria.l2cache.annotation.L2Cache;
import com.zenmeria.l2cache.annotation.L2DelCache;
import com.zenmeria.l2cache.annotation.L2PutCache;
import com.zenmeria.l2cache.core.Cache;
import com.zenmeria.l2cache.core.LocalCache;

import java.lang.reflect.Method;

import lombok.extern.slf4j.Slf4j;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * 二级缓存的切面实现
 */
@Slf4j
@Aspect
public class L2CacheAspect implements DisposableBean, InitializingBean {


    private static final String L2ANNOTATION = "com.zenmeria.l2cache.annotation.L2Cache";

    private static final String L2DELANNOTATION = "com.zenmeria.l2cache.annotation.L2DelCache";

    private static final String L2PUTANNOTATION = "com.zenmeria.l2cache.annotation.L2PutCache";


    /**
     * Shared by every key evaluation; the expression text is parsed again on each call.
     */
    private static final ExpressionParser parser = new SpelExpressionParser();

    /**
     * Lets SpEL refer to arguments by parameter name, e.g. key "#id" reads the argument named id.
     */
    private static final ParameterNameDiscoverer parameterNameDiscoverer = new DefaultParameterNameDiscoverer();

    /**
     * l2Annotation checks this for null and then just runs the method.
     */
    private final Cache cache;

    public L2CacheAspect(Cache cache) {
        this.cache = cache;
    }

    /**
     * Returns null for a blank template or any evaluation error, and callers treat that as having
     * no key. A non-null result goes through String.valueOf, so with key "#id" and id = 5 the key
     * is "5", and an expression that evaluates to null yields the string "null".
     */
    private static final String buildSpElKey(String expressionString, Object rootObject, Method method, Object[] arguments) {
        if (expressionString == null || (expressionString = expressionString.trim()).isEmpty()) {
            log.warn("{}.{}以生成缓存key，的模板为空", method.getDeclaringClass(), method.getName());
            return null;
        }
        try {
            MethodBasedEvaluationContext context = new MethodBasedEvaluationContext(rootObject, method, arguments, parameterNameDiscoverer);
            Expression expression = parser.parseExpression(expressionString);
            Object cacheKey = expression.getValue(context);
            return String.valueOf(cacheKey);
        } catch (Exception e) {
            log.warn("{}.{}以{}生成缓存key异常，生成的缓存key是null", method.getDeclaringClass(), method.getName(), expressionString, e);
            return null;
        }
    }


    @Around("@annotation(com.zenmeria.l2cache.annotation.L2Cache)")
    public Object l2Annotation(ProceedingJoinPoint point) throws Throwable {
        // Resolves the method on the target's concrete class, so annotations on the implementing
        // method are found even when the proxied signature is an interface method.
        Method method = AopUtils.getMostSpecificMethod(((MethodSignature) point.getSignature()).getMethod(), point.getTarget().getClass());
        L2Cache l2Cache = method.getAnnotation(L2Cache.class);
        if (cache == null) {
            return point.proceed();
        }
        Object rootObject = point.getTarget();
        Object[] args = point.getArgs();
        // A null key means the template was blank or failed, so the method runs uncached instead
        // of failing.
        String cacheKey = buildSpElKey(l2Cache.key(), rootObject, method, args);
        if (cacheKey == null) {
            return point.proceed();
        }
        // On a miss, invoking calls the method reflectively on the target object rather than
        // through point.proceed.
        return cache.invoking(cacheKey, l2Cache.timeOut(), method, rootObject, args);

    }

    @Around("@annotation(com.zenmeria.l2cache.annotation.L2DelCache)")
    public Object l2DelAnnotation(ProceedingJoinPoint point) throws Throwable {
        // The finally block removes the key whether the method returns or throws. Failures there
        // are caught and logged, so the caller still sees the method's own result or exception.
        try {
            return point.proceed();
        } finally {
            Method method = AopUtils.getMostSpecificMethod(((MethodSignature) point.getSignature()).getMethod(), point.getTarget().getClass());
            try {
                Object[] args = point.getArgs();
                Object rootObject = point.getTarget();
                L2DelCache l2Cache = method.getAnnotation(L2DelCache.class);
                String cacheKey = buildSpElKey(l2Cache.key(), rootObject, method, args);
                cache.removeData(cacheKey);
            } catch (Exception e) {
                log.warn("清除缓存失败 {}.{}", method.getDeclaringClass(), method.getName(), e);
            }
        }
    }

    @Around("@annotation(com.zenmeria.l2cache.annotation.L2PutCache)")
    public Object l2PutAnnotation(ProceedingJoinPoint point) throws Throwable {
        // Runs the method first; if it throws, nothing is cached and the exception propagates
        // unchanged.
        Object relust = point.proceed();
        Method method = AopUtils.getMostSpecificMethod(((MethodSignature) point.getSignature()).getMethod(), point.getTarget().getClass());
        try {
            Object[] args = point.getArgs();
            Object rootObject = point.getTarget();
            L2PutCache l2Cache = method.getAnnotation(L2PutCache.class);
            String cacheKey = buildSpElKey(l2Cache.key(), rootObject, method, args);
            // putData writes this level and then every lower level in the chain.
            cache.putData(cacheKey, relust, l2Cache.timeOut());
        } catch (Exception e) {
            log.warn("清除缓存失败 {}.{}", method.getDeclaringClass(), method.getName(), e);
        }
        return relust;
    }

    @Override
    public void afterPropertiesSet() throws Exception {

    }

    /**
     * Only a LocalCache has a cleanup thread to stop here.
     */
    @Override
    public void destroy() throws Exception {
        log.info("应用关闭...");
        if (cache instanceof LocalCache) {
            LocalCache localCache = (LocalCache) cache;
            localCache.destroy();
        }
    }
}

/*
 * Around advice for three method annotations, all of which use buildSpElKey to turn the
 * annotation's key template into a cache key. L2Cache calls go to Cache.invoking with the key,
 * timeout, method, target and arguments instead of proceeding here; L2DelCache runs the method and
 * then removes the key; L2PutCache runs the method and then stores its result. If no key can be
 * built, L2Cache falls back to a plain call, while exceptions during removal or storing are only
 * logged. On shutdown the bean destroys the cache if it is a LocalCache.
 */
package com.zenmeria.l2cache.cache.aspect;

import com.zenmeria.l2cache.cache.annotation.L2Cache;
import com.zenmeria.l2cache.cache.annotation.L2DelCache;
import com.zenmeria.l2cache.cache.annotation.L2PutCache;
import com.zenmeria.l2cache.cache.core.Cache;
import com.zenmeria.l2cache.cache.core.LocalCache;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 * 使用切面记得开启aop
 * 使用spring支持的spel 表达式注意参数要加入-g编译选项，否则无法使用一些例如{param.xx}的表达式
 */

@Aspect
public class L2CacheAspect implements DisposableBean, InitializingBean {

	private static final Logger log = LoggerFactory.getLogger(L2CacheAspect.class);
    private static final String L2ANNOTATION ="com.zenmeria.l2cache.cache.annotation.L2Cache";
    private static final String L2DELANNOTATION ="com.zenmeria.l2cache.cache.annotation.L2DelCache";
    private static final String L2PUTANNOTATION ="com.zenmeria.l2cache.cache.annotation.L2PutCache";
    /**
     * The parser and name discoverer are shared, but each call still parses its template again.
     */
    private static final ExpressionParser parser = new SpelExpressionParser();
	private static final ParameterNameDiscoverer parameterNameDiscoverer = new DefaultParameterNameDiscoverer();
    /**
     * May be null; l2Annotation then just runs the method.
     */
    private final Cache cache;
    
    
    public L2CacheAspect(Cache cache) {
		this.cache = cache;
	}
    
    /**
     * Returns the fallback key, the SpEL result as text, or null when parsing or evaluation
     * throws.
     */
    private static final String buildSpElKey(String expressionString, Object rootObject,Method method, Object[] arguments) {

        // A blank template falls back to class, method and arguments joined with commas, so
        // args (1, 2) give ...find(1,2) and (12) gives ...find(12).
        if (expressionString == null || (expressionString = expressionString.trim()).isEmpty()) {
        	//记录warn日志
        	log.warn("{}.{}以生成缓存key，的模板为空",method.getDeclaringClass(),method.getName());
        	//使用类名+方法名+将参数等转为字符串+);
        	String cacheKey = method.getDeclaringClass().getName()+"."+method.getName()+"(";
        	for(int i = 0; i < arguments.length; i++) {
        		cacheKey = cacheKey + (i > 0 ? "," : "") + arguments[i];
        	}
        	cacheKey = cacheKey + ")";
        	return cacheKey;
        }
        
        // The context exposes the arguments by parameter name and as #a0/#p0 aliases, with the
        // target bean as root object.
        try {
			//方法执行上下文
	        MethodBasedEvaluationContext context = new MethodBasedEvaluationContext(rootObject, method, arguments, parameterNameDiscoverer);
	        //表达式预解析
	        Expression expression = parser.parseExpression(expressionString);
	        //表达式解析获取解析结果
	        Object cacheKey = expression.getValue(context);
	        // A template that evaluates to null yields the text "null", so all such calls share
	        // one key.
	        return String.valueOf(cacheKey);
		} catch (Exception e) {
			log.warn("{}.{}以{}生成缓存key异常，生成的缓存key是null",method.getDeclaringClass(),method.getName(),expressionString,e);
			// A null return tells l2Annotation to skip caching.
			return null;
		}
        
    }
    
    /**
     * L2Cache 使用注解
     * @param point
     * @return
     * @throws Throwable
     */
    @Around("@annotation(com.zenmeria.l2cache.cache.annotation.L2Cache)")
    public Object l2Annotation(ProceedingJoinPoint point) throws Throwable {
    	
        //通过方法签名获取方法
        MethodSignature signature = (MethodSignature) point.getSignature();
        // Resolves the method on the target's class, so an annotation on the implementation is
        // found even when the signature comes from an interface.
        Method method = AopUtils.getMostSpecificMethod(signature.getMethod(), point.getTarget().getClass());
        
        //获取方法注解
        L2Cache l2Cache = method.getAnnotation(L2Cache.class);
        
        //没有缓存实现的时候
        if (cache == null) {
            return point.proceed();
        }
        //根节点对象
        Object rootObject = point.getTarget();
        //方法参数
        Object[] args = point.getArgs();
        
        //获取缓存key
        String cacheKey = buildSpElKey(l2Cache.key(), rootObject, method, args);
        //如果cacheKey 生成失败就不使用缓存
        if (cacheKey == null) {
            // Without a usable key the method runs uncached.
            return point.proceed();
        }
      
        //缓存实现缓存
        return cache.invoking(cacheKey, l2Cache.timeOut(), method, rootObject, args);
        
    }

    /**
     * Eviction sits in finally, so the key is removed whether the method returns or throws, and
     * the caller still gets the original result or exception.
     */
    @Around("@annotation(com.zenmeria.l2cache.cache.annotation.L2DelCache)")
	public Object l2DelAnnotation(final ProceedingJoinPoint point) throws Throwable {
		try {
			return point.proceed();
		} finally {
			// 通过方法签名获取方法
			MethodSignature signature = (MethodSignature) point.getSignature();
			Method method = AopUtils.getMostSpecificMethod(signature.getMethod(), point.getTarget().getClass());
			try {
				//获取方法参数
				Object[] args = point.getArgs();
				//根节点对象
				Object rootObject = point.getTarget();
				//注解示例
				L2DelCache l2Cache = method.getAnnotation(L2DelCache.class);
				//获取缓存key
				String cacheKey = buildSpElKey(l2Cache.key(), rootObject, method, args);
				//删除缓存key
				cache.removeData(cacheKey);
			} catch (Exception e) {
				// Exceptions from building the key or removing it, including a null cache, are
				// only logged, so they cannot replace the method's outcome.
				log.warn("清除缓存失败 {}.{}",method.getDeclaringClass(),method.getName(),e);
			}
		}
	}
	
	@Around("@annotation(com.zenmeria.l2cache.cache.annotation.L2PutCache)")
	public Object l2PutAnnotation(final ProceedingJoinPoint point) throws Throwable {
		// An exception from the method propagates from here and nothing is stored.
		Object relust = point.proceed();
		
		// 通过方法签名获取方法
		MethodSignature signature = (MethodSignature) point.getSignature();
		Method method = AopUtils.getMostSpecificMethod(signature.getMethod(), point.getTarget().getClass());
		
		try {
			//获取方法参数
			Object[] args = point.getArgs();
			//根节点对象
			Object rootObject = point.getTarget();
			//注解示例
			L2PutCache l2Cache = method.getAnnotation(L2PutCache.class);
			//获取缓存key
			String cacheKey = buildSpElKey(l2Cache.key(), rootObject, method, args);
			//存入缓存key
			cache.putData(cacheKey, relust, l2Cache.timeOut());
		} catch (Exception e) {
			// Storing failures are only logged; the method's result below is returned either way.
			log.warn("清除缓存失败 {}.{}",method.getDeclaringClass(),method.getName(),e);
		}
		return relust;
	}
    
    
	@Override
	public void afterPropertiesSet() throws Exception {

	}
	
	/**
	 * 应用关闭时销毁本地缓存
	 */
	@Override
	public void destroy() throws Exception {
		log.info("应用关闭...");
		// Only a LocalCache is torn down here; other Cache types get no call.
		if(cache instanceof LocalCache) {
			LocalCache localCache = (LocalCache)cache;
			localCache.destroy();
		}
	}
}

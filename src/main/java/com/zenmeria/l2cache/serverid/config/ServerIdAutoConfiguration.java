package com.zenmeria.l2cache.serverid.config;

import com.zenmeria.l2cache.serverid.ServerId;
import com.zenmeria.l2cache.serverid.event.ServerIdRefreshApplicationEvent;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.util.Assert;

/**
 * <p>
 * serverid生成
 * </p>
 */
@Configuration
@EnableScheduling
@AutoConfigureAfter(RedisAutoConfiguration.class)
@ConditionalOnMissingBean(ServerIdAutoConfiguration.class)
public class ServerIdAutoConfiguration implements ApplicationContextAware {
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerIdAutoConfiguration.class);

    private StringRedisTemplate stringRedisTemplate;
    private ApplicationContext applicationContext;
    /**
     * Stays -1 until the first select() succeeds.
     */
    private Integer serverId = -1;
    /**
     * This instance's mark in its lease key, so a lease that another server has taken since is
     * not renewed as its own.
     */
    private final String leaseOwner = UUID.randomUUID().toString();

    /** 保证项目中仅执行一次*/
    private static boolean unselected = true;
    /** serverId的超时时间（秒） */
    private final static long TIME_OUT_SECONDS = 30*60L;
    /** 定时任务 */
    private static final long SCHEDULED_DELAY = 90000L;
    
    /**
     * The braces form a Redis Cluster hash tag, so the hash and every per-id lease key land in the
     * same slot as the "{0}" key passed to EVAL.
     */
    private static final String serverIdStr = "{0}server_id_hash";
	/**
	 * Picks the lowest id from 0 that is missing from the hash or whose lease key has expired. It
	 * then records the id in the hash and sets its lease key to the owner mark ARGV[1] with a
	 * 1800-second TTL, all atomically inside Redis.
	 */
	private static final String lua = 
			"local serverIdHash='" + String.format(serverIdStr, "{0}") + "';" +
			"local serverIds=redis.call('HGETALL', serverIdHash);" +
			"local localServerId=nil;" +
			"for serverId = 0,2048 do "
			+ "    if (redis.call('HEXISTS', serverIdHash ,serverId)==0) then "
			+ "      localServerId = serverId;"
			+ "      break;"
			+ "    end;" 
			+ "    if(redis.call('EXISTS',  serverIdHash..':'..serverId)==0) then " 
			+ "     localServerId = serverId;"
			+ "      break;" 
			+ "    end;"
			+ "end;"
			+ "local valKey=serverIdHash..':'..localServerId;" 
			+ "redis.call('HSET', serverIdHash, localServerId..'', valKey);" 
			+ "redis.call('SETEX', valKey, " + TIME_OUT_SECONDS + ", ARGV[1]);" 
			+ "return localServerId ;";

    /**
     * 获取ApplicationContext
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
        stringRedisTemplate = applicationContext.getBean(StringRedisTemplate.class);
        // The flag is static, so startup allocation runs once per class loader even if several
        // contexts create this bean.
        if (!unselected) {
            return;
        }
        unselected = false;
        select();
    }
    
    private String getServiceKey(int serverid) {
    	return String.format(serverIdStr, "{0}") + ":" + serverid;
    }
    
    /**
     * Runs every 90 s. It extends the 30-minute lease while the key holds this instance's mark.
     * Once the key has expired or another server holds it, it allocates again, and the new id may
     * differ from the old one.
     */
    @Scheduled(initialDelay = SCHEDULED_DELAY, fixedDelay = SCHEDULED_DELAY)
	protected void scheduledServerid() {
		final String serviceKey = getServiceKey(serverId);
		if (leaseOwner.equals(stringRedisTemplate.opsForValue().get(serviceKey))) {
			LOGGER.info("服务器id {} 续订未超时，续订半小时 ", serverId);
			stringRedisTemplate.expire(serviceKey, TIME_OUT_SECONDS, TimeUnit.SECONDS);
			LOGGER.debug("服务器ID {} 续订完毕", serverId);
		} else {
			LOGGER.warn("服务器id {} 续订超时  重新获取 ", serverId);
			select();
			LOGGER.warn("重新获取服务器ID {} 完毕", serverId);
		}
	}

    @SuppressWarnings("static-access")
	private void select() {
		Long serverId = stringRedisTemplate
				.execute((RedisCallback<Long>) connection -> connection.eval(lua.getBytes(), ReturnType.INTEGER, 1, "{0}".getBytes(), leaseOwner.getBytes()));
		Assert.notNull(serverId, "获取服务器id失败");
		LOGGER.debug("获取服务器ID成功为{}", serverId);
		// The script loop can return up to 2048, but only ids 0..2047 are accepted.
		Assert.isTrue(serverId < 2048L, "serverid超过允许的最大值");
        this.serverId = serverId.intValue();
        ServerId.set(this.serverId);
        // ServerId is updated before the event is published, so listeners see the same id either
        // way.
        applicationContext.publishEvent(new ServerIdRefreshApplicationEvent(this, this.serverId));
    }
}

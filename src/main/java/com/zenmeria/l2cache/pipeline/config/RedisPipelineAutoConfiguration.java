/*
 * Builds one PipelineCore from the Redis connection factory and the bound pipeline properties. It
 * then wraps that single core in several typed pipeline beans, so all of them share the same queue
 * and worker threads. The untyped RedisPipeline is marked primary, so it is chosen when several
 * beans match an injection point.
 */
package com.zenmeria.l2cache.pipeline.config;

import com.zenmeria.l2cache.pipeline.core.PipelineCore;
import com.zenmeria.l2cache.pipeline.core.RedisPipelineCore;
import com.zenmeria.l2cache.pipeline.pipe.BytesRedisPipeline;
import com.zenmeria.l2cache.pipeline.pipe.IntegerRedisPipeline;
import com.zenmeria.l2cache.pipeline.pipe.JackjsonRedisPipeline;
import com.zenmeria.l2cache.pipeline.pipe.RedisPipeline;
import com.zenmeria.l2cache.pipeline.pipe.StringRedisPipeline;
import com.zenmeria.l2cache.properties.RedisPipelineProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.connection.RedisConnectionFactory;

@Configuration
@EnableConfigurationProperties(RedisPipelineProperties.class)
public class RedisPipelineAutoConfiguration {

    @Autowired
    private RedisPipelineProperties pipelineProperties;

    /**
     * On shutdown Spring calls stop, which shuts down this core's workers.
     */
    @Bean(destroyMethod = "stop")
    public PipelineCore pipelineCore(RedisConnectionFactory connectionFactory) {
        // Null or 0 makes start fall back to twice the number of available processors.
        Integer workThreadNum = pipelineProperties.getWorkThreadNum();
        // False makes every command run directly on its own connection in the calling thread,
        // instead of going through the worker queue.
        Boolean pipeEnabled = pipelineProperties.isPipeEnabled();
        // If a core already exists for this factory, start returns it and ignores these two
        // settings.
        return RedisPipelineCore.start(connectionFactory, pipeEnabled, workThreadNum);
    }

    @Bean
    @Primary
    public RedisPipeline<?, ?, ?> redisPipeline(PipelineCore pipelineCore) {
        return new RedisPipeline<>(pipelineCore);
    }

    /**
     * 使用最纯粹的二进制序列化
     */
    @Bean
    public BytesRedisPipeline bytesRedisPipeline(PipelineCore pipelineCore) {
        return new BytesRedisPipeline(pipelineCore);
    }

    /**
     * 字符串类型的k，v
     */
    @Bean
    public StringRedisPipeline stringRedisPipeline(PipelineCore pipelineCore) {
        return new StringRedisPipeline(pipelineCore);
    }

    /**
     * k是String类型并且可以缓存int类型
     */
    @Bean
    public IntegerRedisPipeline integerRedisPipeline(PipelineCore pipelineCore) {
        return new IntegerRedisPipeline(pipelineCore);
    }

    /**
     * k是String类型，v是自定义类型
     */
    @Bean
    public JackjsonRedisPipeline<?> jackjsonRedisPipeline(PipelineCore pipelineCore) {
        return new JackjsonRedisPipeline<>(pipelineCore);
    }
}

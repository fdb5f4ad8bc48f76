/*
 * Publishes messages to a Redis pub/sub channel through a statically held connection factory. All
 * messages of one call share one connection and one pipeline. Each message is encoded by its type:
 * strings and numbers as their text bytes, byte arrays unchanged, and anything else as JSON from
 * the shared ObjectMapper. The factory must be assigned before convertAndSend can publish; until
 * then a call only logs a warning.
 */
package com.zenmeria.l2cache.listener;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisConnectionUtils;

public class RedisPublish {

    private static final Logger log = LoggerFactory.getLogger(RedisPublish.class);

    protected static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * While this is null, convertAndSend returns at once and sends nothing.
     */
    protected static RedisConnectionFactory connectionFactory;

    static {
        // 序列化没有可序列化属性的对象时不抛异常
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    public static void convertAndSend(String channelName, Object... messages) {
        if (connectionFactory == null) {
            log.warn("没有初始化RedisConnectionFactory,无法发布消息 channelName={}", channelName);
            return;
        }
        RedisConnection connection = null;
        try {
            connection = RedisConnectionUtils.getConnection(connectionFactory);
            connection.openPipeline();
            try {
                for (Object message : messages) {
                    if (message == null) {
                        log.info("消息为空，无法发布消息 channelName={}", channelName);
                    } else if (message instanceof String) {
                        // String.getBytes() here and on the channel name uses the platform default
                        // charset.
                        connection.publish(channelName.getBytes(), ((String) message).getBytes());
                    } else if (message instanceof Number) {
                        connection.publish(channelName.getBytes(), String.valueOf(message).getBytes());
                    } else if (message instanceof byte[]) {
                        connection.publish(channelName.getBytes(), (byte[]) message);
                    } else {
                        connection.publish(channelName.getBytes(), objectMapper.writeValueAsBytes(message));
                    }
                }
            } finally {
                // Closing the pipeline sends the queued publishes, and the reply counts are
                // dropped. Because this sits in a finally block, messages queued before a failing
                // JSON conversion are still sent.
                connection.closePipeline();
            }
        } catch (JsonProcessingException e) {
            // One message that cannot be turned into JSON makes the whole call throw, even though
            // the earlier messages were already sent.
            throw new RuntimeException(e);
        } finally {
            RedisConnectionUtils.releaseConnection(connection, connectionFactory);
        }
    }
}

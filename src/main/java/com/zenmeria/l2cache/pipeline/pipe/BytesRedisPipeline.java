package com.zenmeria.l2cache.pipeline.pipe;

import com.zenmeria.l2cache.pipeline.core.PipelineCore;

import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * <p>
 * 二进制序列化工具类
 * </p>
 */
public class BytesRedisPipeline extends RedisPipeline<byte[], byte[], byte[]> {
	/**
	 * Keys, hash keys and values pass through unchanged as raw bytes.
	 */
	public BytesRedisPipeline(PipelineCore pipelineCore) {
		super(pipelineCore);
		this.setKeySerializer(RedisSerializer.byteArray());
		this.setHashKeySerializer(RedisSerializer.byteArray());
		this.setValueSerializer(RedisSerializer.byteArray());
	}
}

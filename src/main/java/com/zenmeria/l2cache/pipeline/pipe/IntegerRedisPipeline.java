/*
 * Pipeline for Integer values, stored as their decimal text through the inherited string
 * serializer, with keys and hash keys using that same string serializer.
 */
package com.zenmeria.l2cache.pipeline.pipe;

import com.zenmeria.l2cache.pipeline.core.PipelineCore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

/**
 * <p>
 * 序列化工具类
 * </p>
 */
public class IntegerRedisPipeline extends RedisPipeline<String, String, Integer> {
	private static final Logger log = LoggerFactory.getLogger(IntegerRedisPipeline.class);

	private final RedisSerializer<Integer> integerRedisSerializer = new RedisSerializer<Integer>() {

		@Override
		public byte[] serialize(Integer t) throws SerializationException {
			if (t == null) {
				// A null Integer becomes null bytes rather than the text "null".
				return null;
			} else {
				return stringSerializer.serialize(String.valueOf(t));
			}
		}

		@Override
		public Integer deserialize(byte[] bytes) throws SerializationException {
			String numStr = (String) stringSerializer.deserialize(bytes);
			if (numStr == null) {
				return null;
			}
			// Text that is not a decimal int, such as "4.5" or "abc", is logged and read back as
			// null instead of failing the read.
			try {
				return Integer.parseInt(numStr);
			} catch (Exception e) {
				log.warn("数据{}转化为Integer类型失败,", numStr, e);
				return null;
			}
		}

	};

	public IntegerRedisPipeline(PipelineCore pipelineCore) {
		super(pipelineCore);
		this.setKeySerializer(stringSerializer);
		this.setHashKeySerializer(stringSerializer);
		this.setValueSerializer(integerRedisSerializer);
	}
}

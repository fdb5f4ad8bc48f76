/*
 * Pipeline that keeps keys, hash keys and values all as strings, each going through the one
 * inherited string serializer.
 */
package com.zenmeria.l2cache.pipeline.pipe;

import com.zenmeria.l2cache.pipeline.core.PipelineCore;

/**
 * <p>
 * 序列化工具类
 * </p>
 */
public class StringRedisPipeline extends RedisPipeline<String, String, String> {
	public StringRedisPipeline(PipelineCore pipelineCore) {
		super(pipelineCore);
		this.setKeySerializer(stringSerializer);
		this.setHashKeySerializer(stringSerializer);
		this.setValueSerializer(stringSerializer);
	}
}

/*
 * Pipeline for values of any type, stored as JSON by Jackson, with keys and hash keys using the
 * inherited string serializer. Reads do not rebuild T: they return Jackson's generic types cast
 * unchecked to T, so a stored object comes back as a map.
 */
package com.zenmeria.l2cache.pipeline.pipe;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zenmeria.l2cache.pipeline.core.PipelineCore;

import java.io.IOException;

import org.springframework.core.serializer.support.SerializationFailedException;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

public class JackjsonRedisPipeline<T> extends RedisPipeline<String, String, T>  {

	RedisSerializer<T> JackjsonRedisSerializer = new RedisSerializer<T>() {
		ObjectMapper objectMapper = new ObjectMapper();
		{
			// Lets objects with no readable properties be written as {} instead of raising an
			// error.
			objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		}

		@Override
		public byte[] serialize(T t) throws SerializationException {
			try {
				return objectMapper.writeValueAsBytes(t);
			} catch (JsonProcessingException e) {
				// A write error surfaces as an unchecked SerializationFailedException that carries
				// Jackson's cause.
				throw new SerializationFailedException("序列化失败", e);
			}

		}

		@SuppressWarnings("unchecked")
		@Override
		public T deserialize(byte[] bytes) throws SerializationException {
			// Null bytes read as null without calling Jackson, and malformed JSON becomes a
			// SerializationFailedException.
			try {
				// Without a target type the JSON is read into Jackson's own types: maps, lists,
				// strings, numbers and booleans.
				return bytes == null ? null : (T) objectMapper.readValue(bytes, Object.class);
			} catch (IOException e) {
				throw new SerializationFailedException("反序列化失败", e);
			}
		}
	};

	public JackjsonRedisPipeline(PipelineCore pipelineCore) {
		super(pipelineCore);
		this.setKeySerializer(stringSerializer);
		this.setHashKeySerializer(stringSerializer);
		this.setValueSerializer(JackjsonRedisSerializer);
	}
}

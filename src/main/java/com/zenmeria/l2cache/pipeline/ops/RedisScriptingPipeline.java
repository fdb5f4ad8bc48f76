package com.zenmeria.l2cache.pipeline.ops;

import java.util.List;

import org.springframework.data.redis.connection.ReturnType;

/**
 * Redis scripting commands; keys and arguments go out as raw bytes.
 */
public interface RedisScriptingPipeline {
    void scriptFlush();
    void scriptKill();
    String scriptLoad(String script);
    List<Boolean> scriptExists(String... scriptShas);
    <T> T eval(String script, ReturnType returnType, int numKeys, byte[]... keysAndArgs);
    <T> T evalSha(String scriptSha, ReturnType returnType, int numKeys, byte[]... keysAndArgs);
}

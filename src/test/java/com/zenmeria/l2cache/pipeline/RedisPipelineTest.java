/*
 * Exercises each pipeline bean against real Redis with pipelining left off. The generic primary
 * bean is run through every command group, and the bytes, string, integer and Jackson-backed beans
 * are checked for how each encodes what it stores. Where the stored form matters, a plain
 * StringRedisTemplate reads it back. The last test shows that without pipelining a command runs on
 * the calling thread.
 */
package com.zenmeria.l2cache.pipeline;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmeria.l2cache.pipeline.core.PipelineCore;
import com.zenmeria.l2cache.pipeline.pipe.BytesRedisPipeline;
import com.zenmeria.l2cache.pipeline.pipe.IntegerRedisPipeline;
import com.zenmeria.l2cache.pipeline.pipe.JackjsonRedisPipeline;
import com.zenmeria.l2cache.pipeline.pipe.RedisPipeline;
import com.zenmeria.l2cache.pipeline.pipe.StringRedisPipeline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.geo.Metrics;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.DataType;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(classes = RedisPipelineTest.App.class)
class RedisPipelineTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @Autowired
    RedisPipeline<Object, Object, Object> redisPipeline;

    @Autowired
    BytesRedisPipeline bytesRedisPipeline;

    @Autowired
    StringRedisPipeline stringRedisPipeline;

    @Autowired
    IntegerRedisPipeline integerRedisPipeline;

    @Autowired
    JackjsonRedisPipeline<Object> jackjsonRedisPipeline;

    @Autowired
    PipelineCore pipelineCore;

    @Autowired
    StringRedisTemplate redis;

    /**
     * Every key starts with this random prefix so the cleanup can find it.
     */
    final String key = "l2cache.test:" + UUID.randomUUID();

    @AfterEach
    void clean() {
        redis.delete(redis.keys(key + "*"));
        // Keys written by the primary bean are also deleted through that bean, so they are encoded
        // the same way as when they were written.
        redisPipeline.del(key, key + ":bits", key + ":list", key + ":set", key + ":zset", key + ":hash", key + ":geo", key + ":hll");
    }

    @Test
    void eachCommandGroupWorksThroughThePrimaryBean() {
        // strings and bits
        assertTrue(redisPipeline.set(key, 42L));
        // The primary bean returns the Long it stored, not text.
        assertEquals(42L, redisPipeline.get(key));
        // SETBIT returns the bit's previous value, which is false on a new key.
        assertFalse(redisPipeline.setBit(key + ":bits", 7, true));
        assertTrue(redisPipeline.getBit(key + ":bits", 7));
        // keys
        assertTrue(redisPipeline.exists(key));
        assertTrue(redisPipeline.expire(key, 60));
        assertEquals(DataType.STRING, redisPipeline.type(key));
        // lists
        assertEquals(2L, redisPipeline.rPush(key + ":list", "a", "b"));
        assertEquals(Arrays.asList("a", "b"), redisPipeline.lRange(key + ":list", 0, -1));
        // sets
        assertEquals(1L, redisPipeline.sAdd(key + ":set", "member"));
        assertEquals(Collections.singleton("member"), redisPipeline.sMembers(key + ":set"));
        // sorted sets
        assertTrue(redisPipeline.zAdd(key + ":zset", 2.5, "member"));
        assertEquals(2.5, redisPipeline.zScore(key + ":zset", "member"));
        // hashes
        assertTrue(redisPipeline.hSet(key + ":hash", "field", "value"));
        assertEquals(Collections.singletonMap("field", "value"), redisPipeline.hGetAll(key + ":hash"));
        // scripting
        assertEquals(3L, (Long) redisPipeline.eval("return 1 + 2", ReturnType.INTEGER, 0));
        // geo
        assertEquals(1L, redisPipeline.geoAdd(key + ":geo", new Point(13.361389, 38.115556), "Palermo"));
        assertEquals(1L, redisPipeline.geoAdd(key + ":geo", new Point(15.087269, 37.502669), "Catania"));
        assertEquals(166.27, redisPipeline.geoDist(key + ":geo", "Palermo", "Catania", Metrics.KILOMETERS).getValue(), 0.1);
        // HyperLogLog
        assertEquals(1L, redisPipeline.pfAdd(key + ":hll", "a", "b", "c"));
        assertEquals(3L, redisPipeline.pfCount(key + ":hll"));
        // raw execute
        redisPipeline.execute("SET", (key + ":raw").getBytes(), "raw".getBytes());
        assertArrayEquals("raw".getBytes(), (byte[]) redisPipeline.execute("GET", (key + ":raw").getBytes()));
    }

    @Test
    void eachBeanWritesAndReadsWithItsOwnSerializers() {
        // The bytes come back unchanged, including a zero byte.
        assertTrue(bytesRedisPipeline.set((key + ":bytes").getBytes(), new byte[] {0, 1, 2}));
        assertArrayEquals(new byte[] {0, 1, 2}, bytesRedisPipeline.get((key + ":bytes").getBytes()));

        assertTrue(stringRedisPipeline.set(key + ":string", "text"));
        // The plain template reads the same text, so the string bean stores strings as they are.
        assertEquals("text", redis.opsForValue().get(key + ":string"));
        assertEquals("text", stringRedisPipeline.get(key + ":string"));

        assertTrue(integerRedisPipeline.set(key + ":int", 42));
        // Integers are stored as decimal text, and reading non-numeric text through this bean
        // gives null.
        assertEquals("42", redis.opsForValue().get(key + ":int"));
        assertEquals(42, integerRedisPipeline.get(key + ":int"));
        assertNull(integerRedisPipeline.get(key + ":string"));

        assertTrue(jackjsonRedisPipeline.set(key + ":json", Collections.singletonMap("a", 1)));
        // The value is stored as JSON text and reads back as a map equal to the one written.
        assertEquals("{\"a\":1}", redis.opsForValue().get(key + ":json"));
        assertEquals(Collections.singletonMap("a", 1), jackjsonRedisPipeline.get(key + ":json"));
    }

    @Test
    void sortedSetReadingsKeepRedisOrderAndDecodeTheMembers() {
        stringRedisPipeline.zAdd(key + ":zset", 1, "a");
        stringRedisPipeline.zAdd(key + ":zset", 2, "b");
        stringRedisPipeline.zAdd(key + ":zset", 3, "c");
        // zRevRange orders by descending score, so scores 3, 2, 1 give c, b, a. Copying into a
        // list makes the comparison depend on order.
        assertEquals(Arrays.asList("c", "b", "a"), new ArrayList<>(stringRedisPipeline.zRevRange(key + ":zset", 0, -1)));
        assertEquals(Arrays.asList("a", "b", "c"),
                new ArrayList<>(stringRedisPipeline.zRangeByScore(key + ":zset", "-inf", "+inf", 0, 10)));
    }

    @Test
    void withoutPipeliningACommandRunsOnItsCallersThread() {
        AtomicReference<Thread> worker = new AtomicReference<>();
        // Pipelining is off here, so the callback must run on the test's own thread.
        pipelineCore.execute(c -> {
            worker.set(Thread.currentThread());
            return c.ping();
        });
        assertEquals(Thread.currentThread(), worker.get());
    }
}

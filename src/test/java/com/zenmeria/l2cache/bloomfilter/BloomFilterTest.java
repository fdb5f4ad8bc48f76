/*
 * Checks the Redis-backed BloomFilter through a Spring Boot context that supplies the connection
 * factory, with a fresh key per test that is deleted afterward. One test loads 300 values, adds
 * one more, and checks membership, null and the false-positive count; the other checks the
 * constructor's size limit.
 */
package com.zenmeria.l2cache.bloomfilter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(classes = BloomFilterTest.App.class)
class BloomFilterTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @Autowired
    RedisConnectionFactory connectionFactory;

    @Autowired
    StringRedisTemplate redis;

    /**
     * The UUID suffix keeps this filter's Redis key apart from other tests and runs.
     */
    final String key = "l2cache.test.bloom:" + UUID.randomUUID();

    @AfterEach
    void clean() {
        redis.delete(key);
    }

    @Test
    void addedValuesArePresentAndMostOthersAbsent() {
        String[] added = IntStream.range(0, 300).mapToObj(i -> "user:" + i).toArray(String[]::new);
        // The factory builds the filter and loads all 300 values; add then inserts one more after
        // creation.
        BloomFilter filter = new BloomFilterFactory(connectionFactory).create(key, added);
        filter.add("late");
        for (String value : added) {
            // A Bloom filter must never miss an added value, so every one is checked.
            assertTrue(filter.contains(value), value);
        }
        assertTrue(filter.contains("late"));
        assertFalse(filter.contains(null));
        long falsePositives = IntStream.range(300, 600).filter(i -> filter.contains("user:" + i)).count();
        // Probes 300 values never added; fewer than 10 hits means a false-positive rate under
        // about 3.3%.
        assertTrue(falsePositives < 10, falsePositives + " false positives");
    }

    @Test
    void aSizeOver2Pow29IsRefused() {
        // (1L << 29) + 1 is 536,870,913, one past 2^29, and must be refused.
        assertThrows(IllegalArgumentException.class, () -> new BloomFilter(connectionFactory, key, (1L << 29) + 1));
    }
}

/*
 * Runs one Spring Boot context with EnableL2Cache and checks the cache annotations on Books
 * through its call counters and the Redis keys. Books counts how often a method body runs per id,
 * so a count that stays put shows a cached answer. SyncMessages subscribes to the cache's sync
 * channel and queues each published key list for the clearData test. Keys stored in Redis carry
 * the L2CACHE.KEY: prefix in front of the annotation's key.
 */
package com.zenmeria.l2cache.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmeria.l2cache.cache.annotation.EnableL2Cache;
import com.zenmeria.l2cache.cache.annotation.L2Cache;
import com.zenmeria.l2cache.cache.annotation.L2DelCache;
import com.zenmeria.l2cache.cache.annotation.L2PutCache;
import com.zenmeria.l2cache.cache.core.Cache;
import com.zenmeria.l2cache.cache.core.RedisCache;
import com.zenmeria.l2cache.listener.annotation.RedisListener;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(classes = L2CacheTest.App.class)
class L2CacheTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableL2Cache
    @Import({Books.class, SyncMessages.class})
    static class App {
    }

    public static class Books {

        /**
         * Counts body runs per id; tests compare these counts to tell a cached answer from a fresh
         * run.
         */
        private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();

        public int calls(String id) {
            return calls.computeIfAbsent(id, k -> new AtomicInteger()).get();
        }

        private void count(String id) {
            calls.computeIfAbsent(id, k -> new AtomicInteger()).incrementAndGet();
        }

        /**
         * Each run takes 100 ms, so the ten concurrent callers in the concurrency test arrive
         * while the first run is still in progress.
         */
        @L2Cache(key = "'book:' + #id", timeOut = 60000)
        public String find(String id) throws InterruptedException {
            count(id);
            Thread.sleep(100);
            return "book-" + id;
        }

        /**
         * Returns null, and the test expects the second call not to run, so null itself is cached.
         */
        @L2Cache(key = "'null:' + #id", timeOut = 60000)
        public String findNull(String id) {
            count(id);
            return null;
        }

        /**
         * String has no such property, so evaluating this key fails; the test expects each call to
         * run the body and return its result.
         */
        @L2Cache(key = "#id.noSuchProperty")
        public String unkeyed(String id) {
            count(id);
            return id;
        }

        /**
         * Plain concatenation would give id+"12" for both calls in the test, so the distinct
         * answers "…1|2" and "…12|" show the two keys differ.
         */
        @L2Cache(key = "")
        public String join(String a, String b) {
            return a + "|" + b;
        }

        @L2PutCache(key = "'book:' + #id", timeOut = 60000)
        public String save(String id, String value) {
            // A null value throws before any result exists; the test then expects find to run its
            // body, so nothing was stored.
            if (value == null) {
                throw new IllegalStateException("save failed");
            }
            return value;
        }

        @L2DelCache(key = "'book:' + #id")
        public void remove(String id, boolean fail) {
            // With fail true the method throws, and the test expects the key to be removed anyway.
            if (fail) {
                throw new IllegalStateException("remove failed");
            }
        }
    }

    public static class SyncMessages {

        /**
         * Thread-safe queue, since the listener runs on the container's threads while tests poll.
         */
        final BlockingQueue<List<String>> messages = new LinkedBlockingQueue<>();

        /**
         * The String[] parameter is read from the JSON body by the listener wiring.
         */
        @RedisListener(channelPattern = RedisCache.L2CACHE_SYNC_CHANNEL)
        public void onSync(String[] keys) {
            messages.add(Arrays.asList(keys));
        }
    }

    @Autowired
    Books books;

    @Autowired
    Cache cache;

    @Autowired
    SyncMessages sync;

    @Autowired
    StringRedisTemplate redis;

    /**
     * A fresh UUID per test instance keeps each test's keys new.
     */
    final String id = UUID.randomUUID().toString();

    @Test
    void repeatedReadsRunTheMethodOnceAndTheValueIsInRedis() throws Exception {
        assertEquals("book-" + id, books.find(id));
        assertEquals("book-" + id, books.find(id));
        assertEquals(1, books.calls(id));
        // The annotation key 'book:' + id is stored in Redis as L2CACHE.KEY:book: followed by the
        // id.
        assertTrue(redis.hasKey("L2CACHE.KEY:book:" + id));
    }

    @Test
    void concurrentCallersOfANewKeyRunTheMethodOnce() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(10);
        try {
            // invokeAll waits for all ten calls; each must get the value, and one counted run
            // shows the others waited for it.
            for (Future<String> result : pool.invokeAll(Collections.nCopies(10, (Callable<String>) () -> books.find(id)))) {
                assertEquals("book-" + id, result.get());
            }
        } finally {
            // Shutdown in finally so the pool's threads end even when an assertion fails.
            pool.shutdown();
        }
        assertEquals(1, books.calls(id));
    }

    @Test
    void aNullResultIsCached() {
        assertNull(books.findNull(id));
        assertNull(books.findNull(id));
        assertEquals(1, books.calls(id));
    }

    @Test
    void aBlankKeyJoinsTheArgumentsAndAFailedKeyRunsUncached() {
        assertEquals(id + "1|2", books.join(id + "1", "2"));
        assertEquals(id + "12|", books.join(id + "12", ""));
        // Two calls with a failing key expression count two runs, so no value was cached.
        assertEquals(id, books.unkeyed(id));
        assertEquals(id, books.unkeyed(id));
        assertEquals(2, books.calls(id));
    }

    @Test
    void aPutIsReadWithoutRunningTheMethodAndAFailedPutStoresNothing() throws Exception {
        // The put stores "put", and find returns it with zero runs of its body.
        assertEquals("put", books.save(id, "put"));
        assertEquals("put", books.find(id));
        assertEquals(0, books.calls(id));

        String other = id + "-failed";
        assertThrows(IllegalStateException.class, () -> books.save(other, null));
        // The failed save left nothing, so find runs once and returns its own value.
        assertEquals("book-" + other, books.find(other));
        assertEquals(1, books.calls(other));
    }

    @Test
    void aDeleteRemovesTheKeyAfterTheMethodAlsoWhenItThrows() throws Exception {
        books.find(id);
        // Remove deletes the Redis key, so the next find runs the body again, making two runs.
        books.remove(id, false);
        assertFalse(redis.hasKey("L2CACHE.KEY:book:" + id));
        books.find(id);
        assertEquals(2, books.calls(id));

        // Even when remove throws, the key is gone and find runs a third time.
        assertThrows(IllegalStateException.class, () -> books.remove(id, true));
        books.find(id);
        assertEquals(3, books.calls(id));
    }

    @Test
    void clearDataEmptiesBothLevelsAndPublishesTheKeysWithoutTheLocks() throws Exception {
        books.find(id);
        // A lock-style key set straight in Redis with a one-minute TTL, which clearData must leave
        // out of its published key list.
        redis.opsForValue().set("L2CACHE.KEY:LOCK:" + id, "", Duration.ofMinutes(1));
        // Drops earlier messages so only those from clearData are inspected.
        sync.messages.clear();

        cache.clearData();
        cache.clearData();

        assertFalse(redis.hasKey("L2CACHE.KEY:book:" + id));
        List<String> keys;
        do {
            // Waits up to 5 s per message until one lists the book key, which is published without
            // the L2CACHE.KEY: prefix; null means none came.
            keys = sync.messages.poll(5, TimeUnit.SECONDS);
        } while (keys != null && !keys.contains("book:" + id));
        // The matching message must exist and name no lock key.
        assertTrue(keys != null && keys.stream().noneMatch(key -> key.contains("LOCK:")), String.valueOf(keys));
        books.find(id);
        // Both levels were emptied, so find runs its body a second time.
        assertEquals(2, books.calls(id));
    }
}

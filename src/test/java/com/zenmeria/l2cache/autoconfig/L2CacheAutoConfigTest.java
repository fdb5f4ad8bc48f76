/*
 * Starts two Spring Boot contexts from App against one Redis and drives the annotated Books bean
 * through caching, put and delete. Each context builds its own Books, so call counts and the
 * number suffix in find's result are per node. The cross-node tests fill node A's local level,
 * change or clear data on node B, and require A to see the change within assertSoon's 400 ms. A
 * separate test runs LocalShelf in a bare context with no auto-configuration.
 */
package com.zenmeria.l2cache.autoconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenmeria.l2cache.annotation.EnableL2Cache;
import com.zenmeria.l2cache.annotation.L2Cache;
import com.zenmeria.l2cache.annotation.L2DelCache;
import com.zenmeria.l2cache.annotation.L2PutCache;
import com.zenmeria.l2cache.core.Cache;
import com.zenmeria.l2cache.core.LocalCache;
import com.zenmeria.l2cache.core.RedisCache;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.connection.RedisConnectionFactory;

/**
 * The other version's annotations, on two nodes that share one Redis.
 */
class L2CacheAutoConfigTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableL2Cache
    @Import(Books.class)
    static class App {

        /**
         * Nests a RedisCache on this context's connection factory inside a LocalCache, giving each
         * node a local level over the shared Redis.
         */
        @Bean
        Cache cache(RedisConnectionFactory cf) {
            return new LocalCache(new RedisCache(cf));
        }
    }

    public static class Books {

        /**
         * Counts runs of find per id; reading through calls() creates a zero counter for an unseen
         * id.
         */
        private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();

        public int calls(String id) {
            return calls.computeIfAbsent(id, k -> new AtomicInteger()).get();
        }

        /**
         * find, save and remove share the key expression 'old:' + #id, so a save or remove for an
         * id acts on exactly what find cached for it.
         */
        @L2Cache(key = "'old:' + #id", timeOut = 60000)
        public String find(String id) {
            // The suffix is the run count, so "-1" marks a value from the first run and "-2" one
            // computed after the cached value was dropped.
            return "book-" + id + "-" + calls.computeIfAbsent(id, k -> new AtomicInteger()).incrementAndGet();
        }

        @L2PutCache(key = "'old:' + #id", timeOut = 60000)
        public String save(String id, String value) {
            // The returned value is what find later yields for this id without its body running.
            return value;
        }

        /**
         * The body is empty; only the annotation's effect on the key is observed.
         */
        @L2DelCache(key = "'old:' + #id")
        public void remove(String id) {
        }
    }

    /**
     * Gives LocalShelf an interface, so a JDK proxy can stand in for it and the test looks the
     * bean up by Shelf.
     */
    public interface Shelf {
        String find(String id);
    }

    public static class LocalShelf implements Shelf {

        /**
         * One counter for all ids, so the first value ever returned ends in 1.
         */
        private final AtomicInteger calls = new AtomicInteger();

        @L2Cache(key = "'shelf:' + #id", timeOut = 60000)
        @Override
        public String find(String id) {
            // An empty id throws before any value exists, letting the test check the exception
            // type the caller receives.
            if (id.isEmpty()) {
                throw new IllegalStateException("no id");
            }
            return id + calls.incrementAndGet();
        }
    }

    /**
     * Without Spring Boot the bean gets an interface proxy, and without Redis the cache is local.
     */
    @EnableL2Cache
    @Import(LocalShelf.class)
    static class Local {
    }

    static ConfigurableApplicationContext nodeA;
    static ConfigurableApplicationContext nodeB;

    @BeforeAll
    static void start() {
        // Two independent contexts of the same App in one JVM, each with its own Books and local
        // level, sharing Redis.
        nodeA = new SpringApplicationBuilder(App.class).run();
        nodeB = new SpringApplicationBuilder(App.class).run();
    }

    @AfterAll
    static void stop() {
        // Closed in reverse order of start.
        nodeB.close();
        nodeA.close();
    }

    /**
     * With JUnit's default per-method instances each test gets a fresh UUID, so its keys never
     * meet values left on the shared Redis.
     */
    final String id = UUID.randomUUID().toString();

    @Test
    void readPutAndDelete() {
        Books books = nodeA.getBean(Books.class);
        // Trace: the first find runs the body (suffix 1), the second is served from cache, save
        // replaces the value with "put", find returns it, remove drops it, and the next find runs
        // again (suffix 2).
        assertEquals("book-" + id + "-1", books.find(id));
        assertEquals("book-" + id + "-1", books.find(id));
        assertEquals("put", books.save(id, "put"));
        assertEquals("put", books.find(id));
        books.remove(id);
        assertEquals("book-" + id + "-2", books.find(id));
    }

    @Test
    void putAndDeleteMessagesDropTheOtherNodesLocalCopy() throws Exception {
        Books a = nodeA.getBean(Books.class);
        Books b = nodeB.getBean(Books.class);
        // Node A now holds the value locally; B's save writes "new", which A must serve within 400
        // ms.
        readTwice(a);
        b.save(id, "new");
        assertSoon("new", () -> a.find(id));

        readTwice(a);
        // After remove on B, A's next find must run its own body a second time, giving suffix 2
        // from A's counter.
        b.remove(id);
        assertSoon("book-" + id + "-2", () -> a.find(id));
    }

    @Test
    void clearDataDropsTheOtherNodesLocalCopy() throws Exception {
        Books a = nodeA.getBean(Books.class);
        readTwice(a);
        // Two clears in a row also require a clear of already emptied data not to throw.
        nodeB.getBean(Cache.class).clearData();
        nodeB.getBean(Cache.class).clearData();
        // A's first run gave suffix 1 in readTwice, so suffix 2 shows A dropped its local copy and
        // ran find again.
        assertSoon("book-" + id + "-2", () -> a.find(id));
    }

    @Test
    void anInterfaceProxiedBeanIsCachedAndItsOwnExceptionReachesTheCaller() {
        // No auto-configuration, so no Redis; the runner builds only Local's import and what
        // EnableL2Cache brings.
        new ApplicationContextRunner().withUserConfiguration(Local.class).run(context -> {
            Shelf shelf = context.getBean(Shelf.class);
            // The repeated "1" suffix shows the second call came from cache; an empty id must then
            // surface as IllegalStateException.
            assertEquals(id + "1", shelf.find(id));
            assertEquals(id + "1", shelf.find(id));
            assertThrows(IllegalStateException.class, () -> shelf.find(""));
        });
    }

    /**
     * Every run of find returns a new suffix, so two reads 100 ms apart that agree show the second
     * came from cache.
     */
    private void readTwice(Books books) throws InterruptedException {
        String value = books.find(id);
        Thread.sleep(100);
        assertEquals(value, books.find(id));
    }

    /**
     * Without the sync message the node would answer from its local copy for up to 800 ms.
     */
    private static void assertSoon(String expected, Supplier<String> read) throws InterruptedException {
        // Polls every 20 ms for at most 400 ms, stopping early once the value matches; the final
        // assert reports the last value read.
        long deadline = System.currentTimeMillis() + 400;
        while (!expected.equals(read.get()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(expected, read.get());
    }
}

/*
 * Starts two contexts of L2CacheTest.App on one Redis and checks that a save on node B replaces
 * what node A serves within 400 ms.
 */
package com.zenmeria.l2cache.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenmeria.l2cache.cache.L2CacheTest.Books;

import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Two nodes on one Redis.
 */
class L2CacheSyncTest {

    static ConfigurableApplicationContext nodeA;
    static ConfigurableApplicationContext nodeB;

    @BeforeAll
    static void start() {
        // Separate contexts of the same App in one JVM, each with its own Books and cache state.
        nodeA = new SpringApplicationBuilder(L2CacheTest.App.class).run();
        nodeB = new SpringApplicationBuilder(L2CacheTest.App.class).run();
    }

    @AfterAll
    static void stop() {
        nodeB.close();
        nodeA.close();
    }

    @Test
    void aPutOnOneNodeIsReadOnTheOtherAtOnce() throws Exception {
        Books a = nodeA.getBean(Books.class);
        String id = UUID.randomUUID().toString();
        // Two reads on A 100 ms apart fill A's cache for the id before B writes.
        assertEquals("book-" + id, a.find(id));
        Thread.sleep(100);
        assertEquals("book-" + id, a.find(id));

        // Saves through node B's own Books, whose put annotation writes "new" under the same book
        // key.
        nodeB.getBean(Books.class).save(id, "new");

        // Without the sync message node A would answer from its local copy for up to 800 ms.
        long deadline = System.currentTimeMillis() + 400;
        // Polls every 20 ms until A returns "new" or 400 ms pass.
        while (!"new".equals(a.find(id)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("new", a.find(id));
    }
}

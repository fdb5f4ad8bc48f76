/*
 * Checks two LocalCache behaviours with real threads and sleeps. Five callers on one key share a
 * single failing load, and each gets its IllegalStateException. A put's local lifetime is a third
 * of the given timeout, capped at 800 ms.
 */
package com.zenmeria.l2cache.cache.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class LocalCacheTest {

    /**
     * Counts its runs and sleeps 100 ms before throwing, so the other callers reach the key while
     * the first load is still running.
     */
    public static class Failing {

        final AtomicInteger runs = new AtomicInteger();

        public String load() throws InterruptedException {
            runs.incrementAndGet();
            Thread.sleep(100);
            throw new IllegalStateException("load failed");
        }
    }

    @Test
    void aFailureIsStoredForTheCallersWaitingOnTheKey() throws Exception {
        LocalCache cache = new LocalCache();
        Failing failing = new Failing();
        Callable<Throwable> call = () -> {
            try {
                cache.invoking("failing", 2000, Failing.class.getMethod("load"), failing, new Object[0]);
                return null;
            } catch (Throwable e) {
                return e;
            }
        };
        ExecutorService pool = Executors.newFixedThreadPool(5);
        // Five copies on five threads start at about the same time, and every caller must get the
        // load's own exception type; a single run then means four of them got the stored failure.
        for (Future<Throwable> result : pool.invokeAll(Collections.nCopies(5, call))) {
            assertTrue(result.get() instanceof IllegalStateException, String.valueOf(result.get()));
        }
        pool.shutdown();
        assertEquals(1, failing.runs.get());
    }

    @Test
    void theLocalLifetimeIsAThirdOfTheTimeOutAtMost800Ms() throws Exception {
        LocalCache cache = new LocalCache();
        // 1200 / 3 = 400 ms, so this entry outlives the 250 ms check and is gone by 550 ms; 60000
        // / 3 = 20000 is capped to 800 ms, so that one is alive at 550 and gone by 950.
        cache.put("third", "v", 1200);
        cache.put("capped", "v", 60000);
        Thread.sleep(250);
        assertTrue(cache.exist("third"));
        Thread.sleep(300);
        assertFalse(cache.exist("third"));
        assertTrue(cache.exist("capped"));
        Thread.sleep(400);
        assertFalse(cache.exist("capped"));
    }
}

/*
 * Checks that LocalCache.tryLock refuses a held key whatever timeout the second caller asks for,
 * and grants it again once the first lock's time has run out.
 */
package com.zenmeria.l2cache.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LocalCacheTest {

    @Test
    void aHeldLockIsRefusedUntilItExpires() throws Exception {
        LocalCache cache = new LocalCache();
        assertTrue(cache.tryLock("held", 5000));
        assertFalse(cache.tryLock("held", 1000));
        assertFalse(cache.tryLock("held", 9000));

        assertTrue(cache.tryLock("stale", 20));
        Thread.sleep(50);
        assertTrue(cache.tryLock("stale", 20));
    }
}

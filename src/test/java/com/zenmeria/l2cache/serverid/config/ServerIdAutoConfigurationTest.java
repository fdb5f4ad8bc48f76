/*
 * Boots a context and follows the server id through Redis. The id is leased under a key recorded
 * in a shared hash, and a refresh event is published at startup and when the id is taken again.
 * Once the lease is gone, the scheduled check takes an id again. When another server holds the
 * lease key of the current id, the check moves to a different id and leaves that key untouched.
 */
package com.zenmeria.l2cache.serverid.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmeria.l2cache.serverid.ServerId;
import com.zenmeria.l2cache.serverid.event.ServerIdRefreshApplicationEvent;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(classes = ServerIdAutoConfigurationTest.App.class)
class ServerIdAutoConfigurationTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(Refreshes.class)
    static class App {
    }

    static class Refreshes implements ApplicationListener<ServerIdRefreshApplicationEvent> {

        /**
         * A copy-on-write list lets events be added from whichever thread publishes them while the
         * test reads the list.
         */
        final List<Integer> ids = new CopyOnWriteArrayList<>();

        @Override
        public void onApplicationEvent(ServerIdRefreshApplicationEvent event) {
            ids.add(event.getServerId());
        }
    }

    @Autowired
    ServerIdAutoConfiguration serverIdAutoConfiguration;

    @Autowired
    Refreshes refreshes;

    @Autowired
    StringRedisTemplate redis;

    @Test
    void theIdIsLeasedInRedisAndTakenAgainOnceTheLeaseHasGone() {
        int id = ServerId.get();
        assertEquals(List.of(id), refreshes.ids);
        // The hash maps each id to its lease key; the braces are a Redis cluster hash tag that
        // keeps these keys in one slot.
        String leaseKey = "{0}server_id_hash:" + id;
        assertEquals(leaseKey, redis.opsForHash().get("{0}server_id_hash", String.valueOf(id)));
        String owner = redis.opsForValue().get(leaseKey);

        // With the lease deleted, the next check finds it gone.
        redis.delete(leaseKey);
        serverIdAutoConfiguration.scheduledServerid();

        int renewed = ServerId.get();
        // The renewed id may equal the old one, but it must lie in 0..2047.
        assertTrue(renewed >= 0 && renewed < 2048);
        assertEquals(List.of(id, renewed), refreshes.ids);
        String renewedKey = "{0}server_id_hash:" + renewed;
        // The lease value that identifies this server is the same under the new key.
        assertEquals(owner, redis.opsForValue().get(renewedKey));

        // Another server took the id while this one's lease had lapsed.
        redis.opsForValue().set(renewedKey, "another server", Duration.ofMinutes(1));
        serverIdAutoConfiguration.scheduledServerid();
        assertNotEquals(renewed, ServerId.get());
        assertEquals("another server", redis.opsForValue().get(renewedKey));
    }
}

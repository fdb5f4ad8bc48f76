/*
 * Runs the string pipeline against real Redis with pipelining on and a single worker thread. It
 * checks that concurrent callers get their own replies, that a command failing before it is sent
 * fails only its caller, and that closing a context fails its queued callers without breaking a
 * later context. With one worker, a blocking BLPOP occupies it, so the commands that follow queue
 * up behind it.
 */
package com.zenmeria.l2cache.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenmeria.l2cache.pipeline.core.PipelineCore;
import com.zenmeria.l2cache.pipeline.pipe.StringRedisPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(classes = RedisPipelineCoreTest.App.class,
        properties = {"spring.l2cache.pipe-enabled=true", "spring.l2cache.work-thread-num=1"})
class RedisPipelineCoreTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @Autowired
    StringRedisPipeline pipeline;

    @Autowired
    PipelineCore pipelineCore;

    @Autowired
    StringRedisTemplate redis;

    // A random key per test instance keeps runs apart; clean removes everything under this prefix.
    final String key = "l2cache.test:" + UUID.randomUUID();

    final ExecutorService pool = Executors.newFixedThreadPool(20);

    @AfterEach
    void clean() {
        // shutdownNow interrupts tasks that are still blocked, such as a BLPOP.
        pool.shutdownNow();
        redis.delete(redis.keys(key + "*"));
    }

    @Test
    void concurrentCallersEachGetTheirOwnReplyFromTheWorkers() throws Exception {
        List<Future<String>> replies = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            String value = "v" + i;
            // Each task writes and then reads its own key, so a reply handed to the wrong caller
            // shows up as a wrong value, or as null if the set failed.
            replies.add(pool.submit(() -> pipeline.set(key + value, value) ? pipeline.get(key + value) : null));
        }
        for (int i = 0; i < 200; i++) {
            assertEquals("v" + i, replies.get(i).get());
        }
        AtomicReference<String> worker = new AtomicReference<>();
        // With pipelining on, the callback runs on a pipeline worker thread, not on the test's
        // thread.
        pipelineCore.execute(c -> {
            worker.set(Thread.currentThread().getName());
            return c.ping();
        });
        assertTrue(worker.get().startsWith("Redis-Pipeline-Work-"), worker.get());
    }

    @Test
    void aCommandThatFailsBeforeItIsSentFailsOnlyItsOwnCaller() throws Exception {
        pipeline.set(key, "value");
        // The only worker waits a second on BLPOP, so the callers below queue up for one batch.
        pool.submit(() -> pipeline.bLPop(1, key + ":empty"));
        Thread.sleep(200);
        List<Future<String>> replies = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Only the first caller passes a null key; the other four must still read "value" from
            // the same batch.
            String readKey = i == 0 ? null : key;
            replies.add(pool.submit(() -> {
                try {
                    return pipeline.get(readKey);
                } catch (RuntimeException e) {
                    return "failed";
                }
            }));
        }
        for (int i = 0; i < 5; i++) {
            assertEquals(i == 0 ? "failed" : "value", replies.get(i).get());
        }
    }

    @Test
    void stoppingAContextFailsItsQueuedCallersAndANewContextStillWorks() throws Exception {
        String[] settings = {"spring.l2cache.pipe-enabled=true", "spring.l2cache.work-thread-num=1"};
        ConfigurableApplicationContext stopped = new SpringApplicationBuilder(App.class).properties(settings).run();
        StringRedisPipeline busy = stopped.getBean(StringRedisPipeline.class);
        // This context's only worker is held by a five-second BLPOP, so the get below is still
        // queued when the context is closed.
        pool.submit(() -> busy.bLPop(5, key + ":empty"));
        Thread.sleep(200);
        Future<String> queued = pool.submit(() -> busy.get(key));
        Thread.sleep(100);
        stopped.close();
        // The queued get must end with an exception instead of waiting on.
        assertThrows(ExecutionException.class, () -> queued.get(5, TimeUnit.SECONDS));

        // A new context with the same settings builds its own pipeline and serves commands again.
        try (ConfigurableApplicationContext restarted = new SpringApplicationBuilder(App.class).properties(settings).run()) {
            assertTrue(restarted.getBean(StringRedisPipeline.class).set(key, "v"));
        }
    }
}

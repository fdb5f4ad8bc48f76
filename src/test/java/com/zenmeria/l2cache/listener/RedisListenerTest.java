/*
 * Boots a Spring context with two @RedisListener methods, publishes through RedisPublish and waits
 * on a queue for what the methods received. One channel is matched by a wildcard pattern and takes
 * strings. The other takes a Book sent as an object, which must arrive with its fields filled.
 */
package com.zenmeria.l2cache.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenmeria.l2cache.listener.annotation.RedisListener;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;

@SpringBootTest(classes = RedisListenerTest.App.class)
class RedisListenerTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(Listeners.class)
    static class App {
    }

    public static class Book {
        public String title;
        public int pages;
    }

    static class Listeners {

        /**
         * A blocking queue lets the test wait up to five seconds for each message the listener
         * threads deliver.
         */
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

        @RedisListener(channelPattern = "L2CACHE.TEST.TEXT.*")
        public void onText(String text) {
            received.add(text);
        }

        @RedisListener(channelPattern = "L2CACHE.TEST.BOOK")
        public void onBook(Book book) {
            received.add(book.title + "/" + book.pages);
        }
    }

    @Autowired
    Listeners listeners;

    @Test
    void listenerMethodsReceiveTextAndJsonWrittenObjects() throws Exception {
        // One call sends two messages; the String-typed listener receives 42 as the text "42".
        RedisPublish.convertAndSend("L2CACHE.TEST.TEXT.1", "hello", 42);
        // Each message is handed to the listener on its own thread, so the two may arrive in either order.
        assertEquals(Set.of("hello", "42"),
                Set.of(listeners.received.poll(5, TimeUnit.SECONDS), listeners.received.poll(5, TimeUnit.SECONDS)));

        Book book = new Book();
        book.title = "Redis";
        book.pages = 300;
        RedisPublish.convertAndSend("L2CACHE.TEST.BOOK", book);
        // Title and pages both arrive, so the Book was rebuilt from its published form.
        assertEquals("Redis/300", listeners.received.poll(5, TimeUnit.SECONDS));
    }
}

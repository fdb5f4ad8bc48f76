/*
 * Runs a Spring Boot application whose Books bean is read, written and cleared through the l2cache
 * annotations, on one key per id, and prints each result. find appends a count of its real
 * executions, so a repeated reply with the same number did not run the method. save and remove
 * address the same key that find uses.
 */
package com.zenmeria.l2cache.example;

import com.zenmeria.l2cache.cache.annotation.EnableL2Cache;
import com.zenmeria.l2cache.cache.annotation.L2Cache;
import com.zenmeria.l2cache.cache.annotation.L2DelCache;
import com.zenmeria.l2cache.cache.annotation.L2PutCache;
import com.zenmeria.l2cache.serverid.ServerId;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * The README's start: a Spring Boot application that plays the host's part for l2cache, on the
 * Redis of spring.redis.* (localhost:6379 by default). Each program argument is an id to read.
 */
@SpringBootApplication
@EnableL2Cache
public class L2CacheExample {

    @Component
    public static class Books {

        private final AtomicInteger calls = new AtomicInteger();

        public int calls() {
            return calls.get();
        }

        @L2Cache(key = "'example:book:' + #id", timeOut = 10000)
        public String find(String id) {
            return "book " + id + " #" + calls.incrementAndGet();
        }

        @L2PutCache(key = "'example:book:' + #id", timeOut = 10000)
        public String save(String id, String title) {
            return title;
        }

        @L2DelCache(key = "'example:book:' + #id")
        public void remove(String id) {
        }
    }

    public static void main(String[] args) {
        // Closing the context in try-with-resources ends the application once the demo lines are
        // printed.
        try (ConfigurableApplicationContext context = SpringApplication.run(L2CacheExample.class, args)) {
            System.out.println("ServerId.get() = " + ServerId.get());
            Books books = context.getBean(Books.class);
            for (String id : args) {
                // Each id is read twice; the printed count is the total of real runs over all ids
                // so far.
                System.out.println("find(" + id + ") = " + books.find(id) + ", again = " + books.find(id)
                        + ", method ran " + books.calls() + " time(s)");
            }
            // The write, read and delete sequence runs only for the first id, and only when an id
            // was given.
            if (args.length > 0) {
                String id = args[0];
                System.out.println("save(" + id + ") = " + books.save(id, "saved title"));
                System.out.println("find(" + id + ") = " + books.find(id));
                books.remove(id);
                System.out.println("remove(" + id + "), find(" + id + ") = " + books.find(id));
            }
        }
    }
}

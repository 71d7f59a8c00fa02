/*
 * Tests the worker that PubsubContextWorkerFactory hands out. Tasks sent through one key's actor
 * must never overlap and must finish in submission order. Tasks sent for a unit with no key must
 * be able to run at the same time. Each test gets a factory wired to a mock bootstrap and destroys
 * it afterwards.
 */
package com.meltatia.executor;

import com.google.common.util.concurrent.ListenableFuture;
import com.meltatia.api.Topic;
import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.gcp.pubsub.PubsubWorkUnit;
import com.meltatia.gcp.pubsub.consumer.PubsubContextWorkerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ThreadPoolContextWorkerTest {
    private final PubsubContextWorkerFactory factory = new PubsubContextWorkerFactory();
    private ThreadPoolContextWorker worker;

    /**
     * Minimal work unit: messageId returns the given key, and every other member returns an empty
     * or fixed value; the tests pass null for keyless work.
     */
    record Unit(String key) implements PubsubWorkUnit {
        @Override public Topic topic() { return null; }
        @Override public byte[] payload() { return new byte[0]; }
        @Override public CompletableFuture<Void> ack() { return CompletableFuture.completedFuture(null); }
        @Override public Map<String, String> attributes() { return Map.of(); }
        @Override public String messageId() { return key; }
    }

    @BeforeEach
    void setUp() {
        // setBootstrap runs before worker(), which creates the worker both tests use.
        factory.setBootstrap(new SimpleBootstrap(new ApplicationProperties(MockCloud.newMock().build())));
        worker = factory.worker(new Unit(null));
    }

    @AfterEach
    void tearDown() throws Exception {
        // JUnit builds a new instance for each test, so this destroys only the factory that this
        // test used.
        factory.destroy();
    }

    @Test
    void sameKeyRunsOneAtATimeInOrder() throws Exception {
        Unit unit = new Unit("k");
        Queue<Integer> order = new ConcurrentLinkedQueue<>();
        AtomicInteger running = new AtomicInteger();
        AtomicInteger maxRunning = new AtomicInteger();
        List<ListenableFuture<Void>> futures = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            int n = i;
            // Alternates the two ways to the key's actor; actor(unit, false) must be serial too.
            ContextWorker actor = i % 2 == 0 ? worker.actor(unit) : worker.actor(unit, false);
            futures.add(actor.submit(() -> {
                // Tracks peak concurrency: the count after incrementing is folded into a running
                // maximum, so two overlapping tasks would leave 2 there.
                maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                // The sleep keeps each task running long enough that an overlap would be caught.
                Thread.sleep(2);
                order.add(n);
                running.decrementAndGet();
            }));
        }
        for (ListenableFuture<Void> f : futures) {
            f.get(10, TimeUnit.SECONDS);
        }
        Assertions.assertEquals(1, maxRunning.get());
        // If the tasks finished as 0, 1, ..., 49, the queue already equals its sorted copy.
        Assertions.assertEquals(List.copyOf(order), order.stream().sorted().toList());
        Assertions.assertEquals(50, order.size());
    }

    @Test
    void keylessWorkRunsInParallel() throws Exception {
        // Both tasks must meet at the barrier, which only happens if they run at the same time.
        CyclicBarrier barrier = new CyclicBarrier(2);
        ContextWorker pool = worker.ifPresent(new Unit(null));
        ListenableFuture<Void> a = pool.submit(() -> barrier.await(5, TimeUnit.SECONDS));
        ListenableFuture<Void> b = pool.submit(() -> barrier.await(5, TimeUnit.SECONDS));
        // Run one after the other, the first await would time out after 5 s and get would throw,
        // failing the test.
        a.get(10, TimeUnit.SECONDS);
        b.get(10, TimeUnit.SECONDS);
    }
}

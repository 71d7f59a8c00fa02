package com.meltatia.executor;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.meltatia.boot.AbstractBootstrapAware;

import io.vavr.CheckedRunnable;

import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs work on a pool, in parallel, or through per-key actors: work for one key runs one task at a
 * time in submission order. An actor lives only while it has queued work.
 */
public class ThreadPoolContextWorker extends AbstractBootstrapAware implements ContextWorker {
    private final ListeningExecutorService pool;
    /**
     * A key is present only while its actor has work queued or running; its queue is never empty
     * in the map.
     */
    private final ConcurrentHashMap<String, Queue<Runnable>> actors = new ConcurrentHashMap<>();

    public ThreadPoolContextWorker(ExecutorService pool) {
        this.pool = MoreExecutors.listeningDecorator(Objects.requireNonNull(pool));
    }

    @Override
    public ListenableFuture<Void> submit(CheckedRunnable task) {
        // Runs in parallel with no ordering; unchecked() rethrows checked exceptions so they fail
        // the future.
        return pool.submit(task.unchecked(), null);
    }

    /**
     * The serial worker of the unit's key; units without a key share one.
     */
    public ContextWorker actor(WorkUnit unit) {
        String key = Objects.toString(unit.key(), "");
        return task -> enqueue(key, task);
    }

    public ContextWorker ifPresent(WorkUnit unit) {
        // Keyless units run in parallel on the pool; keyed ones go through their actor.
        return unit.key() != null ? actor(unit) : this;
    }

    public ContextWorker actor(WorkUnit unit, boolean required) {
        return required ? actor(unit) : ifPresent(unit);
    }

    private ListenableFuture<Void> enqueue(String key, CheckedRunnable task) {
        ListenableFutureTask<Void> future = ListenableFutureTask.create(task.unchecked(), null);
        // Set inside compute, whose function runs atomically for the key, so exactly one
        // submission sees the key absent.
        boolean[] idle = { false };
        actors.compute(key, (k, queue) -> {
            if (queue == null) {
                queue = new ConcurrentLinkedQueue<>();
                idle[0] = true;
            }
            queue.add(future);
            return queue;
        });
        // Only the submission that found the key idle starts a drain; later ones just queue.
        if (idle[0]) {
            pool.execute(() -> drain(key));
        }
        return future;
    }

    private void drain(String key) {
        Queue<Runnable> queue = actors.get(key);
        // run() stores a task's failure in that task's future instead of throwing, so one failing
        // task does not stop the key's drain.
        while (queue != null) {
            // The head stays queued while it runs, so new work for the key waits behind it.
            queue.peek().run();
            // Removing the head and dropping an empty queue happen atomically with enqueue's
            // compute, so a task added now is either seen here or starts a new drain.
            queue = actors.computeIfPresent(key, (k, q) -> {
                q.poll();
                return q.isEmpty() ? null : q;
            });
        }
    }

    public void destroy() throws InterruptedException {
        pool.shutdown();
        // Waits at most 5 seconds; tasks still running after that are not interrupted.
        pool.awaitTermination(5, TimeUnit.SECONDS);
    }
}

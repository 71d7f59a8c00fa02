/*
 * Builds one shared thread-pool worker when the bootstrap is set, binds the pool's metrics to the
 * bootstrap's meter registry, and returns that same worker for every key. setBootstrap must run
 * before worker or destroy, because the field stays null until then.
 */
package com.meltatia.gcp.pubsub;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.boot.Bootstrap;
import com.meltatia.executor.ContextWorkerFactory;
import com.meltatia.executor.LogQueueFullCallerRunsPolicy;
import com.meltatia.executor.ThreadPoolContextWorker;

import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PubsubContextWorker extends AbstractBootstrapAware implements ContextWorkerFactory<String> {

    private ThreadPoolContextWorker worker;

    @Override
    public void setBootstrap(Bootstrap bootstrap) {
        super.setBootstrap(bootstrap);
        ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
        tfb.setDaemon(false);
        tfb.setNameFormat("pubsub-worker-%d");

        int min = bootstrap.props().GRPC_MIN_WORKERS.get();
        int max = bootstrap.props().GRPC_MAX_WORKERS.get();
        Duration ttl = bootstrap.props().APP_PLATFORM_MAX_IDLE.get();
        // The SynchronousQueue holds no tasks, so each task goes straight to a thread, up to max
        // threads, and any task beyond that goes to the rejection policy; threads above min exit
        // after ttl idle, cut to whole seconds, so 1500 ms gives 1 s.
        ExecutorService pool = new ThreadPoolExecutor(min, max, ttl.toSeconds(), TimeUnit.SECONDS, new SynchronousQueue<>(), tfb.build(), new LogQueueFullCallerRunsPolicy());
        ExecutorServiceMetrics metrics = new ExecutorServiceMetrics(pool, "pubsub", Collections.emptyList());
        metrics.bindTo(bootstrap.meterRegistry());

        worker = new ThreadPoolContextWorker(pool);
        worker.setBootstrap(bootstrap);
    }

    @Override
    public ThreadPoolContextWorker worker(String key) {
        // The key is ignored.
        return worker;
    }

    public void destroy() throws Exception {
        worker.destroy();
    }
}

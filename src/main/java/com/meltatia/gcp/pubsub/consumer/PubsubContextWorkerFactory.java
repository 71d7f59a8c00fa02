/*
 * Supplies one ThreadPoolContextWorker shared by all Pub/Sub work units, built from the
 * Bootstrap's worker-count and idle-time properties with pool metrics registered. setBootstrap
 * must run before worker or destroy.
 */
package com.meltatia.gcp.pubsub.consumer;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.boot.Bootstrap;
import com.meltatia.executor.ContextWorkerFactory;
import com.meltatia.executor.LogQueueFullCallerRunsPolicy;
import com.meltatia.executor.ThreadPoolContextWorker;
import com.meltatia.gcp.pubsub.PubsubWorkUnit;

import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PubsubContextWorkerFactory extends AbstractBootstrapAware implements ContextWorkerFactory<PubsubWorkUnit> {
	private ThreadPoolContextWorker worker;

	@Override
	public void setBootstrap(Bootstrap bootstrap) {
		super.setBootstrap(bootstrap);

		ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
		tfb.setDaemon(false);
		// Non-daemon threads named pubsub-worker-0, pubsub-worker-1 and so on.
		tfb.setNameFormat("pubsub-worker-%d");

		int min = bootstrap.props().GRPC_MIN_WORKERS.get();
		int max = bootstrap.props().GRPC_MAX_WORKERS.get();
		Duration ttl = bootstrap.props().APP_PLATFORM_MAX_IDLE.get();

		// A SynchronousQueue holds no tasks, so each submission needs an idle thread or a new one
		// up to max, after which LogQueueFullCallerRunsPolicy handles it. Idle time is truncated
		// to whole seconds, e.g. 1500 ms gives 1 s.
		ExecutorService pool = new ThreadPoolExecutor(
				min,
				max,
				ttl.toSeconds(),
				TimeUnit.SECONDS,
				new SynchronousQueue<>(),
				tfb.build(),
				new LogQueueFullCallerRunsPolicy());

		ExecutorServiceMetrics metrics = new ExecutorServiceMetrics(pool, "pub-sub", Collections.emptyList());
		metrics.bindTo(bootstrap.meterRegistry());

		worker = new ThreadPoolContextWorker(pool);
		worker.setBootstrap(bootstrap);
	}
	@Override
	public ThreadPoolContextWorker worker(PubsubWorkUnit unit) {
		// The unit is ignored; every call returns the same worker.
		return worker;
	}
	@Override
	public void destroy() throws Exception {
		worker.destroy();
	}
}

package com.meltatia.executor;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs that the pool is full, then runs the task on the submitting thread.
 */
public class LogQueueFullCallerRunsPolicy extends ThreadPoolExecutor.CallerRunsPolicy {
    private static final Logger log = LoggerFactory.getLogger(LogQueueFullCallerRunsPolicy.class);

    @Override
    public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
        log.warn("pool is full (active={}, max={}), running on the caller thread", executor.getActiveCount(), executor.getMaximumPoolSize());
        // CallerRunsPolicy runs the task on the submitting thread, but silently drops it once the
        // executor is shut down.
        super.rejectedExecution(task, executor);
    }
}

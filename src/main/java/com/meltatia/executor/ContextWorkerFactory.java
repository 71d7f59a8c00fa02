/*
 * Hands out a worker for each key and is disposed as a Spring bean.
 */
package com.meltatia.executor;

import org.springframework.beans.factory.DisposableBean;

public interface ContextWorkerFactory<K> extends DisposableBean {
    ContextWorker worker(K key);
}

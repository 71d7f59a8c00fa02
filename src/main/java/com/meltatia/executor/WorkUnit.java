package com.meltatia.executor;

import com.meltatia.api.Topic;

import java.util.concurrent.CompletableFuture;

/**
 * One received message: where it came from, its key (null when none) and its payload.
 */
public interface WorkUnit {
    Topic topic();

    String key();

    byte[] payload();

    /**
     * Acknowledges the message; the returned future tracks the acknowledgement.
     */
    CompletableFuture<Void> ack();
}

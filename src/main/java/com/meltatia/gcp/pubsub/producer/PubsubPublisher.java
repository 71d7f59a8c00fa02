package com.meltatia.gcp.pubsub.producer;

import com.google.pubsub.v1.PubsubMessage;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

/**
 * Publishes a message and calls back with the Pub/Sub message id or the failure.
 */
public interface PubsubPublisher {
    /**
     * The topic is given by name; the future yields the Pub/Sub message id.
     */
    CompletableFuture<String> publish(String topic, PubsubMessage record, BiConsumer<String, ? super Throwable> callback);
}

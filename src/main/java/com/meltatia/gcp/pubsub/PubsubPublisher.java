/*
 * Publishes a PubsubMessage to a named topic, either returning a future of the result string or
 * reporting the outcome to a callback.
 */
package com.meltatia.gcp.pubsub;

import com.google.pubsub.v1.PubsubMessage;

import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;

public interface PubsubPublisher {
	ListenableFuture<String> publish(String topic, PubsubMessage pubsubMessage);
	void publish(String topic, PubsubMessage pubsubMessage, ListenableFutureCallback<String> callback);
}

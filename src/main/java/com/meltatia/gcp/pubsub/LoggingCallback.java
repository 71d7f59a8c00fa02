/*
 * Logs the outcome of one publish: on success, a debug line with namespace, id, topic, result and
 * elapsed milliseconds; on failure, the exception at error level.
 */
package com.meltatia.gcp.pubsub;

import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.concurrent.ListenableFutureCallback;

public class LoggingCallback implements ListenableFutureCallback<String> {
	private static final Logger log = LoggerFactory.getLogger(LoggingCallback.class);

	private final String namespace;
	private final UUID messageId;
	private final String topic;
	/**
	 * Epoch milliseconds at publish start; onSuccess subtracts it from the current time, e.g.
	 * started at 1000 and done at 1042 logs 42ms.
	 */
	private final long now;

	public LoggingCallback(String namespace, UUID messageId, String topic, long now) {
		this.namespace = Objects.requireNonNull(namespace);
		this.messageId = Objects.requireNonNull(messageId);
		this.topic = Objects.requireNonNull(topic);
		this.now = now;
	}

	@Override
	public void onSuccess(String result) {
		log.debug(
				"({}:{}) has been accepted by kafka (topic={}, guid={}) in {}ms",
				namespace,
				messageId,
				topic,
				result,
				System.currentTimeMillis() - now);
	}
	@Override
	public void onFailure(Throwable ex) {
		log.error(ex.getMessage(), ex);
	}
}

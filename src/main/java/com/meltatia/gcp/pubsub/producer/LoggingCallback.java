/*
 * Logs how a publish turned out. On success it logs the time elapsed since a caller-supplied
 * start; on failure it logs the error. It can be attached as a Guava future callback or passed as
 * a BiConsumer, for example to whenComplete.
 */
package com.meltatia.gcp.pubsub.producer;

import com.google.common.util.concurrent.FutureCallback;
import com.meltatia.api.Topic;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Future callback that logs the send time on success and the error on failure; as a BiConsumer it
 * takes the publish outcome.
 */
public class LoggingCallback implements FutureCallback<String>, BiConsumer<String, Throwable> {
  private static final Logger log = LoggerFactory.getLogger(LoggingCallback.class);

  private final String namespace;
  private final UUID messageId;
  private final Topic topic;
  /**
   * Epoch-millis start set by the caller; onSuccess logs currentTimeMillis minus this value.
   */
  private final long now;

  public LoggingCallback(String namespace, UUID messageId, Topic topic, long now) {
    this.namespace = Objects.requireNonNull(namespace);
    this.messageId = Objects.requireNonNull(messageId);
    this.topic = Objects.requireNonNull(topic);
    this.now = now;
  }

  @Override
  public void onSuccess(String result) {
    // The guid logged is the string the publish future completed with.
    log.debug("({}:{}) has been accepted by PubSub (topic={}, guid={}) in {}ms", namespace, messageId, topic.name(), result,
            System.currentTimeMillis() - now);
  }

  @Override
  public void onFailure(final Throwable ex) {
    log.error(ex.getMessage(), ex);
  }

  @Override
  public void accept(String result, Throwable ex) {
    // A non-null exception takes precedence, so the result is ignored whenever the publish failed.
    if ( ex != null )
      onFailure(ex);
    else
      onSuccess(result);
  }
}

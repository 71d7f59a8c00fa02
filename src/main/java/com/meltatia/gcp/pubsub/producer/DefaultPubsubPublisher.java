/*
 * Publishes to Pub/Sub through the Spring Cloud GCP publisher template. Each publish overload
 * saves the BlockHound integration flag, sets it false around the template call, and restores the
 * old value. The callback overload captures the caller's MDC so the completion callback can log
 * with it. publishReply, publishNotifications and publishEvents turn a transactional request
 * outcome into binary-mode CloudEvents messages. Those messages carry the outcome's key as
 * ordering key and the configured application id as source, and are sent through the callback
 * overload, which logs success or failure.
 */
package com.meltatia.gcp.pubsub.producer;

import com.google.cloud.spring.pubsub.core.publisher.PubSubPublisherTemplate;
import com.google.cloud.spring.pubsub.support.PublisherFactory;
import com.google.protobuf.Any;
import com.google.pubsub.v1.PubsubMessage;
import com.meltatia.api.Topic;
import com.meltatia.api.facade.NotificationWrapperFacade;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.dispatch.TransactionalRequestOutcome;
import com.meltatia.executor.PlatformExecutorService;

import io.cloudevents.core.builder.CloudEventBuilder;
import io.cloudevents.gpubsub.impl.PubsubWithRoutingKeyMessageWriterImpl;
import io.vavr.Function0;

import java.net.URI;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import reactor.blockhound.integration.DefaultBlockHoundIntegration;

public abstract class DefaultPubsubPublisher extends PubSubPublisherTemplate implements PubsubPublisher {
  protected final Logger log = LoggerFactory.getLogger(getClass());
  protected final ApplicationProperties props;
  /**
   * Shared thread-local; every publish overload saves it, sets false for the call and restores it
   * afterwards.
   */
  protected final ThreadLocal<Boolean> flag = DefaultBlockHoundIntegration.FLAG;
  protected final ZoneId UTC = ZoneId.of("UTC");

  public DefaultPubsubPublisher(ApplicationProperties props, PublisherFactory producerFactory) throws Exception {
    super(producerFactory);
    this.props = Objects.requireNonNull(props);
  }

  @Override
  public CompletableFuture<String> publish(String topic, PubsubMessage record, BiConsumer<String, ? super Throwable> callback) {

    // Captured on the caller's thread because the completion may run on a publisher thread without
    // the caller's MDC; may be null when the caller has no MDC.
    Map<String, String> mdc = MDC.getCopyOfContextMap();
    return DefaultBlockHoundIntegration.allowBlocking(new Function0<CompletableFuture<String>>() {
      @Override
      public CompletableFuture<String> apply() {
        // Goes through the two-argument overload, so the flag toggling applies here too.
        CompletableFuture<String> future = publish(topic, record);
        // whenComplete yields a future that completes only after the callback runs; if the
        // callback throws after a successful send, that future fails with the callback's
        // exception.
        return future.whenComplete((result, ex) -> {
          PlatformExecutorService.propagete(mdc);
          try {
            callback.accept(result, ex);
          } finally {
            // Cleared only when a context was captured, so the completing thread doesn't keep the
            // caller's entries.
            if ( Objects.nonNull(mdc) )
              MDC.clear();
          }
        });
      }
    });
  }

  @Override
  public CompletableFuture<String> publish(String topic, PubsubMessage pubsubMessage) {
    // The previous value, possibly null, is restored even if super.publish throws; for example a
    // thread holding true sees false only during the call.
    Boolean toReset = flag.get();
    try {
      flag.set(false);
      return super.publish(topic, pubsubMessage);
    } finally {
      flag.set(toReset);
    }
  }

  @Override
  public <T> CompletableFuture<String> publish(String topic, T payload, Map<String, String> headers) {
    Boolean toReset = flag.get();
    try {
      flag.set(false);
      return super.publish(topic, payload, headers);
    } finally {
      flag.set(toReset);
    }
  }

  @Override
  public <T> CompletableFuture<String> publish(String topic, T payload) {
    Boolean toReset = flag.get();
    try {
      flag.set(false);
      return super.publish(topic, payload);
    } finally {
      flag.set(toReset);
    }
  }

  /**
   * Publishes nothing when the outcome has no reply or the reply has no replyTo topic.
   */
  public void publishReply(TransactionalRequestOutcome outcome) {
    ResponseWrapperFacade respw = outcome.getReply();
    if ( Objects.nonNull(respw) ) {
      String replyTo = respw.headers().getReplyTo();
      String typeUrl = respw.body().getTypeUrl();
      long now = System.currentTimeMillis();
      String messageId = respw.headers().getMessageId();
      String status = StringUtils.lowerCase(respw.status().errorCode().toString()).intern();

      if ( StringUtils.isNotEmpty(replyTo) ) {
        log.debug("about to post {} to {} ...", typeUrl, replyTo);

        PubsubMessage.Builder record = PubsubMessage.newBuilder();
        // The payload is the whole serialized response wrapper, which the request/reply consumer
        // unpacks on arrival.
        record.setData(respw.toByteString());
        if ( Objects.nonNull(outcome.getKey()) )
          record.setOrderingKey(outcome.getKey().toString());
        // Epoch-millis send stamp that the request/reply consumer subtracts from its receive time
        // to measure network trip.
        record.putAttributes("X-Timestamp", String.valueOf(now));

        CloudEventBuilder eventTemplate = CloudEventBuilder
                .v1()
                .withSource(URI.create(props.CLOUD_APP_ID.get()));
        // The CloudEvent id reuses the reply's header message id, and its time is the same instant
        // as X-Timestamp, expressed in UTC.
        CloudEventBuilder event = eventTemplate.newBuilder()
                .withId(messageId)
                .withTime(OffsetDateTime.ofInstant(Instant.ofEpochMilli(now), UTC))
                .withType(typeUrl);
        // writeBinary copies the event's attributes onto this builder and yields the message
        // handed to publish.
        PubsubWithRoutingKeyMessageWriterImpl messageWriter = new PubsubWithRoutingKeyMessageWriterImpl(record);
        publish(
                replyTo,
                messageWriter.writeBinary(event.build()),
                new BiConsumer<String, Throwable>() {
                  @Override
                  public void accept(String result, Throwable ex) {
                    if ( Objects.nonNull(ex) )
                      log.error(ex.getMessage(), ex);
                    else
                      log.debug("OUT ::: ({}:{}:s-{}) has been accepted by pubsub (topic={}:messageId={},took={})",
                              typeUrl, messageId, status, replyTo, result, System.currentTimeMillis() - now);
                  }

                });
      }
    }
  }

  /**
   * Sends each notification as its own message with a random CloudEvent id; all share the
   * outcome's ordering key and none carries X-Timestamp. An empty list only logs.
   */
  public void publishNotifications(Topic topic, TransactionalRequestOutcome outcome) {
    List<NotificationWrapperFacade> notifications = outcome.getNotifications();
    // Type URLs are collected only for the debug line.
    List<String> types = notifications.stream().map(NotificationWrapperFacade::body).map(Any::getTypeUrl).collect(Collectors.toList());
    log.debug("about to post {} to {} ...", types, topic.name());

    for (NotificationWrapperFacade it : notifications) {
      String typeUrl = it.body().getTypeUrl();
      long now = System.currentTimeMillis();

      PubsubMessage.Builder record = PubsubMessage.newBuilder();
      // Data is the serialized notification wrapper, not just its body.
      record.setData(it.toByteString());
      if ( Objects.nonNull(outcome.getKey()) )
        record.setOrderingKey(outcome.getKey().toString());

      CloudEventBuilder eventTemplate = CloudEventBuilder
              .v1()
              .withSource(URI.create(props.CLOUD_APP_ID.get()));
      CloudEventBuilder event = eventTemplate.newBuilder()
              .withId(PlatformUtil.randomUUID().toString())
              .withTime(OffsetDateTime.ofInstant(Instant.ofEpochMilli(now), UTC))
              .withType(typeUrl);
      PubsubWithRoutingKeyMessageWriterImpl messageWriter = new PubsubWithRoutingKeyMessageWriterImpl(record);
      publish(
              topic.name().toString(),
              messageWriter.writeBinary(event.build()),
              new BiConsumer<String, Throwable>() {

                @Override
                public void accept(String result, Throwable ex) {
                  if ( Objects.nonNull(ex) )
                    log.error(ex.getMessage(), ex);
                  else
                    log.debug("OUT ::: ({}) has been accepted by pubsub (topic={}:messageId={},took={})", typeUrl, topic.name(), result,
                            System.currentTimeMillis() - now);
                }

              });
    }
  }

  /**
   * Same flow as publishNotifications, but each event is published as the raw bytes of its Any.
   */
  public void publishEvents(Topic topic, TransactionalRequestOutcome outcome) {
    List<Any> eventStream = outcome.getEventStream();
    List<String> types = eventStream.stream().map(Any::getTypeUrl).collect(Collectors.toList());
    log.debug("about to post {} to {} ...", types, topic.name());

    for (Any wrapper : eventStream) {
      String typeUrl = wrapper.getTypeUrl();
      long now = System.currentTimeMillis();

      PubsubMessage.Builder record = PubsubMessage.newBuilder();
      record.setData(wrapper.toByteString());
      if ( Objects.nonNull(outcome.getKey()) )
        record.setOrderingKey(outcome.getKey().toString());

      CloudEventBuilder eventTemplate = CloudEventBuilder
              .v1()
              .withSource(URI.create(props.CLOUD_APP_ID.get()));
      CloudEventBuilder event = eventTemplate.newBuilder()
              .withId(PlatformUtil.randomUUID().toString())
              .withTime(OffsetDateTime.ofInstant(Instant.ofEpochMilli(now), UTC))
              .withType(typeUrl);
      PubsubWithRoutingKeyMessageWriterImpl messageWriter = new PubsubWithRoutingKeyMessageWriterImpl(record);

      publish(
              topic.name().toString(),
              messageWriter.writeBinary(event.build()),
              new BiConsumer<String, Throwable>() {

                @Override
                public void accept(String result, Throwable ex) {
                  if ( Objects.nonNull(ex) )
                    log.error(ex.getMessage(), ex);
                  else
                    log.debug("OUT ::: ({}) has been accepted by pubsub (topic={}:messageId={},took={})", typeUrl, topic.name(), result,
                            System.currentTimeMillis() - now);
                }

              });
    }
  }
}

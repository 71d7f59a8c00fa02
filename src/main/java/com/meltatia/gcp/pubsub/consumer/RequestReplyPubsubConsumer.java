/*
 * Handles reply messages for request/reply calls. Each delivered message is wrapped as a work unit
 * and run on a context worker from the worker factory. The task unpacks the response wrapper, tags
 * MDC and the thread name with the operation, and warns when publisher-to-consumer latency is
 * high. If the reply's message id is pending in the request/reply mapper, it completes that
 * request. The message is acked in every case once unpacking succeeds, and ack completion feeds an
 * ack-delay timer or an error log. Exceptions that escape the task reach the future callback at
 * the end.
 */
package com.meltatia.gcp.pubsub.consumer;

import api.v1.ApiFactory;
import api.v1.Headers;

import com.google.cloud.spring.pubsub.support.BasicAcknowledgeablePubsubMessage;
import com.google.common.primitives.Longs;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.Any;
import com.meltatia.api.Topic;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.api.mappers.ResponseFacadeMapper;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.executor.ContextWorker;
import com.meltatia.gcp.pubsub.PubsubRecord;
import com.meltatia.gcp.pubsub.PubsubWorkUnit;
import com.meltatia.mdc.MdcUtil;
import com.meltatia.rpc.DefaultRequestReplyMapper;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.vavr.CheckedRunnable;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class RequestReplyPubsubConsumer implements Consumer<BasicAcknowledgeablePubsubMessage> {
  private static final Logger log = LoggerFactory.getLogger(RequestReplyPubsubConsumer.class);
  private final ApplicationProperties props;
  private final MeterRegistry meterRegistry;
  private final Topic topic;
  /**
   * Registry of pending requests keyed by message UUID; a reply completes only an entry that is
   * still present.
   */
  private final DefaultRequestReplyMapper reqReplyMapper;
  private final PubsubContextWorkerFactory workerFactory;
  private final ApiFactory apiFactory;

  @Inject
  public RequestReplyPubsubConsumer(
          ApplicationProperties props,
          MeterRegistry meterRegistry,
          Topic topic,
          DefaultRequestReplyMapper reqReplyMapper,
          PubsubContextWorkerFactory workerFactory,
          ApiFactory apiFactory) {
    this.props = Objects.requireNonNull(props);
    this.meterRegistry = Objects.requireNonNull(meterRegistry);
    this.topic = Objects.requireNonNull(topic);
    this.reqReplyMapper = Objects.requireNonNull(reqReplyMapper);
    this.workerFactory = Objects.requireNonNull(workerFactory);
    this.apiFactory = Objects.requireNonNull(apiFactory);
  }

  @Override
  public void accept(BasicAcknowledgeablePubsubMessage message) {
    PubsubWorkUnit record = new PubsubRecord(topic, message);
    // Taken before the task is submitted, so the ack-delay timer below includes time spent queued
    // on the worker as well as processing and ack time.
    long messageReceiveTime = System.currentTimeMillis();
    ContextWorker worker = workerFactory.worker(record).ifPresent(record);

    FluentFuture.from(worker.submit(new CheckedRunnable() {
      @Override
      public void run() throws Throwable {
        ResponseFacadeMapper mapper = apiFactory.responseMapper();
        ResponseWrapperFacade respw = mapper.unpack(record);
        Any body = respw.body();
        Headers headers = respw.headers();
        String operation = PlatformUtil.toLowerUnderscore(body.getTypeUrl());
        // Lower-cased and interned; used only as a log value.
        String status = respw.status().errorCode().toString().toLowerCase().intern();

        MdcUtil.setMdc(record, operation, headers);
        // Suffixes the thread name with the operation for the life of the task, for example
        // "worker-1" becomes "worker-1|some_op"; the finally block restores the old name.
        Thread currentThread = Thread.currentThread();
        String oldName = currentThread.getName();
        String newName = oldName + '|' + operation;
        currentThread.setName(newName);

        // Stamped by the publisher as epoch millis; a missing or non-numeric header skips the
        // latency check, and the reply is still matched and acked below.
        String createdAt = record.attributes().get("X-Timestamp");
        Long respCreationTimestamp = createdAt == null ? null : Longs.tryParse(createdAt);
        if ( respCreationTimestamp != null ) {
          long respReceiveTimestamp = System.currentTimeMillis();
          // Receive time minus the publisher's stamp, for example 1250 - 1000 = 250 ms, warned
          // about only when above the configured threshold. Clock skew can make it negative, which
          // stays below any non-negative threshold.
          long networkTrip = respReceiveTimestamp - respCreationTimestamp;

          if ( networkTrip > props.PUBSUB_NETWORK_TRIP_ALERT_THRESHOLD.get().toMillis() )
            log.warn(
                    "high network trip: IN ::: (t-{}):(t-{}(m-{},s-{})) attributes: {}",
                    record.topic(),
                    body.getTypeUrl(),
                    headers.getMessageId(),
                    status,
                    record.attributes());
        }

        try {
          // A malformed id makes fromString throw IllegalArgumentException; the finally still
          // acks, then the exception reaches onFailure below.
          UUID messageId = UUID.fromString(headers.getMessageId());
          // A reply with no pending entry is acked and otherwise dropped.
          if ( reqReplyMapper.contains(messageId) ) {
            log.debug("IN ::: (t-{}):(t-{}(m-{},s-{})) attributes:{}", record.topic(), body.getTypeUrl(), headers.getMessageId(), status, record.attributes());
            reqReplyMapper.complete(messageId, respw);
          }
        } finally {
          // The ack completes asynchronously, possibly on another thread after this task's MDC is
          // cleared, so each branch sets and clears MDC itself.
          record.ack().whenComplete(new BiConsumer<Void, Throwable>() {
            @Override
            public void accept(Void result, Throwable ex) {
              if ( Objects.nonNull(ex) ) {
                try {
                  MdcUtil.setMdc(record, operation, headers);
                  log.error("pubsub ack failure ::: (t-{}):(t-{}(m-{},s-{}))", record.topic(), body.getTypeUrl(), headers.getMessageId(), status, ex);
                } finally {
                  MdcUtil.clearMdc(record);
                }
              } else {
                try {
                  MdcUtil.setMdc(record, operation, headers);
                  // The tags are read back from MDC, so this depends on the setMdc call just above
                  // having stored topic and operation.
                  meterRegistry
                          .timer("pubsub.reply.ack.delay", List.of(
                                  Tag.of("topic", MDC.get("topic")),
                                  Tag.of("operation", MDC.get("operation"))
                          ))
                          .record(
                                  System.currentTimeMillis() - messageReceiveTime,
                                  TimeUnit.MILLISECONDS
                          );
                  log.trace("pubsub ack success ::: (t-{}):(t-{}(m-{},s-{}))", record.topic(), body.getTypeUrl(), headers.getMessageId(), status);
                } finally {
                  MdcUtil.clearMdc(record);
                }
              }
            }
          });
          // Runs right after the ack is requested, not when it completes, so the worker thread
          // gets its name and MDC back straight away.
          currentThread.setName(oldName);
          MdcUtil.clearMdc(record);
        }
      }
    })).addCallback(new FutureCallback<Object>() {
      @Override
      public void onSuccess(Object result) {
      }

      // Also receives exceptions from the try block, such as a bad id or a failed completion,
      // because the finally acks and then rethrows.
      @Override
      public void onFailure(Throwable t) {
        // Catches anything thrown before the try block, such as unpack failures.
        log.error(t.getMessage(), t);
      }
    }, MoreExecutors.directExecutor());
  }
}

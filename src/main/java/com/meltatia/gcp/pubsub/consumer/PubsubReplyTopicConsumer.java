/*
 * Consumes reply messages from a Pub/Sub topic and completes the matching pending request.
 * subscribe registers handleMessage on the topic's subscription. Each message is wrapped as a work
 * unit and run as a task on a context worker from the worker factory. The task unpacks the reply,
 * sets the logging context and thread name, and warns when the reply's travel time exceeds the
 * configured threshold. It then completes the request-reply mapper's entry for the reply's message
 * id if one is waiting. The message is acked whether or not a pending request matches, and a
 * successful ack is timed from receipt into a timer tagged by topic and operation.
 */
package com.meltatia.gcp.pubsub.consumer;

import api.v1.ApiFactory;
import api.v1.Headers;

import com.google.cloud.spring.pubsub.core.subscriber.PubSubSubscriberTemplate;
import com.google.cloud.spring.pubsub.support.BasicAcknowledgeablePubsubMessage;
import com.google.common.primitives.Longs;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.Any;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.api.mappers.ResponseFacadeMapper;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.executor.ContextWorker;
import com.meltatia.gcp.pubsub.PubsubRecord;
import com.meltatia.gcp.pubsub.PubsubTopic;
import com.meltatia.gcp.pubsub.PubsubWorkUnit;
import com.meltatia.mdc.MdcUtil;
import com.meltatia.rpc.DefaultRequestReplyMapper;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Timer;
import io.vavr.CheckedRunnable;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class PubsubReplyTopicConsumer implements PubsubConsumer {
    private static final Logger log = LoggerFactory.getLogger(PubsubReplyTopicConsumer.class);

    private final ApplicationProperties props;
    private final MeterRegistry meterRegistry;
    private final PubsubTopic topic;
    private final PubSubSubscriberTemplate template;
    private final DefaultRequestReplyMapper reqReplyMapper;
    private final PubsubContextWorkerFactory workerFactory;
    private final ApiFactory apiFactory;

    @Inject
    public PubsubReplyTopicConsumer(ApplicationProperties props, MeterRegistry meterRegistry, PubsubTopic topic, PubSubSubscriberTemplate template, DefaultRequestReplyMapper reqReplyMapper, PubsubContextWorkerFactory workerFactory, ApiFactory apiFactory) {
        this.props = Objects.requireNonNull(props);
        this.meterRegistry = Objects.requireNonNull(meterRegistry);
        this.topic = Objects.requireNonNull(topic);
        this.template = Objects.requireNonNull(template);
        this.reqReplyMapper = Objects.requireNonNull(reqReplyMapper);
        this.workerFactory = Objects.requireNonNull(workerFactory);
        this.apiFactory = Objects.requireNonNull(apiFactory);
    }

    @Override
    public void subscribe() {
        template.subscribe(topic.subscriptionName(props), this::handleMessage);
    }

    @Override
    public PubsubTopic getTopic() {
        return topic;
    }

    @Override
    public void handleMessage(final BasicAcknowledgeablePubsubMessage message) {
        PubsubWorkUnit record = new PubsubRecord(topic, message);
        // Taken before the task is queued, so the ack delay recorded below includes time spent
        // waiting for a worker.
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
                String status = respw.status().errorCode().toString().toLowerCase().intern();
                MdcUtil.setMdc(record, operation, headers);
                Thread currentThread = Thread.currentThread();
                String oldName = currentThread.getName();
                // The operation is appended to the worker thread's name only while the task runs;
                // the finally block restores the old name, so a pooled thread does not accumulate
                // suffixes across messages.
                String newName = oldName + "|" + operation;
                currentThread.setName(newName);

                /*
                 * measure network trip delay from the reply creation timestamp
                 */
                String createdAt = record.attributes().get("X-Timestamp");
                // The reply timestamp attribute is optional; a missing or non-numeric value skips
                // the check, so the reply is still matched and acked below.
                Long respCreationTimestamp = createdAt == null ? null : Longs.tryParse(createdAt);
                if (respCreationTimestamp != null) {
                    long respReceiveTimestamp = System.currentTimeMillis();
                    // The attribute is compared against System.currentTimeMillis, so it is read as
                    // epoch milliseconds from the sender's clock; for example, a reply stamped
                    // 1000 and received at 1250 gives 250, which is checked against the threshold
                    // converted to milliseconds.
                    long networkTrip = respReceiveTimestamp - respCreationTimestamp;

                    if (networkTrip > props.PUBSUB_NETWORK_TRIP_ALERT_THRESHOLD.get().toMillis()) {
                        log.warn(
                                "High network trip: IN ::: (t-{}):(t-{}(m-{},s-{})) attributes:{}",
                                record.topic(),
                                body.getTypeUrl(),
                                headers.getMessageId(),
                                status,
                                record.attributes()
                        );
                    }
                }

                try {
                    // UUID.fromString throws on a malformed id; the finally block still acks the
                    // message, and the exception then fails the task future and is logged by
                    // onFailure below.
                    UUID messageId = UUID.fromString(headers.getMessageId());
                    // Only replies whose id is waiting in the mapper complete a request; any other
                    // reply is acked and dropped without a log line.
                    if (reqReplyMapper.contains(messageId)) {
                        log.debug("IN ::: (t-{}):(t-{}(m-{},s-{})) attributes:{}", record.topic(), body.getTypeUrl(), headers.getMessageId(), status, record.attributes());
                        reqReplyMapper.complete(messageId, respw);
                    }
                } finally {
                    // The ack callback can run after the task has cleared its MDC and on another
                    // thread, so each branch sets and clears the MDC itself.
                    record.ack().whenComplete(new BiConsumer<Void, Throwable>() {

                        @Override
                        public void accept(Void result, Throwable ex) {
                            if (Objects.nonNull(ex)) {
                                try {
                                    MdcUtil.setMdc(record, operation, headers);

                                    log.error("pubsub ack failure ::: (t-{}):(t-{}(m-{},s-{}))", record.topic(), body.getTypeUrl(), headers.getMessageId(), status, ex);
                                } finally {
                                    MdcUtil.clearMdc(record);
                                }
                            } else {
                                try {
                                    MdcUtil.setMdc(record, operation, headers);

                                    // The tag values are read back from MDC as filled by setMdc
                                    // just above, so the timer is keyed by the same topic and
                                    // operation that appear in the logs.
                                    Timer ackDelay = meterRegistry.timer("pubsub.reply.ack.delay", List.of(Tag.of("topic", MDC.get("topic")), Tag.of("operation", MDC.get("operation"))));
                                    ackDelay.record(System.currentTimeMillis() - messageReceiveTime, TimeUnit.MILLISECONDS);

                                    log.trace("pubsub ack success ::: (t-{}):(t-{}(m-{},s-{}))", record.topic(), body.getTypeUrl(), headers.getMessageId(), status);
                                } finally {
                                    MdcUtil.clearMdc(record);
                                }
                            }
                        }
                    });
                    // Restored and cleared after the ack is only requested, not completed, so the
                    // thread is ready for the next task even while the ack is outstanding.
                    currentThread.setName(oldName);
                    MdcUtil.clearMdc(record);
                }
            }
        })).addCallback(new FutureCallback<Object>() {

            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onFailure(Throwable t) {
                // Exceptions from the task, such as an unpack failure or a malformed message id,
                // end here. onSuccess has nothing to do because the task produces no value.
                log.error(t.getMessage(), t);
            }
        }, MoreExecutors.directExecutor());
    }
}

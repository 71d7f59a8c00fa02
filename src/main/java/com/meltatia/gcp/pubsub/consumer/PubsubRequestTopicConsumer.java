/*
 * Consumes request messages from a Pub/Sub topic, dispatches each to the transactional handler
 * registered for its payload type, and publishes the outcome. handleMessage unpacks the request
 * and passes it to logAndAccept from the base class. schedule overrides the base class: it picks
 * the handler by the body's type URL, builds a tracing span continued from the message attributes,
 * may ack early and submits a SafeRequestHandler to a worker actor. When an outcome future is
 * produced, a callback publishes the reply, notifications and events through the post template. An
 * unpack or dispatch failure is turned into an outcome by convertUnhandledException and published
 * the same way.
 */
package com.meltatia.gcp.pubsub.consumer;

import api.v1.ApiFactory;

import com.google.cloud.spring.pubsub.core.subscriber.PubSubSubscriberTemplate;
import com.google.cloud.spring.pubsub.support.BasicAcknowledgeablePubsubMessage;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.Any;
import com.google.protobuf.Internal;
import com.google.protobuf.Message;
import com.meltatia.api.facade.RequestWrapperFacade;
import com.meltatia.api.jpa.CompositeStackTracer;
import com.meltatia.api.mappers.RequestFacadeMapper;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.dispatch.AbstractServerRequestConsumer;
import com.meltatia.dispatch.SafeRequestHandler;
import com.meltatia.dispatch.TransactionalRequestHandler;
import com.meltatia.dispatch.TransactionalRequestOutcome;
import com.meltatia.executor.ContextWorker;
import com.meltatia.executor.ThreadPoolContextWorker;
import com.meltatia.executor.WorkUnit;
import com.meltatia.gcp.pubsub.PubsubRecord;
import com.meltatia.gcp.pubsub.PubsubTopic;
import com.meltatia.gcp.pubsub.PubsubTransactionalRequest;
import com.meltatia.gcp.pubsub.PubsubWorkUnit;
import com.meltatia.rpc.QueuePostTemplate;

import io.micrometer.core.instrument.MeterRegistry;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;

public class PubsubRequestTopicConsumer extends AbstractServerRequestConsumer implements PubsubConsumer {
    private final Tracer tracer;
    private final MeterRegistry meterRegistry;
    private final PubsubTopic topic;
    private final PubSubSubscriberTemplate template;
    private final PubsubContextWorkerFactory workerFactory;
    /**
     * Keyed by the protobuf Any type URL of each handler's request type, so a lookup with
     * body.getTypeUrl() of an incoming request finds the handler.
     */
    private final Map<Object, TransactionalRequestHandler<?, ?>> handlers;

    @Inject
    public PubsubRequestTopicConsumer(
            ApplicationProperties props,
            Tracer tracer,
            MeterRegistry meterRegistry,
            PubsubTopic topic,
            PubSubSubscriberTemplate template,
            ApiFactory apiFactory,
            CompositeStackTracer stackTracer,
            QueuePostTemplate<?> postTemplate,
            List<TransactionalRequestHandler<?, ?>> handlers,
            PubsubContextWorkerFactory workerFactory) {
        super(props, postTemplate, apiFactory, stackTracer);

        this.meterRegistry = Objects.requireNonNull(meterRegistry);
        this.tracer = Objects.requireNonNull(tracer);
        this.topic = Objects.requireNonNull(topic);
        this.template = Objects.requireNonNull(template);
        this.workerFactory = Objects.requireNonNull(workerFactory);
        // Collectors.toMap throws IllegalStateException when two handlers declare the same request
        // type, so construction fails instead of picking one; ImmutableMap.copyOf makes the result
        // read-only.
        this.handlers = ImmutableMap.copyOf(
                handlers.stream().collect(
                        Collectors.toMap(
                                h -> {
                                    // Packing the default instance yields the same type URL that
                                    // Any.pack gives any real message of that type: the
                                    // type.googleapis.com prefix plus the full message name.
                                    Message defaultInstance = Internal.getDefaultInstance(h.requestType());
                                    Any any = Any.pack(defaultInstance);
                                    return any.getTypeUrl();
                                },
                                Function.identity()
                        )
                )
        );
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
    public void handleMessage(BasicAcknowledgeablePubsubMessage message) {
        PubsubWorkUnit unit = new PubsubRecord(topic, message);
        Optional<ListenableFuture<TransactionalRequestOutcome>> completable = Optional.empty();
        // One-count latch handed on with the request; in the catch below it is counted down so it
        // is released even when no transaction took the request over.
        CountDownLatch latch = new CountDownLatch(1);

        try {
            RequestFacadeMapper decoder = apiFactory.requestMapper();
            RequestWrapperFacade reqw = decoder.unpack(unit);

            completable = logAndAccept(reqw, unit, latch);
            // An empty result means no outcome future will be published, so the message is acked
            // here; when a future is present the ack is left to the path that produced it.
            if (completable.isEmpty()) {
                unit.ack();
            }
        } catch (Throwable err) {
            logger.error(err.getMessage(), err);

            latch.countDown();
            // The failure is converted into an outcome so the sender still gets a reply through
            // the same publishing callback as a normal result.
            completable = Optional.of(convertUnhandledException(unit, err));
        }
        if (completable.isPresent()) {
            FluentFuture.from(completable.get()).addCallback(new PublishOperationOutcomeCallback<>(), MoreExecutors.directExecutor());
        }
    }
    @Override
    public ListenableFuture<TransactionalRequestOutcome> schedule(WorkUnit unit, RequestWrapperFacade reqw, CountDownLatch latch) throws Throwable {
        PubsubWorkUnit record = (PubsubWorkUnit) unit;
        Any body = reqw.body();
        Span span = span(record, reqw);
        String typeUrl = body.getTypeUrl();
        // An unknown type URL throws NullPointerException carrying the type in its message, before
        // any span use, worker or ack happens for the request.
        TransactionalRequestHandler<?, ?> handler = Objects.requireNonNull(handlers.get(typeUrl), "unable to locate handler for type: " + typeUrl);
        Executor callbackExecutor = MoreExecutors.directExecutor();
        ThreadPoolContextWorker worker = workerFactory.worker(record);
        PubsubTransactionalRequest<?, Message.Builder> tx = new PubsubTransactionalRequest<>(
                handler.requestType(),
                handler.newReply(),
                unit,
                reqw,
                latch
        );
        SafeRequestHandler sh = new SafeRequestHandler(meterRegistry, tracer, reqw, apiFactory, stackTracer, span, record, tx, handler);
        FutureCallback<Object> callback = new FutureCallback<Object>() {

            @Override
            public void onSuccess(Object result) {
            }

            @Override
            public void onFailure(Throwable t) {
                logger.error(t.getMessage(), t);
            }
        };

        // Immediate-acknowledge handlers, and handlers that explicitly do not need an actor, are
        // acked before the work is submitted, so a later handling failure will not cause Pub/Sub
        // to redeliver. BooleanUtils.isFalse treats a null actorIsRequired as not false, so only
        // an explicit false takes the second branch.
        if (handler.isImmediateAcknowledge()) {
            logger.debug("got request from topic: {}, about to early acknowledge: {}", topic.name(), unit);
            sh.getTransaction().ack();
        } else if (BooleanUtils.isFalse(handler.actorIsRequired())) {
            logger.debug("got non-sequential request from topic: {}, about to early acknowledge: {}", topic.name(), unit);
            sh.getTransaction().ack();
        }

        ContextWorker actor = worker.actor(unit, handler.actorIsRequired());
        FluentFuture.from(actor.submit(sh)).addCallback(callback, callbackExecutor);

        // Returns the SafeRequestHandler's outcome future, which handleMessage attaches the
        // publishing callback to; the submit callback above only logs submission failures.
        return sh.get();
    }

    /**
     * Continues the trace carried in the message attributes when the extractor finds a parent
     * context; otherwise starts a new root span. Either way, the span is named after the
     * lower-underscore form of the body's type URL.
     */
    private Span span(PubsubWorkUnit record, RequestWrapperFacade reqw) {
        Any body = reqw.body();
        String operation = PlatformUtil.toLowerUnderscore(body.getTypeUrl());
        SpanContext parentScope = tracer.extract(Format.Builtin.TEXT_MAP, new PubsubSpanContextExtractor(record));
        Tracer.SpanBuilder buildSpan = tracer.buildSpan(operation);

        if (parentScope != null) {
            buildSpan = buildSpan.asChildOf(parentScope);
        }
        Span span = buildSpan.start();
        span.setTag("messageId", reqw.headers().getMessageId());
        if (Objects.nonNull(record.key())) {
            span.setTag("routingKey", record.key());
        }
        return span;
    }

    /**
     * Publishes the reply, then notifications, then events, in that order; an exception stops the
     * remaining publishes and is only logged.
     */
    private class PublishOperationOutcomeCallback<RESP extends Message> implements FutureCallback<TransactionalRequestOutcome> {

        @Override
        public void onSuccess(TransactionalRequestOutcome result) {
            try {
                postTemplate.publishReply(result);
                postTemplate.publishNotifications(apiFactory.notifyTopic(), result);
                postTemplate.publishEvents(apiFactory.eventsTopic(), result);
            } catch (Exception err) {
                logger.atError().setCause(err).log();
            }
        }

        /**
         * A failed outcome future publishes nothing and logs nothing here.
         */
        @Override
        public void onFailure(Throwable t) {
        }
    }
}

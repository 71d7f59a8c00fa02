/*
 * One fixture serves every test. start runs it with Handlers, which define the req and resp topics
 * and one request handler per protobuf wrapper type, and creates notify and events topics, each
 * with a "-test" subscription that the tests pull from. Two tests go end to end through the post
 * templates, while acknowledgesAsTheHandlerAsks builds a consumer and feeds it AckCounting
 * messages directly. Handlers write to the static ACKED_WHEN_APPLIED map, so its contents persist
 * across the tests in this class.
 */
package com.meltatia.gcp.pubsub.consumer;

import api.v1.ApiFactory;
import api.v1.ErrorCode;
import api.v1.Headers;
import api.v1.NotificationWrapper;
import api.v1.RequestWrapper;

import com.google.cloud.spring.pubsub.core.PubSubTemplate;
import com.google.cloud.spring.pubsub.support.BasicAcknowledgeablePubsubMessage;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protobuf.Any;
import com.google.protobuf.BoolValue;
import com.google.protobuf.ByteString;
import com.google.protobuf.DoubleValue;
import com.google.protobuf.Int32Value;
import com.google.protobuf.Int64Value;
import com.google.protobuf.Message;
import com.google.protobuf.StringValue;
import com.google.protobuf.UInt32Value;
import com.google.pubsub.v1.ProjectSubscriptionName;
import com.google.pubsub.v1.PubsubMessage;
import com.meltatia.api.StackTracer;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.api.jpa.CompositeStackTracer;
import com.meltatia.boot.Bootstrap;
import com.meltatia.dispatch.RequestQueuePostSpec;
import com.meltatia.dispatch.TransactionalRequest;
import com.meltatia.dispatch.TransactionalRequestHandler;
import com.meltatia.gcp.pubsub.PubsubTopic;
import com.meltatia.gcp.pubsub.config.PubsubModuleFixture;
import com.meltatia.gcp.pubsub.producer.PubsubPostTemplate;
import com.meltatia.rpc.TransitionalPostTemplate;
import com.meltatia.rpc.WrappedQueuePost;

import io.netty.util.AsciiString;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Request handling: error replies, unreadable messages, the ack rules and the publishing of a
 * handler's notifications and events.
 */
class PubsubRequestTopicConsumerTest {
    /** Whether the request was already acknowledged when its handler ran, by request type. */
    static final Map<Class<?>, Boolean> ACKED_WHEN_APPLIED = new ConcurrentHashMap<>();

    /**
     * Static because the BeforeAll and AfterAll methods that set and close them are static.
     */
    static PubsubModuleFixture fixture;
    static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() throws Throwable {
        fixture = new PubsubModuleFixture();
        context = fixture.run(Handlers.class);
        // Created after the run and before any test publishes, since Pub/Sub delivers to a
        // subscription only messages published after it exists.
        fixture.admin((admin, client) -> {
            for (String topic : List.of("notify", "events")) {
                admin.createTopic(topic);
                admin.createSubscription(topic + "-test", topic);
            }
        });
    }

    @AfterAll
    static void stop() {
        // Stops the application and the emulator once, after the last test.
        fixture.close();
    }

    @Test
    public void failuresReplyWithAnErrorStatus() throws Exception {
        PubsubTopic req = context.getBean("req", PubsubTopic.class);
        PubsubTopic resp = context.getBean("resp", PubsubTopic.class);
        // A throwing handler, then a request type that no handler serves.
        for (Message request : List.of(Int32Value.of(1), BoolValue.of(true))) {
            // sendReq publishes to req and names resp as the reply topic; reply() waits up to 10 s
            // for the answer.
            ResponseWrapperFacade reply = reply(context.getBean(TransitionalPostTemplate.class).sendReq(req, resp, request));
            // Neither failure reaches the caller as an exception; both come back as a reply with
            // ERR_SYSTEM.
            Assertions.assertEquals(ErrorCode.ERR_SYSTEM, reply.status().errorCode());
            // The reply carries the reply topic that the request named.
            Assertions.assertEquals("resp", reply.headers().getReplyTo());
        }
    }

    @Test
    public void acknowledgesAsTheHandlerAsks() throws Exception {
        // Built by hand so messages can be passed to handleMessage without going through the
        // emulator.
        PubsubRequestTopicConsumer consumer = consumer();
        // One message per ack behaviour, keyed by the request type each handler records under; the
        // ordering keys are a and b, and there is none for the Int64Value request.
        Map<Class<?>, AckCounting> messages = Map.of(
                StringValue.class, new AckCounting(request(StringValue.of("immediate")), "a"),
                UInt32Value.class, new AckCounting(request(UInt32Value.of(2)), "b"),
                Int64Value.class, new AckCounting(request(Int64Value.of(3)), null));
        messages.values().forEach(consumer::handleMessage);
        // Handlers may run after handleMessage returns, so this polls every 20 ms, for up to 10 s,
        // until all three have recorded.
        for (long end = System.currentTimeMillis() + 10_000; ACKED_WHEN_APPLIED.size() < 3 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        for (AckCounting message : messages.values()) {
            message.acked.get(10, TimeUnit.SECONDS);
        }
        // The immediate-ack handler and the handler that needs no actor both ran on an already
        // acked request; the default handler ran first and its request was acked afterwards.
        Assertions.assertEquals(Map.of(StringValue.class, true, UInt32Value.class, true, Int64Value.class, false), ACKED_WHEN_APPLIED);
        // Exactly one ack per message, so no path acks twice.
        messages.values().forEach(message -> Assertions.assertEquals(1, message.acks.get()));

        // Bytes that are no request are acknowledged and dropped.
        AckCounting garbage = new AckCounting(ByteString.copyFrom(new byte[] { -1, -1, -1 }), null);
        consumer.handleMessage(garbage);
        // Passing needs only the ack; nothing else is expected from bytes that do not parse.
        garbage.acked.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void publishesNotificationsAndEventsAsCloudEvents() throws Exception {
        PubsubPostTemplate template = context.getBean(PubsubPostTemplate.class);
        // Sent without a reply topic: the reply is not published, and the notification and the
        // event still are (a reply published to an empty topic name would fail before them).
        template.sendReq(new RequestQueuePostSpec.RequestBuilder<>(DoubleValue.of(4)).setTopic(context.getBean("req", PubsubTopic.class)).setRoutingKey(AsciiString.of("key-4")).build());
        for (String topic : List.of("notify", "events")) {
            // pull acks the message and fails after 10 s if none arrives.
            PubsubMessage message = fixture.pull(topic + "-test").getPubsubMessage();
            Assertions.assertEquals("key-4", message.getOrderingKey());
            // CloudEvents attributes: a non-empty ce-id, and ce-source set to the application name
            // mock-app.
            Assertions.assertFalse(message.getAttributesOrThrow("ce-id").isEmpty());
            Assertions.assertEquals("mock-app", message.getAttributesOrThrow("ce-source"));
            // A notification's data is a NotificationWrapper whose body is the Any; an event's
            // data is the Any itself.
            Any body = topic.equals("notify") ? NotificationWrapper.parseFrom(message.getData()).getBody() : Any.parseFrom(message.getData());
            // ce-type is the packed type URL of the body.
            Assertions.assertEquals(body.getTypeUrl(), message.getAttributesOrThrow("ce-type"));
            Assertions.assertEquals(topic.equals("notify") ? Any.pack(StringValue.of("noted")) : Any.pack(Int32Value.of(4)), body);
        }
    }

    /**
     * Turns the callback of WrappedQueuePost into a future. Runnable::run runs the callback on
     * whichever thread completes the post, and get waits up to 10 s, then rethrows a failure
     * wrapped in ExecutionException.
     */
    private static ResponseWrapperFacade reply(WrappedQueuePost post) throws Exception {
        SettableFuture<ResponseWrapperFacade> reply = SettableFuture.create();
        post.addCallback(new FutureCallback<>() {
            @Override
            public void onSuccess(ResponseWrapperFacade result) {
                reply.set(result);
            }

            @Override
            public void onFailure(Throwable t) {
                reply.setException(t);
            }
        }, Runnable::run);
        return reply.get(10, TimeUnit.SECONDS);
    }

    private static PubsubRequestTopicConsumer consumer() {
        Bootstrap bootstrap = fixture.bootstrap();
        // Builds the consumer from the bootstrap and context beans. The stack tracer is a method
        // reference over all StackTracer beans, and the handler stream is mapped to wildcard types
        // so the list fits the constructor.
        return new PubsubRequestTopicConsumer(
                bootstrap.props(),
                bootstrap.tracer(),
                bootstrap.meterRegistry(),
                context.getBean("req", PubsubTopic.class),
                context.getBean(PubSubTemplate.class).getPubSubSubscriberTemplate(),
                context.getBean(ApiFactory.class),
                (CompositeStackTracer) context.getBeansOfType(StackTracer.class).values()::iterator,
                context.getBean(TransitionalPostTemplate.class),
                context.getBeanProvider(TransactionalRequestHandler.class).stream().<TransactionalRequestHandler<?, ?>>map(h -> h).toList(),
                context.getBean(PubsubContextWorkerFactory.class));
    }

    private static ByteString request(Message body) {
        // Serialized RequestWrapper with the body packed in Any and a message id built from the
        // body's hash code.
        return RequestWrapper.newBuilder().setHeaders(Headers.newBuilder().setMessageId("m-" + body.hashCode())).setBody(Any.pack(body)).build().toByteString();
    }

    /** A received message that counts its acks. */
    static class AckCounting implements BasicAcknowledgeablePubsubMessage {
        /**
         * acks counts every call, and acked completes on the first one so tests can wait for it.
         */
        final AtomicInteger acks = new AtomicInteger();
        final CompletableFuture<Void> acked = new CompletableFuture<>();
        final PubsubMessage message;

        AckCounting(ByteString data, String key) {
            // Protobuf builders reject null, so a missing key becomes the empty ordering key.
            message = PubsubMessage.newBuilder().setData(data).setMessageId("id").setOrderingKey(key == null ? "" : key).build();
        }

        @Override
        public ProjectSubscriptionName getProjectSubscriptionName() {
            // The same subscription name is reported for every message.
            return ProjectSubscriptionName.of("test-project", "req-mock-app");
        }

        @Override
        public PubsubMessage getPubsubMessage() {
            return message;
        }

        @Override
        public CompletableFuture<Void> ack() {
            acks.incrementAndGet();
            acked.complete(null);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<Void> nack() {
            // nack is not counted.
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Beans for the shared fixture: the request and response topics and five handlers, each for a
     * different request type.
     */
    @Configuration
    public static class Handlers {
        @Bean
        public PubsubTopic req() {
            return () -> AsciiString.cached("req");
        }

        @Bean
        public PubsubTopic resp() {
            // resp differs from req only in isResponseTopic returning true.
            return new PubsubTopic() {
                @Override
                public AsciiString name() {
                    return AsciiString.cached("resp");
                }

                @Override
                public boolean isResponseTopic() {
                    return true;
                }
            };
        }

        @Bean
        public TransactionalRequestHandler<Int32Value, Int32Value.Builder> failing() {
            return new TransactionalRequestHandler<>() {
                @Override
                public void apply(TransactionalRequest<Int32Value, Int32Value.Builder> cmd) {
                    // Thrown on every request, so the consumer answers with an error reply.
                    throw new IllegalStateException("failing on purpose");
                }
            };
        }

        @Bean
        public TransactionalRequestHandler<StringValue, StringValue.Builder> immediate() {
            return new TransactionalRequestHandler<>() {
                @Override
                public boolean isImmediateAcknowledge() {
                    return true;
                }

                @Override
                public void apply(TransactionalRequest<StringValue, StringValue.Builder> cmd) {
                    ACKED_WHEN_APPLIED.put(StringValue.class, cmd.isAcknowledged());
                }
            };
        }

        @Bean
        public TransactionalRequestHandler<UInt32Value, UInt32Value.Builder> parallel() {
            return new TransactionalRequestHandler<>() {
                @Override
                public boolean actorIsRequired() {
                    return false;
                }

                @Override
                public void apply(TransactionalRequest<UInt32Value, UInt32Value.Builder> cmd) {
                    ACKED_WHEN_APPLIED.put(UInt32Value.class, cmd.isAcknowledged());
                }
            };
        }

        @Bean
        public TransactionalRequestHandler<Int64Value, Int64Value.Builder> afterApply() {
            // Keeps the defaults, so its request is expected to be not yet acked when apply runs.
            return new TransactionalRequestHandler<>() {
                @Override
                public void apply(TransactionalRequest<Int64Value, Int64Value.Builder> cmd) {
                    ACKED_WHEN_APPLIED.put(Int64Value.class, cmd.isAcknowledged());
                }
            };
        }

        @Bean
        public TransactionalRequestHandler<DoubleValue, DoubleValue.Builder> publishing() {
            return new TransactionalRequestHandler<>() {
                @Override
                public void apply(TransactionalRequest<DoubleValue, DoubleValue.Builder> cmd) {
                    cmd.addNotification(StringValue.of("noted"));
                    // The event's value is the request's double cut to an int: 4.0 gives 4.
                    cmd.addEvent(Int32Value.of((int) cmd.request().getValue()));
                }
            };
        }
    }
}

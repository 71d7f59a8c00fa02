/*
 * Builds a PubsubReplyTopicConsumer from the fixture's beans and registers a pending request in
 * the mapper under a random UUID. It then hands the consumer a reply that carries that UUID as
 * message id and an X-Timestamp attribute that is not a time. The test passes only if the pending
 * future completes with the reply's body and the message is acked exactly once.
 */
package com.meltatia.gcp.pubsub.consumer;

import api.v1.ApiFactory;
import api.v1.Headers;
import api.v1.ResponseWrapper;

import com.google.cloud.spring.pubsub.core.PubSubTemplate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.Any;
import com.google.protobuf.StringValue;
import com.google.pubsub.v1.PubsubMessage;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.boot.Bootstrap;
import com.meltatia.gcp.pubsub.PubsubTopic;
import com.meltatia.gcp.pubsub.config.PubsubModuleFixture;
import com.meltatia.rpc.DefaultRequestReplyMapper;

import io.netty.util.AsciiString;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Replies: matched to the pending request by message id, and acknowledged.
 */
class PubsubReplyTopicConsumerTest {

    @Test
    public void aReplyWithAnUnreadableTimestampIsStillMatchedAndAcknowledged() throws Exception {
        try (PubsubModuleFixture fixture = new PubsubModuleFixture()) {
            // Run with no extra configuration: the module and CallerConfig supply every bean used
            // here.
            ConfigurableApplicationContext context = fixture.run();
            Bootstrap bootstrap = fixture.bootstrap();
            DefaultRequestReplyMapper mapper = context.getBean(DefaultRequestReplyMapper.class);
            PubsubReplyTopicConsumer consumer = new PubsubReplyTopicConsumer(
                    bootstrap.props(),
                    bootstrap.meterRegistry(),
                    (PubsubTopic) () -> AsciiString.cached("resp"),
                    context.getBean(PubSubTemplate.class).getPubSubSubscriberTemplate(),
                    mapper,
                    context.getBean(PubsubContextWorkerFactory.class),
                    context.getBean(ApiFactory.class));

            UUID id = UUID.randomUUID();
            // The pending future fails if no reply is matched within 10 s.
            ListenableFuture<ResponseWrapperFacade> pending = mapper.register(id, Duration.ofSeconds(10));
            // The reply's message id is the UUID's string form, which is what links it to the
            // registration above.
            ResponseWrapper reply = ResponseWrapper.newBuilder().setHeaders(Headers.newBuilder().setMessageId(id.toString())).setBody(Any.pack(StringValue.of("done"))).build();
            // AckCounting is reused with a null key, so the ordering key is empty; the override
            // adds the unreadable timestamp each time the message is read.
            PubsubRequestTopicConsumerTest.AckCounting message = new PubsubRequestTopicConsumerTest.AckCounting(reply.toByteString(), null) {
                @Override
                public PubsubMessage getPubsubMessage() {
                    return message.toBuilder().putAttributes("X-Timestamp", "yesterday").build();
                }
            };
            // Called directly, without any subscription, so the test controls exactly one
            // delivery.
            consumer.handleMessage(message);

            Assertions.assertEquals(Any.pack(StringValue.of("done")), pending.get(10, TimeUnit.SECONDS).body());
            message.acked.get(10, TimeUnit.SECONDS);
            // The ack is awaited first, then checked to have happened only once.
            Assertions.assertEquals(1, message.acks.get());
        }
    }
}

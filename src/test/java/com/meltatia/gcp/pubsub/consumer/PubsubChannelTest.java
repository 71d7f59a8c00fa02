/*
 * Wires a PubsubChannel by hand onto a DirectChannel, with a handler that records the MDC
 * "messageId" entry and throws for the payload "boom". It checks that the id is visible while the
 * handler runs and gone afterwards, after both a success and a failure.
 */
package com.meltatia.gcp.pubsub.consumer;

import com.google.cloud.spring.pubsub.support.BasicAcknowledgeablePubsubMessage;
import com.google.pubsub.v1.ProjectSubscriptionName;
import com.google.pubsub.v1.PubsubMessage;
import com.meltatia.boot.MockCloud;
import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

class PubsubChannelTest {

    /**
     * Minimal received message: the record component supplies getPubsubMessage, and ack and nack
     * complete at once.
     */
    record Original(PubsubMessage getPubsubMessage) implements BasicAcknowledgeablePubsubMessage {
        @Override public ProjectSubscriptionName getProjectSubscriptionName() { return ProjectSubscriptionName.of("p", "s"); }
        @Override public CompletableFuture<Void> ack() { return CompletableFuture.completedFuture(null); }
        @Override public CompletableFuture<Void> nack() { return CompletableFuture.completedFuture(null); }
    }

    @Test
    void messageIdIsInMdcOnlyWhileProcessing() throws Exception {
        List<String> seen = new ArrayList<>();
        DirectChannel channel = new DirectChannel();
        PubsubChannel pubsubChannel = new PubsubChannel(new ApplicationProperties(MockCloud.newMock().build()), new SimpleMeterRegistry(), channel, m -> {
            seen.add(MDC.get("messageId"));
            if ("boom".equals(m.getPayload())) {
                throw new IllegalStateException("boom");
            }
            return null;
        });
        // These three calls take the place of a Spring container's lifecycle steps, in the order
        // it would make them.
        pubsubChannel.setBeanFactory(new DefaultListableBeanFactory());
        pubsubChannel.afterPropertiesSet();
        pubsubChannel.start();
        Original original = new Original(PubsubMessage.newBuilder().setMessageId("m-1").build());

        // DirectChannel runs the subscriber on the sending thread, so MDC, which is per thread, is
        // checked on the same thread the handler used.
        channel.send(message("ok", original));
        Assertions.assertNull(MDC.get("messageId"));

        // The handler's exception comes back out of send.
        Assertions.assertThrows(RuntimeException.class, () -> channel.send(message("boom", original)));
        Assertions.assertNull(MDC.get("messageId"));
        // Both messages carry id m-1, so the handler saw the id on the failing call too.
        Assertions.assertEquals(List.of("m-1", "m-1"), seen);
    }

    private static Message<String> message(String payload, Original original) {
        // The original message is attached under the header name that Spring Cloud GCP uses for
        // it.
        return MessageBuilder.withPayload(payload).setHeader("gcp_pubsub_original_message", original).build();
    }
}

/*
 * Tests PubsubPostTemplate against a module fixture holding one topic "out" and one subscription
 * "out-test", both created once for every test. Each test publishes through the template, waits
 * for the publish to finish, then pulls from "out-test" to check the ordering key, the data and
 * the trace attributes. The callback test also checks three things: the caller's MDC reaches the
 * publish callback, nothing is left in that thread's MDC afterwards, and the BlockHound flag is
 * back once publish returns. Because the subscription is shared, every test must pull each message
 * it publishes, or a later test's pull would get it.
 */
package com.meltatia.gcp.pubsub.producer;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.StringValue;
import com.google.pubsub.v1.PubsubMessage;
import com.meltatia.api.Topic;
import com.meltatia.dispatch.EventQueuePostSpec;
import com.meltatia.dispatch.NotifyQueuePostSpec;
import com.meltatia.gcp.pubsub.config.PubsubModuleFixture;

import io.netty.util.AsciiString;
import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.mock.MockSpan;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

import reactor.blockhound.integration.DefaultBlockHoundIntegration;

/**
 * One-way events and notifications, and what the publisher carries across to its callbacks.
 */
class PubsubPostTemplateTest {
    /**
     * Its name matches the topic created in start, the one "out-test" subscribes to.
     */
    static final Topic OUT = () -> AsciiString.cached("out");

    static PubsubModuleFixture fixture;
    static PubsubPostTemplate template;

    @BeforeAll
    static void start() throws Throwable {
        fixture = new PubsubModuleFixture();
        template = fixture.run().getBean(PubsubPostTemplate.class);
        fixture.admin((admin, client) -> {
            admin.createTopic("out");
            admin.createSubscription("out-test", "out");
        });
    }

    @AfterAll
    static void stop() {
        fixture.close();
    }

    @Test
    public void eventsAndNotificationsCarryKeyTraceIdAndSpanContext() throws Exception {
        Any event = Any.pack(StringValue.of("event"));
        EventQueuePostSpec eventSpec = new EventQueuePostSpec() {
            @Override public Any pack() { return event; }
            @Override public Topic topic() { return OUT; }
            @Override public Optional<AsciiString> routingKey() { return Optional.of(AsciiString.of("key-1")); }
        };
        NotifyQueuePostSpec notifySpec = new NotifyQueuePostSpec() {
            @Override public byte[] toByteArray() { return event.toByteArray(); }
            @Override public Any body() { return event; }
            @Override public UUID messageId() { return UUID.randomUUID(); }
            @Override public Topic topic() { return OUT; }
            @Override public Optional<AsciiString> routingKey() { return Optional.of(AsciiString.of("key-2")); }
        };
        // assertPosted casts this span to MockSpan, so the fixture's tracer must build mock spans
        // or the cast throws.
        Tracer tracer = fixture.bootstrap().tracer();
        Span span = tracer.buildSpan("caller").start();
        // Expected back as the "traceId" attribute, a key separate from the lowercase "traceid"
        // that span propagation writes.
        MDC.put("traceId", "trace-1");
        try (Scope scope = tracer.activateSpan(span)) {
            // Waiting on each publish and pulling right after it keeps key-1 matched to the event
            // and key-2 to the notification.
            template.sendEvent(eventSpec).get(10, TimeUnit.SECONDS);
            assertPosted("key-1", span, event);
            template.sendNotify(notifySpec).get(10, TimeUnit.SECONDS);
            assertPosted("key-2", span, event);
        } finally {
            MDC.clear();
        }
    }

    @Test
    public void eventsAreSentWithNoActiveSpan() throws Exception {
        Any event = Any.pack(StringValue.of("untraced"));
        template.sendEvent(new EventQueuePostSpec() {
            @Override public Any pack() { return event; }
            @Override public Topic topic() { return OUT; }
            @Override public Optional<AsciiString> routingKey() { return Optional.empty(); }
        }).get(10, TimeUnit.SECONDS);
        PubsubMessage message = fixture.pull("out-test").getPubsubMessage();
        Assertions.assertEquals(event.toByteString(), message.getData());
        // With no span active no "traceid" attribute is written, though the data still arrives.
        Assertions.assertFalse(message.containsAttributes("traceid"));
    }

    private static void assertPosted(String key, Span span, Any data) throws Exception {
        PubsubMessage message = fixture.pull("out-test").getPubsubMessage();
        Assertions.assertEquals(key, message.getOrderingKey());
        Assertions.assertEquals(data.toByteString(), message.getData());
        Assertions.assertEquals("trace-1", message.getAttributesOrThrow("traceId"));
        // The active span's context, as the tracer's text-map propagation writes it.
        Assertions.assertEquals(String.valueOf(((MockSpan) span).context().traceId()), message.getAttributesOrThrow("traceid"));
        Assertions.assertEquals(String.valueOf(((MockSpan) span).context().spanId()), message.getAttributesOrThrow("spanid"));
    }

    @Test
    public void callbackRunsWithTheCallersMdcAndLeavesNoneBehind() throws Exception {
        // The latch keeps the callback from returning until thenApply is chained. Otherwise
        // published could already be done, and thenApply would run on the test thread, whose MDC
        // still holds "caller".
        CountDownLatch release = new CountDownLatch(1);
        CompletableFuture<String> seen = new CompletableFuture<>();
        MDC.put("caller", "yes");
        DefaultBlockHoundIntegration.FLAG.set(true);
        try {
            CompletableFuture<String> published = template.publish("out", PubsubMessage.newBuilder().setData(ByteString.copyFromUtf8("x")).build(), (id, ex) -> {
                seen.complete(MDC.get("caller"));
                awaitQuietly(release);
            });
            // The flag is off only while the publish is handed to the client.
            Assertions.assertTrue(DefaultBlockHoundIntegration.FLAG.get());
            // Runs on the callback's thread right after the callback returns.
            CompletableFuture<Map<String, String>> after = published.thenApply(id -> MDC.getCopyOfContextMap());
            release.countDown();
            Assertions.assertEquals("yes", seen.get(10, TimeUnit.SECONDS));
            Map<String, String> left = after.get(10, TimeUnit.SECONDS);
            // getCopyOfContextMap can give null when the thread has no MDC map, so null and empty
            // both mean nothing was left.
            Assertions.assertTrue(left == null || left.isEmpty(), "left in the callback thread's MDC: " + left);
        } finally {
            MDC.clear();
            // Reset so later tests on this thread do not start with the flag set.
            DefaultBlockHoundIntegration.FLAG.remove();
        }
        // Drains the message published above so no other test's pull receives it.
        fixture.pull("out-test");
    }

    private static void awaitQuietly(CountDownLatch latch) {
        try {
            // The bounded wait keeps a missed countDown from holding the callback thread for good;
            // an interrupt is restored rather than dropped.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

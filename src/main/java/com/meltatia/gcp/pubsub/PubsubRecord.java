/*
 * Adapts an acknowledgeable Pub/Sub message from Spring Cloud GCP into the application's work
 * unit, paired with the topic it arrived on. Each accessor reads the wrapped message on demand, so
 * nothing is cached, and ack() delegates to the wrapped message.
 */
package com.meltatia.gcp.pubsub;

import com.google.cloud.spring.pubsub.support.BasicAcknowledgeablePubsubMessage;
import com.google.pubsub.v1.PubsubMessage;
import com.meltatia.api.Topic;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.springframework.messaging.Message;

public class PubsubRecord implements PubsubWorkUnit {
    private final Topic topic;
    private final BasicAcknowledgeablePubsubMessage message;

    public PubsubRecord(Topic topic, BasicAcknowledgeablePubsubMessage message) {
        this.topic = Objects.requireNonNull(topic);
        this.message = Objects.requireNonNull(message);
    }

    /**
     * From a Spring Integration message that carries the original Pub/Sub message in its headers.
     */
    public PubsubRecord(Topic topic, Message<?> message) {
        // The header value is cast unchecked: if it is absent, null reaches the other constructor
        // and its requireNonNull throws; if it has another type, a ClassCastException is thrown.
        this(topic, (BasicAcknowledgeablePubsubMessage) message.getHeaders().get("gcp_pubsub_original_message"));
    }

    private PubsubMessage pubsubMessage() {
        return message.getPubsubMessage();
    }

    @Override
    public Topic topic() {
        return topic;
    }

    @Override
    public String key() {
        // Pub/Sub reports a missing ordering key as an empty string, which is turned into null
        // here so callers see null for "no key".
        return StringUtils.defaultIfEmpty(pubsubMessage().getOrderingKey(), null);
    }

    @Override
    public byte[] payload() {
        // Each call copies the data into a new array.
        return pubsubMessage().getData().toByteArray();
    }

    @Override
    public Map<String, String> attributes() {
        return pubsubMessage().getAttributesMap();
    }

    @Override
    public String messageId() {
        return pubsubMessage().getMessageId();
    }

    @Override
    public CompletableFuture<Void> ack() {
        return message.ack();
    }

    @Override
    public String toString() {
        // Calls key(), so a message without an ordering key prints as k-null.
        return "PubsubRecord(t-" + topic.name() + ", m-" + messageId() + ", k-" + key() + ")";
    }
}

/*
 * Builds a Pub/Sub message from a CloudEvent through a builder the caller prepared, so fields set
 * earlier, such as the ordering key, survive. create writes the spec-version attribute and returns
 * this same object as the event writer. Context attributes then become prefixed attributes, and
 * end or setEvent builds the message.
 */
package io.cloudevents.gpubsub.impl;

import com.google.protobuf.ByteString;
import com.google.pubsub.v1.PubsubMessage;

import io.cloudevents.CloudEventData;
import io.cloudevents.SpecVersion;
import io.cloudevents.core.format.EventFormat;
import io.cloudevents.core.message.MessageWriter;
import io.cloudevents.rw.CloudEventContextWriter;
import io.cloudevents.rw.CloudEventRWException;
import io.cloudevents.rw.CloudEventWriter;

import java.util.Objects;

/**
 * Writes a CloudEvent into a Pub/Sub message builder: context attributes become "ce-" attributes,
 * the content type "content-type", and event data the message data. What the builder already holds
 * (ordering key, data of an event without data) is kept.
 */
public class PubsubWithRoutingKeyMessageWriterImpl implements MessageWriter<CloudEventWriter<PubsubMessage>, PubsubMessage>, CloudEventWriter<PubsubMessage> {
    /**
     * Shared with the reader, which strips this prefix.
     */
    static final String CE_PREFIX = "ce-";
    static final String CONTENT_TYPE = "content-type";

    private final PubsubMessage.Builder builder;

    public PubsubWithRoutingKeyMessageWriterImpl(PubsubMessage.Builder builder) {
        this.builder = Objects.requireNonNull(builder);
    }

    @Override
    public CloudEventWriter<PubsubMessage> create(SpecVersion version) {
        builder.putAttributes(CE_PREFIX + "specversion", version.toString());
        return this;
    }

    @Override
    public PubsubMessage setEvent(EventFormat format, byte[] value) throws CloudEventRWException {
        builder.putAttributes(CONTENT_TYPE, format.serializedContentType());
        // Structured mode: the whole serialized event becomes the data, and content-type names its
        // format.
        return builder.setData(ByteString.copyFrom(value)).build();
    }

    @Override
    public CloudEventContextWriter withContextAttribute(String name, String value) throws CloudEventRWException {
        // Example: a source attribute is stored as ce-source, while datacontenttype goes to
        // content-type without a prefix.
        builder.putAttributes("datacontenttype".equals(name) ? CONTENT_TYPE : CE_PREFIX + name, value);
        return this;
    }

    @Override
    public PubsubMessage end(CloudEventData data) throws CloudEventRWException {
        return builder.setData(ByteString.copyFrom(data.toBytes())).build();
    }

    @Override
    public PubsubMessage end() {
        // An event without data keeps whatever data the builder already held.
        return builder.build();
    }
}

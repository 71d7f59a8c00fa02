/*
 * Reads a binary-mode CloudEvent from a Pub/Sub message, the inverse of the routing-key writer.
 * Attributes that begin with ce- become context attributes with the prefix cut off. content-type
 * gives the data content type, and the message data becomes the event data.
 */
package io.cloudevents.gpubsub.impl;

import com.google.pubsub.v1.PubsubMessage;

import io.cloudevents.SpecVersion;
import io.cloudevents.core.data.BytesCloudEventData;
import io.cloudevents.core.message.impl.BaseGenericBinaryMessageReaderImpl;

import java.util.function.BiConsumer;

/**
 * Reads a CloudEvent back from a Pub/Sub message written in binary mode.
 */
public class PubsubMessageReaderImpl extends BaseGenericBinaryMessageReaderImpl<String, String> {
    private final PubsubMessage message;

    public PubsubMessageReaderImpl(SpecVersion version, PubsubMessage message) {
        // Empty message data becomes no data at all rather than a zero-length payload.
        super(version, message.getData().isEmpty() ? null : BytesCloudEventData.wrap(message.getData().toByteArray()));
        this.message = message;
    }

    @Override
    protected boolean isContentTypeHeader(String key) {
        return PubsubWithRoutingKeyMessageWriterImpl.CONTENT_TYPE.equals(key);
    }

    @Override
    protected boolean isCloudEventsHeader(String key) {
        // The length check excludes the bare prefix ce-, which would give an empty attribute name.
        return key.length() > 3 && key.startsWith(PubsubWithRoutingKeyMessageWriterImpl.CE_PREFIX);
    }

    @Override
    protected String toCloudEventsKey(String key) {
        return key.substring(PubsubWithRoutingKeyMessageWriterImpl.CE_PREFIX.length());
    }

    @Override
    protected void forEachHeader(BiConsumer<String, String> fn) {
        message.getAttributesMap().forEach(fn);
    }

    @Override
    protected String toCloudEventsValue(String value) {
        return value;
    }
}

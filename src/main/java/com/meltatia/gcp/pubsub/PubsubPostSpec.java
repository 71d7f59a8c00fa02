/*
 * Describes one Pub/Sub post: topic, optional routing key and reply-to, message id, protobuf
 * payload, parent span, timeout and optional callback. Builder narrows each inherited setter so
 * calls chain on Builder, and build() checks required fields and returns a view over the builder.
 */
package com.meltatia.gcp.pubsub;

import com.google.protobuf.Message;
import com.meltatia.dispatch.QueuePostSpec;

import io.netty.util.AsciiString;
import io.opentracing.Span;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.util.concurrent.ListenableFutureCallback;

public interface PubsubPostSpec extends QueuePostSpec<String> {
	static Builder newBuilder(Duration timeout) {
		return new Builder(timeout);
	}

	final static class Builder extends AbstractBuilder<Message, String> {
		private Builder(Duration timeout) {
			super(timeout);
		}
		@Override
		public Builder setTopic(String topic) {
			// The cast relies on the inherited setter returning this builder; any other object
			// would throw ClassCastException.
			return (Builder) super.setTopic(topic);
		}
		@Override
		public Builder setRoutingKey(AsciiString routingKey) {
			return (Builder) super.setRoutingKey(routingKey);
		}
		@Override
		public Builder setReplyTo(String replyTo) {
			return (Builder) super.setReplyTo(replyTo);
		}
		@Override
		public Builder setMessageId(UUID messageId) {
			return (Builder) super.setMessageId(messageId);
		}
		@Override
		public Builder setPayload(Message payload) {
			return (Builder) super.setPayload(payload);
		}
		@Override
		public Builder setParentSpan(Span span) {
			return (Builder) super.setParentSpan(span);
		}
		@Override
		public Builder setCallback(ListenableFutureCallback<String> callback) {
			return (Builder) super.setCallback(callback);
		}
		@Override
		public PubsubPostSpec build() {
			// topic, payload and parentSpan are required, and a missing one throws
			// NullPointerException with the given message; routing key, reply-to, message id and
			// callback may stay unset.
			Objects.requireNonNull(topic, "request topic is missing");
			Objects.requireNonNull(payload, "request is missing");
			Objects.requireNonNull(parentSpan, "parent span is not defined");

			// The spec reads the builder's fields on every call instead of copying them, so
			// setting a field after build() changes what this spec returns.
			return new PubsubPostSpec() {
				private final UUID generatedId = UUID.randomUUID();
				@Override
				public Duration timeout() {
					return Builder.this.timeout;
				}
				@Override
				public String topic() {
					return Builder.this.topic;
				}
				@Override
				public Optional<AsciiString> routingKey() {
					// Unset optional fields come back as empty Optionals rather than null.
					return Optional.ofNullable(Builder.this.routingKey);
				}
				@Override
				public Optional<String> replyTo() {
					return Optional.ofNullable(Builder.this.replyTo);
				}
				@Override
				public UUID messageId() {
					// Without a set id, every call returns the same random UUID, drawn once for
					// this spec.
					return Builder.this.messageId.orElse(generatedId);
				}
				@Override
				public Message payload() {
					return Builder.this.payload;
				}
				@Override
				public Span parentSpan() {
					return Builder.this.parentSpan;
				}
				@Override
				public Optional<ListenableFutureCallback<String>> callback() {
					return Optional.ofNullable(Builder.this.callback);
				}
			};
		}
	}
}

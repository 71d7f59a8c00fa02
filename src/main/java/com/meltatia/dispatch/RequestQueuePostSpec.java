/*
 * A post spec with a typed protobuf payload, built through the nested RequestBuilder. The builder
 * needs a payload at construction and a topic by build(); the routing key is optional. build()
 * captures the topic and key in local variables, so setter calls made afterwards do not change
 * specs already built.
 */
package com.meltatia.dispatch;

import com.google.protobuf.Message;
import com.meltatia.api.Topic;

import io.netty.util.AsciiString;

import java.util.Objects;
import java.util.Optional;

public interface RequestQueuePostSpec<T extends Message> extends QueuePostSpec {
    T payload();

    class RequestBuilder<T extends Message> {
        private final T payload;
        private Topic topic;
        private AsciiString routingKey;

        public RequestBuilder(T payload) {
            this.payload = Objects.requireNonNull(payload, "request is missing");
        }

        /**
         * The setters accept null and return the builder for chaining; a later call replaces the
         * earlier value.
         */
        public RequestBuilder<T> setTopic(Topic topic) {
            this.topic = topic;
            return this;
        }

        public RequestBuilder<T> setRoutingKey(AsciiString routingKey) {
            this.routingKey = routingKey;
            return this;
        }

        public RequestQueuePostSpec<T> build() {
            // A missing topic throws NullPointerException with the message "request topic is
            // missing".
            Topic topic = Objects.requireNonNull(this.topic, "request topic is missing");
            // A null key or a zero-length key such as "" gives Optional.empty(); "user-7" gives
            // Optional.of("user-7").
            Optional<AsciiString> routingKey = Optional.ofNullable(this.routingKey).filter(key -> !key.isEmpty());
            return new RequestQueuePostSpec<>() {
                @Override
                public T payload() {
                    return payload;
                }

                @Override
                public Topic topic() {
                    return topic;
                }

                @Override
                public Optional<AsciiString> routingKey() {
                    return routingKey;
                }
            };
        }
    }
}

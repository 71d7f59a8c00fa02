/*
 * Property is an inner class, so each instance reads through the cfg of the ApplicationProperties
 * that created it. The fields are instance fields, not constants, and belong to one configuration.
 * get() looks up the raw value and returns it as is when it already has the target type. Otherwise
 * it converts the value with Spring Boot's shared conversion service, which parses text such as
 * durations and numbers. Nothing is cached, so every read does a lookup and possibly a conversion.
 */
package com.meltatia.cfg;

import java.time.Duration;
import java.util.Objects;
import java.util.function.Supplier;

import org.springframework.boot.convert.ApplicationConversionService;

/**
 * Typed view of the application configuration. Each property reads the configuration on every
 * get(), so values changed at run time are seen at once; an unset key gives the default.
 */
public class ApplicationProperties {
    /**
     * This bound and the maximum below are read separately, each falling back to its own default
     * of 4 or 64.
     */
    public final Property<Integer> GRPC_MIN_WORKERS = new Property<>("grpc.workers.min", Integer.class, 4);
    public final Property<Integer> GRPC_MAX_WORKERS = new Property<>("grpc.workers.max", Integer.class, 64);
    /**
     * The default is one minute; a text value such as "90s" or "PT90S" converts to 90 seconds.
     */
    public final Property<Duration> APP_PLATFORM_MAX_IDLE = new Property<>("app.platform.max-idle", Duration.class, Duration.ofMinutes(1));
    public final Property<Boolean> APP_SPRING_INTEGRATIONS_LOGGING_ENABLED = new Property<>("app.spring-integrations.logging.enabled", Boolean.class, false);
    public final Property<Boolean> APP_DEV_MODE = new Property<>("app.dev-mode", Boolean.class, false);
    /**
     * The default "app" applies only when the key is unset; MockCloud sets it to "mock-app".
     */
    public final Property<String> CLOUD_APP_ID = new Property<>("cloud.app-id", String.class, "app");
    /**
     * The index is kept as text, so "0" and "00" stay different strings.
     */
    public final Property<String> CLOUD_APP_INSTANCE_INDEX = new Property<>("cloud.app-instance-index", String.class, "0");

    /**
     * Of the Pub/Sub switches, only this one and message ordering default to true; the others stay
     * off while their keys are unset.
     */
    public final Property<Boolean> PUBSUB_SSL_ENABLED = new Property<>("pubsub.ssl.enabled", Boolean.class, true);
    public final Property<Boolean> PUBSUB_DISABLE_GRPC_RETRY = new Property<>("pubsub.disable-grpc-retry", Boolean.class, false);
    public final Property<Duration> PUBSUB_KEEP_ALIVE_DURATION = new Property<>("pubsub.keep-alive.duration", Duration.class, Duration.ofMinutes(5));
    /**
     * 20 << 20 is 20 × 1,048,576 = 20,971,520 bytes, which is 20 MiB.
     */
    public final Property<Integer> PUBSUB_INBOUND_MESSAGE_SIZE_MAX = new Property<>("pubsub.inbound.message-size-max", Integer.class, 20 << 20);
    /**
     * 1 << 20 is 1,048,576 bytes, which is 1 MiB.
     */
    public final Property<Integer> PUBSUB_INBOUND_METADATA_SIZE_MAX = new Property<>("pubsub.inbound.metadata-size-max", Integer.class, 1 << 20);
    public final Property<Boolean> PUBSUB_MESSAGE_ORDERING_ENABLED = new Property<>("pubsub.message-ordering.enabled", Boolean.class, true);
    public final Property<Boolean> PUBSUB_RECREATE_SUBSCRIPTIONS = new Property<>("pubsub.recreate-subscriptions", Boolean.class, false);
    public final Property<Duration> PUBSUB_ACK_DEADLINE = new Property<>("pubsub.ack-deadline", Duration.class, Duration.ofSeconds(10));
    /**
     * The default is 5 attempts; a text value such as "8" converts to the integer 8.
     */
    public final Property<Integer> PUBSUB_DEADLETTER_DELIVERY_ATTEMPT_MAX = new Property<>("pubsub.deadletter.delivery-attempt-max", Integer.class, 5);
    /**
     * The minimum of 10 seconds and the maximum below of 600 seconds (10 minutes) are read
     * separately.
     */
    public final Property<Duration> PUBSUB_SUBSCRIPTION_RETRY_BACKOFF_MIN = new Property<>("pubsub.subscription.retry-backoff-min", Duration.class, Duration.ofSeconds(10));
    public final Property<Duration> PUBSUB_SUBSCRIPTION_RETRY_BACKOFF_MAX = new Property<>("pubsub.subscription.retry-backoff-max", Duration.class, Duration.ofSeconds(600));
    /**
     * The default Duration.ofDays(7) is 168 hours.
     */
    public final Property<Duration> PUBSUB_SUBSCRIPTION_MESSAGE_RETENTION_DURATION = new Property<>("pubsub.subscription.message-retention-duration", Duration.class, Duration.ofDays(7));
    public final Property<Boolean> PUBSUB_SUBSCRIPTION_EXACTLY_ONCE_DELIVERY_ENABLED = new Property<>("pubsub.subscription.exactly-once-delivery.enabled", Boolean.class, false);
    public final Property<Boolean> PUBSUB_SUBSCRIPTION_RETAIN_ACKED_MESSAGES = new Property<>("pubsub.subscription.retain-acked-messages", Boolean.class, false);
    public final Property<Boolean> PUBSUB_SUBSCRIBER_TRANSPORT_CHANNEL_ENABLED = new Property<>("pubsub.subscriber-transport-channel.enabled", Boolean.class, false);
    public final Property<Integer> PUBSUB_PARALLEL_PULL_COUNT = new Property<>("pubsub.parallel-pull.count", Integer.class, 1);
    public final Property<Boolean> PUBSUB_OVERRIDE_SUBSCRIBER_FACTORY_CONFIG = new Property<>("pubsub.override-subscriber-factory-config", Boolean.class, false);
    /**
     * The default of 600 seconds is 10 minutes.
     */
    public final Property<Duration> PUBSUB_MOD_ACK_DEADLINE_MAX_EXTENSION_DURATION = new Property<>("pubsub.mod-ack-deadline.max-extension-duration", Duration.class, Duration.ofSeconds(600));
    public final Property<Boolean> PUBSUB_PRODUCER_BATCHING_ENABLED = new Property<>("pubsub.producer.batching.enabled", Boolean.class, false);
    /**
     * The three batching values default to 100 messages, 1000 bytes and 1 millisecond; the delay
     * also accepts text such as "5ms".
     */
    public final Property<Integer> PUBSUB_PRODUCER_BATCHING_MESSAGE_COUNT = new Property<>("pubsub.producer.batching.message-count", Integer.class, 100);
    public final Property<Integer> PUBSUB_PRODUCER_BATCHING_BYTES_COUNT = new Property<>("pubsub.producer.batching.bytes-count", Integer.class, 1000);
    public final Property<Duration> PUBSUB_PRODUCER_BATCHING_DELAY = new Property<>("pubsub.producer.batching.delay", Duration.class, Duration.ofMillis(1));
    /**
     * The default is 30 seconds; a text value such as "2m" gives 120 seconds.
     */
    public final Property<Duration> PUBSUB_REQUEST_REPLY_TIMEOUT = new Property<>("pubsub.request-reply.timeout", Duration.class, Duration.ofSeconds(30));
    public final Property<Duration> PUBSUB_NETWORK_TRIP_ALERT_THRESHOLD = new Property<>("pubsub.network-trip.alert.threshold", Duration.class, Duration.ofSeconds(1));

    /**
     * Shared by every Property of this instance through the inner-class link.
     */
    private final ApplicationConfig cfg;

    public ApplicationProperties(ApplicationConfig cfg) {
        this.cfg = Objects.requireNonNull(cfg);
    }

    public ApplicationConfig cfg() {
        return cfg;
    }

    public boolean isDevMode() {
        // False while app.dev-mode is unset; true once it holds Boolean.TRUE or text that converts
        // to true, such as "true".
        return APP_DEV_MODE.get();
    }

    /**
     * Implementing Supplier lets a property be passed wherever a Supplier<T> is expected, and each
     * call reads the configuration again.
     */
    public class Property<T> implements Supplier<T> {
        private final String key;
        private final Class<T> type;
        private final T defaultValue;

        /**
         * Package-private, so only code in this package creates properties.
         */
        Property(String key, Class<T> type, T defaultValue) {
            this.key = key;
            this.type = type;
            this.defaultValue = defaultValue;
        }

        /**
         * Example: with "pubsub.ack-deadline" set to the text "30s", PUBSUB_ACK_DEADLINE.get()
         * returns a 30-second Duration; with a Duration stored, that object is returned; with the
         * key unset, it returns 10 seconds. Text that cannot convert, such as "abc" for an
         * Integer, throws Spring's ConversionFailedException from get().
         */
        @Override
        public T get() {
            Object value = cfg.getRawProperty(key);
            // Null here can only mean the key is unset, because ApplicationConfig rejects null
            // values.
            if (value == null) {
                return defaultValue;
            }
            // Values set in code keep their type; text values ("30s", "true", "8") are converted.
            return type.isInstance(value) ? type.cast(value) : ApplicationConversionService.getSharedInstance().convert(value, type);
        }
    }
}

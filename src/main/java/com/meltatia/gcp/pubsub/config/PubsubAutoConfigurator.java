/*
 * Spring lifecycle bean that, on start, builds and subscribes one consumer per configured topic.
 * Response topics get a reply consumer fed the request-reply mapper, so their messages can
 * complete pending requests. All other topics get a request consumer fed the handlers, post
 * template and tracer. Both kinds share the worker factory and the API factory. Every collaborator
 * comes from a Builder whose fields start null and are read only in start(), so the builder must
 * be filled before the context starts. stop() only clears the running flag.
 */
package com.meltatia.gcp.pubsub.config;

import api.v1.ApiFactory;

import com.google.cloud.spring.pubsub.core.PubSubTemplate;
import com.meltatia.api.jpa.CompositeStackTracer;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.dispatch.TransactionalRequestHandler;
import com.meltatia.gcp.pubsub.PubsubTopic;
import com.meltatia.gcp.pubsub.consumer.PubsubConsumer;
import com.meltatia.gcp.pubsub.consumer.PubsubContextWorkerFactory;
import com.meltatia.gcp.pubsub.consumer.PubsubReplyTopicConsumer;
import com.meltatia.gcp.pubsub.consumer.PubsubRequestTopicConsumer;
import com.meltatia.rpc.DefaultRequestReplyMapper;
import com.meltatia.rpc.TransitionalPostTemplate;

import io.micrometer.core.instrument.MeterRegistry;
import io.opentracing.Tracer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.scheduling.TaskScheduler;

/**
 * Creates a consumer for every Pub/Sub topic of the application, a reply consumer for response
 * topics and a request consumer for the others, and subscribes them once the context has started,
 * after start-up provisioned their subscriptions.
 */
public class PubsubAutoConfigurator implements SmartLifecycle {
    private static final Logger log = LoggerFactory.getLogger(PubsubAutoConfigurator.class);

    private final Builder builder;
    /**
     * Volatile so that a value written by start() or stop() is seen by isRunning() on any thread.
     */
    private volatile boolean running;

    private PubsubAutoConfigurator(Builder builder) {
        this.builder = builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void start() {
        // A null topic list makes the loop throw NullPointerException. An empty list subscribes
        // nothing but still marks the bean running.
        Builder b = builder;
        for (PubsubTopic topic : b.topics) {
            // A subscriber template is fetched from the Pub/Sub template again for each topic.
            PubsubConsumer consumer = topic.isResponseTopic()
                    ? new PubsubReplyTopicConsumer(b.props, b.meterRegistry, topic, b.pubSubTemplate.getPubSubSubscriberTemplate(), b.mapper, b.workerFactory, b.apiFactory)
                    : new PubsubRequestTopicConsumer(b.props, b.tracer, b.meterRegistry, topic, b.pubSubTemplate.getPubSubSubscriberTemplate(), b.apiFactory, b.stackTracer, b.postTemplate, b.handlers, b.workerFactory);
            consumer.subscribe();
            // Example: for topic orders and app id billing this logs orders-billing, or
            // orders-billing-2 on instance slot 2 when the topic delivers to all subscribers.
            log.info("subscribed {} to {}", consumer.getClass().getSimpleName(), topic.subscriptionName(b.props));
        }
        // Set only after every topic has subscribed. If a consumer throws, the flag stays false
        // and later topics are not subscribed.
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Mutable and unsynchronized. The built configurator keeps a reference to this builder rather
     * than a copy, so setter calls made after build() still change what start() sees.
     */
    public static class Builder {
        private GenericApplicationContext applicationContext;
        private ApplicationProperties props;
        private Tracer tracer;
        private MeterRegistry meterRegistry;
        private List<PubsubTopic> topics;
        private TransitionalPostTemplate postTemplate;
        private List<TransactionalRequestHandler<?, ?>> handlers;
        private PubsubContextWorkerFactory workerFactory;
        private ApiFactory apiFactory;
        private CompositeStackTracer stackTracer;
        private PubSubTemplate pubSubTemplate;
        private DefaultRequestReplyMapper mapper;
        private TaskScheduler taskScheduler;

        public Builder applicationContext(GenericApplicationContext applicationContext) {
            this.applicationContext = applicationContext;
            return this;
        }

        public Builder props(ApplicationProperties props) {
            this.props = props;
            return this;
        }

        public Builder tracer(Tracer tracer) {
            this.tracer = tracer;
            return this;
        }

        public Builder meterRegistry(MeterRegistry meterRegistry) {
            this.meterRegistry = meterRegistry;
            return this;
        }

        public Builder topics(List<PubsubTopic> topics) {
            this.topics = topics;
            return this;
        }

        public Builder postTemplate(TransitionalPostTemplate postTemplate) {
            this.postTemplate = postTemplate;
            return this;
        }

        public Builder handlers(List<TransactionalRequestHandler<?, ?>> handlers) {
            this.handlers = handlers;
            return this;
        }

        public Builder workerFactory(PubsubContextWorkerFactory workerFactory) {
            this.workerFactory = workerFactory;
            return this;
        }

        public Builder apiFactory(ApiFactory apiFactory) {
            this.apiFactory = apiFactory;
            return this;
        }

        public Builder stackTracer(CompositeStackTracer stackTracer) {
            this.stackTracer = stackTracer;
            return this;
        }

        public Builder pubSubTemplate(PubSubTemplate pubSubTemplate) {
            this.pubSubTemplate = pubSubTemplate;
            return this;
        }

        public Builder mapper(DefaultRequestReplyMapper mapper) {
            this.mapper = mapper;
            return this;
        }

        public Builder taskScheduler(TaskScheduler taskScheduler) {
            this.taskScheduler = taskScheduler;
            return this;
        }

        /**
         * No field is checked here. A null collaborator shows up only when start() uses it.
         */
        public PubsubAutoConfigurator build() {
            return new PubsubAutoConfigurator(this);
        }
    }
}

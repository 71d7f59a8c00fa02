/*
 * Connects a Spring Integration channel to a message processor. start subscribes an internal
 * handler to the channel and stop removes it. For each message, that handler puts the Pub/Sub
 * message id into the logging context when the original Pub/Sub message is attached as a header.
 * It then passes the message to a service activator, which runs the processor and drops any result
 * into a null channel. The container callbacks below are forwarded to the two inner handlers;
 * afterPropertiesSet also applies the logging switch from the application properties and attaches
 * Micrometer metrics to the activator.
 */
package com.meltatia.gcp.pubsub.consumer;

import com.google.cloud.spring.pubsub.support.BasicAcknowledgeablePubsubMessage;
import com.meltatia.cfg.ApplicationProperties;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.SmartLifecycle;
import org.springframework.integration.channel.NullChannel;
import org.springframework.integration.handler.LoggingHandler;
import org.springframework.integration.handler.MessageProcessor;
import org.springframework.integration.handler.ServiceActivatingHandler;
import org.springframework.integration.support.management.ManageableLifecycle;
import org.springframework.integration.support.management.micrometer.MicrometerMetricsCaptor;
import org.springframework.messaging.Message;
import org.springframework.messaging.SubscribableChannel;

public class PubsubChannel implements ManageableLifecycle, SmartLifecycle, InitializingBean, DisposableBean, BeanFactoryAware, ApplicationContextAware, BeanClassLoaderAware {
    private static final Logger log = LoggerFactory.getLogger(PubsubChannel.class);
    private final ApplicationProperties props;
    private final MeterRegistry meterRegistry;
    private final SubscribableChannel channel;
    private final ServiceActivatingHandler activator;
    private final LoggingHandler loggingHandler;
    /**
     * Tracks whether the handler is subscribed to the channel; set by start and stop and reported
     * by isRunning.
     */
    private boolean running;

    public PubsubChannel(ApplicationProperties props, MeterRegistry meterRegistry, SubscribableChannel channel, MessageProcessor<Object> messageProcessor) {
        this.props = Objects.requireNonNull(props);
        this.meterRegistry = Objects.requireNonNull(meterRegistry);
        this.channel = Objects.requireNonNull(channel);

        // The activator needs an output channel for any non-null result the processor returns; a
        // null channel discards it, and its logging is off so each discarded result is not logged.
        NullChannel nullChannel = new NullChannel();
        nullChannel.setLoggingEnabled(false);

        activator = new ServiceActivatingHandler(messageProcessor);
        // With replies not required, a processor that returns null is accepted instead of raising
        // an error.
        activator.setRequiresReply(false);
        activator.setLoggingEnabled(false);
        activator.setOutputChannel(nullChannel);

        // The subclass replaces the handler's own DEBUG message logging with handleMessageInternal
        // below, so this handler's only job as channel subscriber is to set up MDC and forward to
        // the activator.
        loggingHandler = new LoggingHandler(LoggingHandler.Level.DEBUG) {
            @Override
            protected void handleMessageInternal(Message<?> message) {
                try {
                    // The instanceof test also rejects a missing header, so messages without an
                    // attached Pub/Sub message go straight to the activator with no messageId in
                    // MDC.
                    if (message.getHeaders().get("gcp_pubsub_original_message") instanceof BasicAcknowledgeablePubsubMessage) {
                        BasicAcknowledgeablePubsubMessage pubsubMessage = (BasicAcknowledgeablePubsubMessage) message.getHeaders().get("gcp_pubsub_original_message");
                        if (pubsubMessage != null) {
                            MDC.put("messageId", pubsubMessage.getPubsubMessage().getMessageId());
                            log.trace("PUBSUB IN ::: (m-{})", pubsubMessage.getPubsubMessage().getMessageId());
                        }
                    }
                    activator.handleMessage(message);
                } finally {
                    // Removed in finally so the id does not carry over to later messages handled
                    // on the same thread, even when the activator throws.
                    MDC.remove("messageId");
                }
            }
        };
    }

    /*
	 * Lifecycle
	 */

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        activator.setBeanFactory(beanFactory);
        loggingHandler.setBeanFactory(beanFactory);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        activator.setApplicationContext(applicationContext);
        loggingHandler.setApplicationContext(applicationContext);
    }

    @Override
    public void setBeanClassLoader(ClassLoader classLoader) {
        activator.setBeanClassLoader(classLoader);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        activator.afterPropertiesSet();
        loggingHandler.afterPropertiesSet();

        // Applied after the activator's own initialisation, replacing the false set in the
        // constructor with the configured value.
        activator.setLoggingEnabled(props.APP_SPRING_INTEGRATIONS_LOGGING_ENABLED.get());
        activator.registerMetricsCaptor(new MicrometerMetricsCaptor(meterRegistry));
    }

    @Override
    public void destroy() throws Exception {
        activator.destroy();
        loggingHandler.destroy();
    }

    @Override
    public void start() {
        // Subscribing here rather than in the constructor means no message reaches the processor
        // until the container starts this bean.
        channel.subscribe(loggingHandler);
        running = true;
    }

    @Override
    public void stop() {
        // After unsubscribing, the channel no longer delivers to this handler, but the inner
        // handlers stay initialised until destroy.
        channel.unsubscribe(loggingHandler);
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}

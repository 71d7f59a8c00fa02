/*
 * Test harness that starts a Pub/Sub emulator container when constructed. Each run() boots
 * PubsubDiModule, CallerConfig and the caller's configuration classes, with a "pubsub" service
 * bound to the emulator endpoint. cfg is kept across runs, so a test can change properties and
 * call run() again against the same emulator; each run first shuts down the previous bootstrap.
 * admin and pull use the current context, so they need a prior run(); close stops the application
 * and then the container.
 */
package com.meltatia.gcp.pubsub.config;

import api.v1.ApiFactory;
import api.v1.MockApiFactory;

import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.cloud.spring.core.GcpProjectIdProvider;
import com.google.cloud.spring.pubsub.core.PubSubTemplate;
import com.google.cloud.spring.pubsub.support.AcknowledgeablePubsubMessage;
import com.google.protobuf.Empty;
import com.meltatia.api.NoOpStackTracer;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.dispatch.TransactionalRequest;
import com.meltatia.dispatch.TransactionalRequestHandler;
import com.meltatia.gcp.pubsub.producer.PubsubPostTemplate;
import com.meltatia.rpc.DefaultRequestReplyMapper;
import com.meltatia.rpc.TransitionalPostTemplate;
import com.meltatia.ups.RawServiceInfo;

import java.util.List;
import java.util.stream.Stream;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.testcontainers.containers.PubSubEmulatorContainer;
import org.testcontainers.utility.DockerImageName;

/**
 * Runs PubsubDiModule on the in-memory Pub/Sub server, with the beans a caller gives it.
 */
public class PubsubModuleFixture implements AutoCloseable {
    /**
     * Public so tests can set local properties before run(); every run wraps this same object in a
     * new ApplicationProperties, so settings carry over from one run to the next.
     */
    public final ApplicationConfig cfg = MockCloud.newMock().build();
    private final PubSubEmulatorContainer server = new PubSubEmulatorContainer(DockerImageName.parse("in-memory"));
    private Bootstrap bootstrap;
    public ConfigurableApplicationContext context;

    public PubsubModuleFixture() {
        server.start();
        // Set once here, ahead of any run(), so every bootstrap sees SSL disabled.
        cfg.setLocalProperty("pubsub.ssl.enabled", false);
    }

    public ConfigurableApplicationContext run(Class<?>... configs) {
        // Without this, a second run would start another application beside the first on the same
        // emulator.
        shutdown();
        // Order: the module, then CallerConfig, then the caller's classes.
        Class<?>[] all = Stream.concat(Stream.of(PubsubDiModule.class, CallerConfig.class), Stream.of(configs)).toArray(Class<?>[]::new);
        bootstrap = new SimpleBootstrap(new ApplicationProperties(cfg), all);
        // The service is added before run() and carries the endpoint string's bytes in the
        // platform default charset.
        bootstrap.addUps(new RawServiceInfo("pubsub", server.getEmulatorEndpoint().getBytes()));
        context = bootstrap.run();
        return context;
    }

    public Bootstrap bootstrap() {
        return bootstrap;
    }

    /**
     * context is null until run() has been called.
     */
    public void admin(PubsubDiModule.PubSubAdminConsumer action) throws Throwable {
        context.getBean(PubsubDiModule.class).doInPubsubAdmin(
                context.getBean(GcpProjectIdProvider.class),
                context.getBean("transport", TransportChannelProvider.class),
                context.getBean(CredentialsProvider.class),
                action);
    }

    /**
     * The next message of a subscription, acked; fails after 10 s.
     */
    public AcknowledgeablePubsubMessage pull(String subscription) throws InterruptedException {
        PubSubTemplate template = context.getBean(PubSubTemplate.class);
        // Polls for up to 10 s: pull with returnImmediately true answers at once even when nothing
        // is waiting, and each empty poll is followed by a 50 ms sleep.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            List<AcknowledgeablePubsubMessage> messages = template.pull(subscription, 1, true);
            if (!messages.isEmpty()) {
                // Acked before returning, so the same message is not delivered to a later pull.
                messages.get(0).ack();
                return messages.get(0);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing arrived on " + subscription);
    }

    /**
     * Does nothing before the first run().
     */
    private void shutdown() {
        if (bootstrap != null) {
            bootstrap.shutdown();
        }
    }

    @Override
    public void close() {
        // The application stops before the emulator it talks to.
        shutdown();
        server.close();
    }

    /**
     * Beans added to every run: a mock API factory, a request/reply mapper, a post template that
     * gets the PubsubPostTemplate bean for both of its arguments, a no-op stack tracer, no
     * credentials, and a handler for Empty requests that does nothing.
     */
    @Configuration
    public static class CallerConfig {
        @Bean
        public ApiFactory apiFactory() {
            return new MockApiFactory();
        }

        @Bean
        public DefaultRequestReplyMapper requestReplyMapper() {
            return new DefaultRequestReplyMapper();
        }

        @Bean
        public TransitionalPostTemplate postTemplate(PubsubPostTemplate pubsub) {
            return new TransitionalPostTemplate(pubsub, pubsub);
        }

        @Bean
        public NoOpStackTracer stackTracer() {
            return new NoOpStackTracer();
        }

        @Bean
        public CredentialsProvider credentialsProvider() {
            return NoCredentialsProvider.create();
        }

        @Bean
        public TransactionalRequestHandler<Empty, Empty.Builder> emptyHandler() {
            return new TransactionalRequestHandler<>() {
                @Override
                public void apply(TransactionalRequest<Empty, Empty.Builder> cmd) {}
            };
        }
    }
}

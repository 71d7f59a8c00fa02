/*
 * Spring configuration for Pub/Sub clients in tests. The publisher and subscriber factories both
 * use the channel provider injected under the "integrationTransportChannel" qualifier, no
 * credentials and the fixed project id, and a PubSubTemplate joins the two. It also provides a
 * plaintext gRPC channel to the "endpoint" property, a PubsubContextWorkerFactory, and a
 * CompositeStackTracer over every StackTracer bean.
 */
package com.meltatia.gcp.pubsub;

import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.cloud.spring.core.GcpProjectIdProvider;
import com.google.cloud.spring.pubsub.core.PubSubConfiguration;
import com.google.cloud.spring.pubsub.core.PubSubTemplate;
import com.google.cloud.spring.pubsub.support.DefaultPublisherFactory;
import com.google.cloud.spring.pubsub.support.DefaultSubscriberFactory;
import com.google.cloud.spring.pubsub.support.PublisherFactory;
import com.google.cloud.spring.pubsub.support.SubscriberFactory;
import com.meltatia.api.StackTracer;
import com.meltatia.api.jpa.CompositeStackTracer;
import com.meltatia.gcp.pubsub.consumer.PubsubContextWorkerFactory;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The Pub/Sub clients that PubsubIntegrationTest's configuration uses, over the channel that its
 * "integrationTransportChannel" provisions.
 */
@Configuration
public class PubsubTestConfig {
    @Value("${endpoint}")
    private String endpoint;

    @Bean
    public ManagedChannel channel() {
        // usePlaintext turns TLS off for this channel.
        return ManagedChannelBuilder.forTarget(endpoint).usePlaintext().build();
    }

    @Bean
    public GcpProjectIdProvider gcpProjectIdProvider() {
        // Fixed project id; both client factories and the subscriber configuration take it from
        // this bean.
        return () -> "test-project";
    }

    @Bean
    public CredentialsProvider credentialsProvider() {
        return NoCredentialsProvider.create();
    }

    @Bean
    public PublisherFactory publisherFactory(GcpProjectIdProvider id, @Qualifier("integrationTransportChannel") TransportChannelProvider channelProvider) {
        DefaultPublisherFactory factory = new DefaultPublisherFactory(id);
        // Without this, the client library refuses to publish messages that carry an ordering key.
        factory.setEnableMessageOrdering(true);
        factory.setChannelProvider(channelProvider);
        factory.setCredentialsProvider(NoCredentialsProvider.create());
        return factory;
    }

    @Bean
    public SubscriberFactory subscriberFactory(GcpProjectIdProvider id, @Qualifier("integrationTransportChannel") TransportChannelProvider channelProvider) {
        PubSubConfiguration config = new PubSubConfiguration();
        // Resolves the subscription settings against the project id before the subscriber factory
        // receives the configuration.
        config.initialize(id.getProjectId());
        DefaultSubscriberFactory factory = new DefaultSubscriberFactory(id, config);
        factory.setChannelProvider(channelProvider);
        factory.setCredentialsProvider(NoCredentialsProvider.create());
        return factory;
    }

    @Bean
    public PubSubTemplate pubSubTemplate(PublisherFactory publisherFactory, SubscriberFactory subscriberFactory) {
        return new PubSubTemplate(publisherFactory, subscriberFactory);
    }

    @Bean
    public PubsubContextWorkerFactory workerFactory() {
        return new PubsubContextWorkerFactory();
    }

    @Bean
    public CompositeStackTracer compositeStackTracer(List<StackTracer> stackTracers) {
        // CompositeStackTracer is given as a method reference that returns a new iterator over the
        // injected list on each call.
        return stackTracers::iterator;
    }
}

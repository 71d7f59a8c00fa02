/*
 * Wires the application's Google Cloud Pub/Sub clients as Spring beans and provisions topics and
 * subscriptions while the context starts. The endpoint comes from the "pubsub" service entry read
 * by url(cloud), and credentials come from an optional "google-application-credentials" entry. The
 * primary transport bean wraps the shared ManagedChannel and, before returning, opens temporary
 * admin clients through doInPubsubAdmin to create or reconcile every topic, dead-letter topic and
 * subscription. Because publisherFactory and subscriberFactory take that provider as a dependency,
 * provisioning finishes before either factory is built. The factories feed PubSubTemplate and
 * PubsubPostTemplate, which the auto-configurator bundles with handlers, tracers and the
 * single-threaded task scheduler.
 */
package com.meltatia.gcp.pubsub.config;

import api.v1.ApiFactory;

import com.google.api.gax.batching.BatchingSettings;
import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.GrpcTransportChannel;
import com.google.api.gax.rpc.ApiException;
import com.google.api.gax.rpc.FixedTransportChannelProvider;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.auth.Credentials;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.pubsub.v1.SubscriptionAdminClient;
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings;
import com.google.cloud.pubsub.v1.TopicAdminClient;
import com.google.cloud.pubsub.v1.TopicAdminSettings;
import com.google.cloud.spring.core.DefaultGcpProjectIdProvider;
import com.google.cloud.spring.core.GcpProjectIdProvider;
import com.google.cloud.spring.pubsub.PubSubAdmin;
import com.google.cloud.spring.pubsub.core.PubSubConfiguration;
import com.google.cloud.spring.pubsub.core.PubSubTemplate;
import com.google.cloud.spring.pubsub.support.CachingPublisherFactory;
import com.google.cloud.spring.pubsub.support.DefaultPublisherFactory;
import com.google.cloud.spring.pubsub.support.DefaultSubscriberFactory;
import com.google.cloud.spring.pubsub.support.PublisherFactory;
import com.google.cloud.spring.pubsub.support.SubscriberFactory;
import com.google.protobuf.FieldMask;
import com.google.pubsub.v1.DeadLetterPolicy;
import com.google.pubsub.v1.ExpirationPolicy;
import com.google.pubsub.v1.RetryPolicy;
import com.google.pubsub.v1.Subscription;
import com.google.pubsub.v1.Topic;
import com.google.pubsub.v1.UpdateSubscriptionRequest;
import com.meltatia.api.StackTracer;
import com.meltatia.api.jpa.CompositeStackTracer;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.dispatch.TransactionalRequestHandler;
import com.meltatia.gcp.pubsub.PubsubTopic;
import com.meltatia.gcp.pubsub.consumer.PubsubContextWorkerFactory;
import com.meltatia.gcp.pubsub.producer.PubsubPostTemplate;
import com.meltatia.rpc.DefaultRequestReplyMapper;
import com.meltatia.rpc.TransitionalPostTemplate;
import com.meltatia.ups.RawServiceInfo;
import com.meltatia.ups.UPSs;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.micrometer.core.instrument.MeterRegistry;
import io.opentracing.Tracer;

import java.io.IOException;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.DynamicCloud;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;

@Configuration
public class PubsubDiModule {

    /**
     * Suffix for dead-letter names: with topic "orders" and app "billing", the dead-letter topic
     * is "orders-dlq" and its subscription "orders-billing-dlq".
     */
    private static final String DLQ_POSTFIX                        = "dlq";
    /**
     * Caps the failed attempts in getDeadLetterTopic; only failures count, since the loop also
     * ends on the first success.
     */
    private static final int    MAX_RETRY_DLQ_CREATION_ATTEMPTS    = 3;

    private static final Logger log = LoggerFactory.getLogger(PubsubDiModule.class);

    /**
     * Gathers every Pub/Sub collaborator into one auto-configurator. The injected StackTracer list
     * is wrapped in an anonymous CompositeStackTracer, so the composite covers every StackTracer
     * bean without a dedicated bean of its own.
     */
    @Bean
    public PubsubAutoConfigurator pubsubAutoConfigurator(
            ApplicationProperties props,
            Tracer tracer,
            MeterRegistry meterRegistry,
            GenericApplicationContext applicationContext,
            List<PubsubTopic> topics,
            TransitionalPostTemplate postTemplate,
            List<TransactionalRequestHandler<?, ?>> handlers,
            PubsubContextWorkerFactory workerFactory,
            ApiFactory apiFactory,
            List<StackTracer> stackTracers,
            PubSubTemplate pubSubTemplate,
            DefaultRequestReplyMapper mapper,
            @Qualifier("taskScheduler") TaskScheduler taskScheduler) {

        return PubsubAutoConfigurator.builder()
                .applicationContext(applicationContext)
                .props(props)
                .tracer(tracer)
                .meterRegistry(meterRegistry)
                .topics(topics)
                .postTemplate(postTemplate)
                .handlers(handlers)
                .workerFactory(workerFactory)
                .apiFactory(apiFactory)
                .stackTracer(new CompositeStackTracer() {
                    // Each call starts a fresh iteration over the injected list, so the composite
                    // can be traversed repeatedly.
                    @Override
                    public Iterator<StackTracer> iterator() {
                        return stackTracers.iterator();
                    }
                })
                .pubSubTemplate(pubSubTemplate)
                .mapper(mapper)
                .taskScheduler(taskScheduler)
                .build();
    }

    /**
     * Request-reply post template that publishes through the caching publisher factory. The reply
     * timeout property object is handed over as is, not read with get() as the other properties
     * here are.
     */
    @Bean
    public PubsubPostTemplate pubsubPostTemplate(
            ApplicationProperties props,
            Tracer tracer,
            DynamicCloud cloud,
            ApiFactory apiFactory,
            DefaultRequestReplyMapper mapper,
            PublisherFactory publisherFactory) throws Exception {

        return new PubsubPostTemplate(
                props,
                tracer,
                apiFactory,
                mapper,
                publisherFactory,
                props.PUBSUB_REQUEST_REPLY_TIMEOUT);
    }

    /**
     * Spring Cloud GCP template combining both factories; it publishes with the caching publisher
     * factory and pulls with the configured subscriber factory.
     */
    @Bean
    public PubSubTemplate pubSubTemplate(PublisherFactory publisherFactory, SubscriberFactory subscriberFactory) {
        return new PubSubTemplate(publisherFactory, subscriberFactory);
    }

    /**
     * Single gRPC channel shared by the primary transport provider, so the admin clients and
     * publishers all use one connection.
     */
    @Bean
    public ManagedChannel channel(ApplicationProperties props, DynamicCloud cloud) throws IOException {
        ManagedChannelBuilder<?> managedChannelBuilder = ManagedChannelBuilder.forTarget(url(cloud));

        // With SSL disabled the channel speaks unencrypted HTTP/2 to the endpoint.
        if(!props.PUBSUB_SSL_ENABLED.get()) {
            managedChannelBuilder.usePlaintext();
        }

        // Keep-alive is truncated to whole seconds: 1500 ms becomes 1 s, and anything under one
        // second becomes 0.
        managedChannelBuilder.keepAliveTime(props.PUBSUB_KEEP_ALIVE_DURATION.get().getSeconds(), TimeUnit.SECONDS);
        return managedChannelBuilder.build();
    }

    /**
     * Primary transport provider, also the hook that provisions Pub/Sub resources. Provisioning
     * runs synchronously during bean creation, and any exception from the admin calls propagates
     * (throws Throwable) and fails context startup.
     */
    @Bean
    @Primary
    public TransportChannelProvider transport(
            ApplicationProperties props,
            DynamicCloud cloud,
            List<PubsubTopic> topics,
            GcpProjectIdProvider id,
            ManagedChannel channel,
            CredentialsProvider credentialsProvider) throws Throwable {
        // A fixed provider hands every client the same channel rather than creating one per
        // client.
        FixedTransportChannelProvider channelProvider = FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel));

        // The admin clients live only for this lambda and are closed when it returns; the channel
        // provider itself is returned afterwards.
        doInPubsubAdmin(id, channelProvider, credentialsProvider, (admin, subscriptionAdminClient) -> {

            // The app id and instance slot are read once per startup and go into subscription
            // names below.
            String appId = props.CLOUD_APP_ID.get();
            String slot = props.CLOUD_APP_INSTANCE_INDEX.get();
            boolean recreateSubscriptions = props.PUBSUB_RECREATE_SUBSCRIPTIONS.get();

            for(PubsubTopic topicDefinition : topics) {
                String topicName = topicDefinition.name().toString();

                // Create topic if it doesn't exist
                if (Objects.isNull(admin.getTopic(topicName))) {
                    log.info("created topic: {}", admin.createTopic(topicName).getName());
                }
                // Topics with custom configuration get only the topic ensured above; no
                // subscription or dead-letter topic is managed for them here.
                if(topicDefinition.withCustomConfiguration()) {
                    log.debug("Skip autoconfiguration for topic: {}", topicDefinition.name().toString());
                    continue;
                }

                String subscriptionName;
                // Topic "orders", app "billing", slot "2" gives "orders-billing-2", a subscription
                // per instance, so every instance receives every message. Otherwise all instances
                // share "orders-billing" and each message goes to one of them.
                if(topicDefinition.deliverToAllSubscribers()) {
                    subscriptionName = String.format("%s-%s-%s", topicName, appId, slot);
                } else {
                    subscriptionName = String.format("%s-%s", topicName, appId);
                }

                // A null result is treated as an absent subscription.
                Subscription subscription = admin.getSubscription(subscriptionName);

                boolean subscriptionExists = Objects.nonNull(subscription);
                // Runs when the subscription is missing, or for every topic on every startup while
                // recreation is switched on.
                if (!subscriptionExists || recreateSubscriptions) {

                    /**
                     * Create DLQ if not exists
                     */
                    Topic dlq = getDeadLetterTopic(topicName, appId, admin);

                    /**
                     * Create subscription
                     */
                    Subscription.Builder subscriptionBuilder = Subscription
                            .newBuilder()
                            .setName(subscriptionName)
                            .setTopic(topicName)
                            .setMessageRetentionDuration(com.google.protobuf.Duration
                                    .newBuilder()
                                    .setSeconds(props.PUBSUB_SUBSCRIPTION_MESSAGE_RETENTION_DURATION.get().getSeconds()))
                            .setEnableExactlyOnceDelivery(props.PUBSUB_SUBSCRIPTION_EXACTLY_ONCE_DELIVERY_ENABLED.get())
                            .setRetainAckedMessages(props.PUBSUB_SUBSCRIPTION_RETAIN_ACKED_MESSAGES.get())
                            .setDeadLetterPolicy(
                                    DeadLetterPolicy
                                            .newBuilder()
                                            .setDeadLetterTopic(dlq.getName())
                                            .setMaxDeliveryAttempts(props.PUBSUB_DEADLETTER_DELIVERY_ATTEMPT_MAX.get())
                                            .build())
                            .setRetryPolicy(RetryPolicy
                                    .newBuilder()
                                    .setMinimumBackoff(
                                            com.google.protobuf.Duration
                                                    .newBuilder()
                                                    .setSeconds(props.PUBSUB_SUBSCRIPTION_RETRY_BACKOFF_MIN.get().toSeconds())
                                                    .build()
                                    )
                                    .setMaximumBackoff(
                                            com.google.protobuf.Duration
                                                    .newBuilder()
                                                    .setSeconds(props.PUBSUB_SUBSCRIPTION_RETRY_BACKOFF_MAX.get().toSeconds())
                                                    .build()
                                    )
                                    .build()
                            )
                            .setEnableMessageOrdering(props.PUBSUB_MESSAGE_ORDERING_ENABLED.get());

                    // Other topics keep the server's default ack deadline; the same seconds cast
                    // as in the update path applies.
                    if(topicDefinition.withCustomAckDeadline()) {
                        subscriptionBuilder.setAckDeadlineSeconds( (int) props.PUBSUB_ACK_DEADLINE.get().toSeconds());
                    }

                    // Deletion happens only after the dead-letter topic is ensured and the new
                    // definition is built, and only for a subscription that existed, since
                    // deleting a missing one would fail.
                    if (recreateSubscriptions && subscriptionExists) {
                        log.info("removing subscription: {}", subscriptionName);
                        admin.deleteSubscription(subscriptionName);
                    }

                    log.info("created subscription: {}", admin.createSubscription(subscriptionBuilder));
                }

                // Existing subscriptions are compared with current properties; the check reuses
                // the object fetched before any recreation.
                if (subscriptionExists) {
                    // update subscription settings if needed
                    updateSubscriptionSettingsIfChanged(props, subscriptionAdminClient, subscription, topicDefinition.withCustomAckDeadline());
                }
            }
        });

        return channelProvider;
    }

    /**
     * Reconciles only four settings, exactly-once delivery, retain acked messages, retention and
     * (for custom topics) ack deadline; dead-letter, retry and ordering settings of an existing
     * subscription stay as created. Each differing field is set on a copy and named in a field
     * mask, and all go out in one update call whose ApiException is logged, not rethrown, so
     * startup continues with the old settings.
     */
    private static void updateSubscriptionSettingsIfChanged(
            final ApplicationProperties props,
            final SubscriptionAdminClient adminClient,
            final Subscription subscription,
            final boolean customAckDeadline) {

        // The builder starts from the fetched subscription so the request carries its name; the
        // mask limits which fields the server applies.
        final Subscription.Builder subscriptionBuilder = Subscription.newBuilder(subscription);
        final FieldMask.Builder fieldMask = FieldMask.newBuilder();
        boolean configurationChanged = false;

        // Check and update exactly once delivery setting
        Boolean exactlyOnceDelivery = props.PUBSUB_SUBSCRIPTION_EXACTLY_ONCE_DELIVERY_ENABLED.get();
        // The comparison unboxes the Boolean, so a null property value throws NullPointerException
        // here.
        if (subscription.getEnableExactlyOnceDelivery() != exactlyOnceDelivery) {
            subscriptionBuilder.setEnableExactlyOnceDelivery(exactlyOnceDelivery);
            // Mask paths use the protobuf field names in snake_case, not the Java accessor names.
            fieldMask.addPaths("enable_exactly_once_delivery");
            configurationChanged = true;
            log.debug("{}: enable_exactly_once_delivery {} => {}", subscription.getName(), subscription.getEnableExactlyOnceDelivery(), exactlyOnceDelivery);
        }

        // Check and update retain acked messages setting
        boolean retainAckedMessages = props.PUBSUB_SUBSCRIPTION_RETAIN_ACKED_MESSAGES.get();
        if (subscription.getRetainAckedMessages() != retainAckedMessages) {
            subscriptionBuilder.setRetainAckedMessages(retainAckedMessages);
            fieldMask.addPaths("retain_acked_messages");
            configurationChanged = true;
            log.debug("{}: retain_acked_messages {} => {}", subscription.getName(), subscription.getRetainAckedMessages(), retainAckedMessages);
        }

        // Check and update message retention duration
        long messageRetentionSeconds = props.PUBSUB_SUBSCRIPTION_MESSAGE_RETENTION_DURATION.get().getSeconds();
        // Only whole seconds are compared; nanos are ignored. A property of 7 days is 604800 s and
        // matches an existing 604800 s retention, so no update is sent.
        if (subscription.getMessageRetentionDuration().getSeconds() != messageRetentionSeconds) {
            com.google.protobuf.Duration newMessageRetention = com.google.protobuf.Duration.newBuilder().setSeconds(messageRetentionSeconds).build();
            subscriptionBuilder.setMessageRetentionDuration(newMessageRetention);
            fieldMask.addPaths("message_retention_duration");
            configurationChanged = true;
            log.debug("{}: message_retention_duration {} => {}", subscription.getName(), subscription.getMessageRetentionDuration().getSeconds(), messageRetentionSeconds);
        }

        // The long-to-int cast overflows for durations longer than Integer.MAX_VALUE seconds. As at
        // creation, only topics that ask for a custom ack deadline get it.
        int ackDeadlineSeconds = (int) props.PUBSUB_ACK_DEADLINE.get().toSeconds();
        // Switching a topic off custom ack deadlines leaves its current deadline in place; nothing
        // resets it to the default.
        if(customAckDeadline && subscription.getAckDeadlineSeconds() != ackDeadlineSeconds) {
            subscriptionBuilder.setAckDeadlineSeconds(ackDeadlineSeconds);
            fieldMask.addPaths("ack_deadline_seconds");
            configurationChanged = true;
            log.debug("{}: ack_deadline_seconds {} => {}", subscription.getName(), subscription.getAckDeadlineSeconds(), ackDeadlineSeconds);
        }

        // When nothing differs, no request is sent at all.
        if (configurationChanged) {
            UpdateSubscriptionRequest.Builder request = UpdateSubscriptionRequest.newBuilder()
                    .setSubscription(subscriptionBuilder)
                    .setUpdateMask(fieldMask);

            try {
                Subscription updatedSubscription = adminClient.updateSubscription(request.build());
                log.info("updated subscription: {}", updatedSubscription);
            } catch (ApiException e) {
                log.error("Failed to apply subscription updates", e);
            }
        }

    }

    /**
     * Separate transport for subscribers with its own channel, inbound message and metadata size
     * limits and keep-alive; subscriberFactory uses it only when
     * PUBSUB_SUBSCRIBER_TRANSPORT_CHANNEL_ENABLED is set.
     */
    @Bean
    @Qualifier("subscriberTransportChannel")
    public TransportChannelProvider subscriberTransportChannelProvider(
            final ApplicationProperties props,
            final DynamicCloud cloud) throws IOException {
        return SubscriptionAdminSettings
                .defaultGrpcTransportProviderBuilder()
                .setMaxInboundMessageSize(props.PUBSUB_INBOUND_MESSAGE_SIZE_MAX.get())
                .setMaxInboundMetadataSize(props.PUBSUB_INBOUND_METADATA_SIZE_MAX.get())
                .setKeepAliveTime(org.threeten.bp.Duration.ofSeconds(props.PUBSUB_KEEP_ALIVE_DURATION.get().getSeconds()))
                .setEndpoint(url(cloud))
                .setChannelConfigurator(channelBuilder -> {
                    // The gRPC provider passes a ManagedChannelBuilder, so the raw cast lets
                    // plaintext be switched on as on the shared channel.
                    ManagedChannelBuilder managedChannelBuilder = (ManagedChannelBuilder) channelBuilder;

                    if (!props.PUBSUB_SSL_ENABLED.get()) {
                        managedChannelBuilder.usePlaintext();
                    }
                    return managedChannelBuilder;
                })
                .build();
    }

    /**
     * Project id used for resource names by the admin, publisher and subscriber factories.
     */
    @Bean
    public GcpProjectIdProvider gcpProjectIdProvider() {
        return new DefaultGcpProjectIdProvider();
    }

    /**
     * The credentials are parsed once at bean creation, and the returned lambda hands out that
     * same object every time. Without the service entry, NoCredentialsProvider is used and
     * requests carry no credentials.
     */
    @Bean
    public CredentialsProvider credentialsProvider(DynamicCloud cloud) throws IOException {
        Optional<RawServiceInfo> si = UPSs.findServiceInfoByName(cloud, "google-application-credentials");
        if(si.isPresent()) {
            Credentials credentials = GoogleCredentials.fromStream(si.get().toByteSource().openBufferedStream());
            return () -> credentials;
        }
        return NoCredentialsProvider.create();
    }

    /**
     * Publishers use the primary shared channel and the same endpoint and credentials as the admin
     * clients.
     */
    @Bean
    public PublisherFactory publisherFactory(
            ApplicationProperties props,
            DynamicCloud cloud,
            GcpProjectIdProvider id,
            TransportChannelProvider channelProvider,
            CredentialsProvider credentialsProvider) throws IOException {
        DefaultPublisherFactory factory = new DefaultPublisherFactory(id);

        factory.setEnableMessageOrdering(props.PUBSUB_MESSAGE_ORDERING_ENABLED.get());
        factory.setChannelProvider(channelProvider);
        factory.setEndpoint(url(cloud));
        factory.setCredentialsProvider(credentialsProvider);
        // Batching settings are applied only when enabled; otherwise the library defaults stay.
        // Count and byte thresholds are widened to long and the delay goes through milliseconds.
        if (props.PUBSUB_PRODUCER_BATCHING_ENABLED.get()) {
            factory.setBatchingSettings(
                    BatchingSettings
                            .newBuilder()
                            .setElementCountThreshold((long) props.PUBSUB_PRODUCER_BATCHING_MESSAGE_COUNT.get())
                            .setRequestByteThreshold((long) props.PUBSUB_PRODUCER_BATCHING_BYTES_COUNT.get())
                            .setDelayThreshold(org.threeten.bp.Duration.ofMillis(props.PUBSUB_PRODUCER_BATCHING_DELAY.get().toMillis()))
                            .build());
        }

        // The caching wrapper reuses one Publisher per topic instead of building one per publish.
        return new CachingPublisherFactory(factory);
    }

    /**
     * Builds the pulling side from a PubSubConfiguration seeded with the project id. Parallel pull
     * count is always applied, while the ack-extension cap is applied only under the override flag
     * and is passed in whole seconds.
     */
    @Bean
    public SubscriberFactory subscriberFactory(
            ApplicationProperties props,
            DynamicCloud cloud,
            GcpProjectIdProvider id,
            TransportChannelProvider defaultTransportChannel,
            @Qualifier("subscriberTransportChannel") TransportChannelProvider subscriberTransportChannel,
            CredentialsProvider credentialsProvider) throws IOException {
        PubSubConfiguration config = new PubSubConfiguration();
        config.initialize (id.getProjectId());
        config.getSubscriber().setParallelPullCount(props.PUBSUB_PARALLEL_PULL_COUNT.get());
        if (props.PUBSUB_OVERRIDE_SUBSCRIBER_FACTORY_CONFIG.get()) {
            config.getSubscriber().setMaxDurationPerAckExtension(props.PUBSUB_MOD_ACK_DEADLINE_MAX_EXTENSION_DURATION.get().toSeconds());
        }

        DefaultSubscriberFactory factory = new DefaultSubscriberFactory(id, config);
        // Chooses between the dedicated subscriber channel and the primary shared one; both reach
        // the same endpoint.
        if (props.PUBSUB_SUBSCRIBER_TRANSPORT_CHANNEL_ENABLED.get()) {
            factory.setChannelProvider(subscriberTransportChannel);
            log.info("subscriber transport channel is used for SubscriberFactory creation");
        } else {
            factory.setChannelProvider(defaultTransportChannel);
        }

        // The pull endpoint is set explicitly as well, so subscribers address the same host as the
        // transport.
        factory.setPullEndpoint(url(cloud));
        factory.setCredentialsProvider(credentialsProvider);
        return factory;
    }

    @Bean
    public PubsubContextWorkerFactory pubsubContextWorkerFactory() {
        return new PubsubContextWorkerFactory();
    }

    /**
     * One thread serves every task, so tasks run one at a time and a long task delays the rest.
     */
    @Bean(name = "taskScheduler")
    public TaskScheduler taskScheduler() {
        return new ConcurrentTaskScheduler(Executors.newSingleThreadScheduledExecutor());
    }

    /**
     * Every bean here reads the endpoint through this method, each call looking the "pubsub"
     * service entry up again.
     */
    protected String url(DynamicCloud cloud) throws IOException {
        RawServiceInfo si = UPSs.findRequiredServiceInfoByName(cloud, "pubsub");
        return si.read();
    }
    /**
     * Ensures the shared dead-letter topic and this app's subscription on it, then returns the
     * topic for the subscription's dead-letter policy. The empty ExpirationPolicy has no ttl,
     * which Pub/Sub treats as never expiring.
     */
    protected Topic getDeadLetterTopic(String topicName, String applicationId, PubSubAdmin admin) {
        int retryAttempts = 0;

        String deadLetterTopic = String.format("%s-%s", topicName, DLQ_POSTFIX);
        String deadLetterSubscription = String.format("%s-%s-%s", topicName, applicationId, DLQ_POSTFIX);
        Topic dlq = null;

        // The loop ends once the topic and its subscription both exist. A failure in either clears
        // dlq, so the attempt is retried.
        do {
            try {
                if (Objects.isNull(admin.getTopic(deadLetterTopic))) {
                    dlq = admin.createTopic(deadLetterTopic);
                } else {
                    dlq = admin.getTopic(deadLetterTopic);
                }

                // Pub/Sub drops messages published to a topic with no subscriptions, so this
                // subscription keeps dead-lettered messages retained.
                if (Objects.isNull(admin.getSubscription(deadLetterSubscription))) {
                    admin.createSubscription (
                            Subscription
                                    .newBuilder()
                                    .setName(deadLetterSubscription)
                                    .setTopic(deadLetterTopic)
                                    .setExpirationPolicy(ExpirationPolicy.newBuilder().build())
                    );
                }
            } catch (RuntimeException e) {
                // Only runtime exceptions are retried; an Error escapes the loop at once.
                log.error("Exception when creating dead letter topic/subscription", e);
                dlq = null;
                retryAttempts++;
            }
        } while (dlq == null && retryAttempts < MAX_RETRY_DLQ_CREATION_ATTEMPTS);

        // Reached only after three failures, each of which left dlq null. Throwing here stops the
        // caller from building a subscription whose dead letters have no topic or no subscriber.
        if (dlq == null) {
            throw new RuntimeException("Failed to create or get the dead letter topic/subscription after multiple attempts.");
        }

        return dlq;
    }

    /**
     * Builds topic and subscription admin settings over the same channel provider and credentials,
     * runs the action, and closes admin, subscription client and topic client in reverse order,
     * also when the action throws.
     */
    protected void doInPubsubAdmin(
            GcpProjectIdProvider id,
            TransportChannelProvider channelProvider,
            CredentialsProvider credentialsProvider,
            PubSubAdminConsumer action) throws Throwable {
        TopicAdminSettings.Builder topicSettings = TopicAdminSettings.newBuilder();
        topicSettings.setCredentialsProvider(credentialsProvider);
        topicSettings.setTransportChannelProvider(channelProvider);


        SubscriptionAdminSettings.Builder subscriptionSettings = SubscriptionAdminSettings.newBuilder();
        subscriptionSettings.setTransportChannelProvider(channelProvider);
        subscriptionSettings.setCredentialsProvider(credentialsProvider);

        try (
                TopicAdminClient topicClient = TopicAdminClient.create(topicSettings.build());
                SubscriptionAdminClient subscriptionClient = SubscriptionAdminClient.create(subscriptionSettings.build());
                PubSubAdmin admin = new PubSubAdmin(id, topicClient, subscriptionClient)) {

            // The raw subscription client is passed alongside the admin because the field-mask
            // update in updateSubscriptionSettingsIfChanged goes through it directly.
            action.doInPubSubAdmin (admin, subscriptionClient);
        }
    }

    /**
     * Callback for doInPubsubAdmin; it may throw any Throwable, which propagates to the caller
     * after the clients close.
     */
    @FunctionalInterface
    public static interface PubSubAdminConsumer {
        void doInPubSubAdmin(PubSubAdmin admin, SubscriptionAdminClient subscriptionClient) throws Throwable;
    }
}

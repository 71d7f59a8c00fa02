/*
 * Runs one request/reply round trip over Pub/Sub against a Pub/Sub emulator in a container, then
 * checks that the reply consumer warns about a slow network trip only once the alert threshold
 * drops to zero. The test puts the emulator endpoint and subscription settings into a mock
 * configuration and boots a Spring context from the nested AppConfig. While that context starts,
 * the transport channel bean creates the request and response topics, their subscriptions and
 * dead-letter topics before returning the channel the rest of the wiring uses. sendRequest then
 * publishes through the combined post template and waits on a latch that only a successful reply
 * releases.
 */
package com.meltatia.gcp.pubsub;

import api.v1.ApiFactory;
import api.v1.MockApiFactory;

import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.grpc.GrpcTransportChannel;
import com.google.api.gax.rpc.ApiException;
import com.google.api.gax.rpc.FixedTransportChannelProvider;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.cloud.pubsub.v1.SubscriptionAdminClient;
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings;
import com.google.cloud.pubsub.v1.TopicAdminClient;
import com.google.cloud.pubsub.v1.TopicAdminSettings;
import com.google.cloud.spring.core.GcpProjectIdProvider;
import com.google.cloud.spring.pubsub.PubSubAdmin;
import com.google.cloud.spring.pubsub.core.PubSubTemplate;
import com.google.cloud.spring.pubsub.support.PublisherFactory;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.ByteString;
import com.google.protobuf.FieldMask;
import com.google.protobuf.Message;
import com.google.pubsub.v1.DeadLetterPolicy;
import com.google.pubsub.v1.ExpirationPolicy;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.RetryPolicy;
import com.google.pubsub.v1.Subscription;
import com.google.pubsub.v1.UpdateSubscriptionRequest;
import com.meltatia.api.NoOpStackTracer;
import com.meltatia.api.Topic;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.api.jpa.CompositeStackTracer;
import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.dispatch.EventQueuePostSpec;
import com.meltatia.dispatch.NotifyQueuePostSpec;
import com.meltatia.dispatch.ReadOnlyHandler;
import com.meltatia.dispatch.RequestQueuePostSpec;
import com.meltatia.dispatch.TransactionalRequest;
import com.meltatia.dispatch.TransactionalRequestHandler;
import com.meltatia.dispatch.TransactionalRequestOutcome;
import com.meltatia.gcp.pubsub.config.PubsubAutoConfigurator;
import com.meltatia.gcp.pubsub.config.PubsubDiModule;
import com.meltatia.gcp.pubsub.consumer.PubsubContextWorkerFactory;
import com.meltatia.gcp.pubsub.consumer.PubsubReplyTopicConsumer;
import com.meltatia.gcp.pubsub.producer.PubsubPostTemplate;
import com.meltatia.rpc.DefaultRequestReplyMapper;
import com.meltatia.rpc.QueuePostTemplate;
import com.meltatia.rpc.TransitionalPostTemplate;
import com.meltatia.rpc.WrappedQueuePost;

import io.grpc.ManagedChannel;
import io.netty.util.AsciiString;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import nl.altindag.log.LogCaptor;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ConcurrentTaskScheduler;
import org.testcontainers.containers.PubSubEmulatorContainer;
import org.testcontainers.utility.DockerImageName;

public class PubsubIntegrationTest {
    /**
     * Static logger, used by the subscription-update code inside the static nested AppConfig.
     */
    private static final Logger log = LoggerFactory.getLogger(PubsubIntegrationTest.class);

    /**
     * Per-instance logger, used by the reply callbacks in sendRequest.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Suffix for dead-letter names: "orders" gives topic "orders-dlq" and, for app id "app",
     * subscription "orders-app-dlq".
     */
    private static final String DLQ_POSTFIX = "dlq";
    /**
     * Upper bound on RuntimeExceptions tolerated by getDeadLetterTopic before it gives up.
     */
    private static final int MAX_RETRY_DLQ_CREATION_ATTEMPTS = 3;

    @Test
    public void works() throws Throwable {
        // The millisecond suffix gives each run its own topic names, so a run does not reuse
        // topics or subscriptions left over from an earlier one.
        String topicReq = "topicReq" + System.currentTimeMillis();
        String topicResp = "topicResp" + System.currentTimeMillis();

        try (
                PubSubEmulatorContainer emulator = new PubSubEmulatorContainer(
                        DockerImageName.parse("gcr.io/google.com/cloudsdktool/google-cloud-cli")
                )
        ) {
            // The emulator has to be running before its endpoint is read into the configuration
            // below.
            emulator.start();

            ApplicationConfig cfg = MockCloud.newMock().build();
            cfg.setLocalProperty("test.topicReq", topicReq);
            cfg.setLocalProperty("test.topicResp", topicResp);
            // Points the Pub/Sub clients at the emulator rather than a real project endpoint.
            cfg.setLocalProperty("endpoint", emulator.getEmulatorEndpoint());
            cfg.setLocalProperty("pubsub.ssl.enabled", false);

            // Retry backoff is set in whole seconds here because the subscription builder keeps
            // only the seconds part (Duration.toSeconds).
            cfg.setLocalProperty("pubsub.subscription.retry-backoff-min", Duration.ofSeconds(0));
            cfg.setLocalProperty("pubsub.subscription.retry-backoff-max", Duration.ofSeconds(500));
            // Becomes the max delivery attempts of each subscription's dead-letter policy.
            cfg.setLocalProperty("pubsub.deadletter.delivery-attempt-max", 10);
            cfg.setLocalProperty("pubsub.subscriber-transport-channel.enabled", true);

            // A one-minute threshold is far above a local emulator round trip, so the first
            // request is expected to log no warning.
            cfg.setLocalProperty("pubsub.network-trip.alert.threshold", Duration.ofMinutes(1));

            Bootstrap bootstrap = new SimpleBootstrap(
                    new ApplicationProperties(cfg), AppConfig.class
            );
            // Starting the context builds every bean. This includes the transport channel bean,
            // which creates topics and subscriptions in the emulator as a side effect.
            ConfigurableApplicationContext applicationContext = bootstrap.run();

            // Captures only the log output of PubsubReplyTopicConsumer, which is where the
            // network-trip warning is expected to come from.
            try (LogCaptor logCaptor = LogCaptor.forClass(PubsubReplyTopicConsumer.class)) {

                TransitionalPostTemplate pubSubTemplate = applicationContext
                        .getBean(TransitionalPostTemplate.class);

                PubsubTopic reqTopic = applicationContext.getBean("reqTopic", PubsubTopic.class);
                PubsubTopic respTopic = applicationContext.getBean("respTopic", PubsubTopic.class);

                // First round trip, under the one-minute threshold.
                sendRequest(pubSubTemplate, reqTopic, respTopic);
                Assertions.assertTrue(logCaptor.getWarnLogs().isEmpty());

                // Lowers the threshold to zero at runtime with no restart. The next assertion
                // expects the consumer to read the new value, so any measured trip now counts as
                // high.
                bootstrap.cfg().setLocalProperty(
                        "pubsub.network-trip.alert.threshold", Duration.ofNanos(0)
                );

                sendRequest(pubSubTemplate, reqTopic, respTopic);

                // get(0) fails the test with an exception if no warning was captured at all, and
                // not only when the text differs.
                Assertions.assertTrue(logCaptor.getWarnLogs().get(0).contains("High network trip"));
            } finally {
                // Shutdown sits in finally so the context closes even when an assertion fails; the
                // emulator container is closed afterwards by the outer try-with-resources.
                bootstrap.shutdown();
            }
        }
    }


    /**
     * Sends one request to reqTopic with respTopic as the reply destination, and blocks until the
     * reply callback succeeds or 30 seconds pass.
     */
    private void sendRequest(
            TransitionalPostTemplate pubSubTemplate,
            PubsubTopic reqTopic,
            PubsubTopic respTopic
    ) throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        // The payload is just this test instance's toString text; TestHandler only logs, so the
        // content does not matter.
        String v = toString();
        PubsubMessage record = PubsubMessage.newBuilder()
                .setData(ByteString.copyFromUtf8(v))
                .build();

        // directExecutor runs the callback on whichever thread completes the future, so no extra
        // executor is needed.
        pubSubTemplate.sendReq(reqTopic, respTopic, record)
                .addCallback(new FutureCallback<ResponseWrapperFacade>() {
                    @Override
                    public void onSuccess(ResponseWrapperFacade result) {
                        logger.trace("messageId {} processed successfully with result : {}", record.getMessageId(), result);
                        latch.countDown();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // A failure only logs and never counts the latch down, so it shows up as
                        // the 30-second await returning false.
                        logger.error(t.getMessage(), t);
                    }
                }, MoreExecutors.directExecutor());

        // await returns false on timeout, and that fails the test.
        Assertions.assertTrue(latch.await(30, TimeUnit.SECONDS));
    }

    @Configuration
    @Import(PubsubTestConfig.class)
    public static class AppConfig extends AbstractBootstrapAware {
        @Value("${endpoint}")
        private String endpoint;

        @Value("${test.topicReq}")
        private String topicReq;

        @Value("${test.topicResp}")
        private String topicResp;

        /**
         * Gathers every PubsubTopic and TransactionalRequestHandler bean, along with props, tracer
         * and meter registry from the inherited bootstrap, into the auto-configurator.
         */
        @Bean
        public PubsubAutoConfigurator pubsubAutoConfigurator(
                GenericApplicationContext applicationContext,
                List<PubsubTopic> topics,
                TransitionalPostTemplate postTemplate,
                List<TransactionalRequestHandler<?, ?>> handlers,
                PubsubContextWorkerFactory workerFactory,
                ApiFactory apiFactory,
                CompositeStackTracer stackTracer,
                PubSubTemplate pubSubTemplate,
                DefaultRequestReplyMapper mapper,
                @Qualifier("taskScheduler") TaskScheduler taskScheduler) {
            return PubsubAutoConfigurator.builder().applicationContext(applicationContext)
                    .props(bootstrap.props()).tracer(bootstrap.tracer())
                    .meterRegistry(bootstrap.meterRegistry()).topics(topics).postTemplate(postTemplate)
                    .handlers(handlers).workerFactory(workerFactory)
                    .apiFactory(apiFactory).stackTracer(stackTracer)
                    .pubSubTemplate(pubSubTemplate).mapper(mapper)
                    .taskScheduler(taskScheduler)
                    .build();
        }

        @Bean
        public TransitionalPostTemplate postTemplate(PubsubPostTemplate pubsub) {
            // Each method here either returns null or does nothing, so this template can neither
            // send nor publish anything.
            QueuePostTemplate<Object> rabbitPostTemplate = new QueuePostTemplate<>() {
                @Override
                public WrappedQueuePost sendReq(Topic destination, Topic replyTo, Message payload) {
                    return null;
                }

                @Override
                public CompletableFuture<Object> sendEvent(EventQueuePostSpec spec) {
                    return null;
                }

                @Override
                public CompletableFuture<Object> sendNotify(NotifyQueuePostSpec spec) {
                    return null;
                }

                @Override
                public void publishReply(TransactionalRequestOutcome outcome) {
                }

                @Override
                public void publishNotifications(Topic topic, TransactionalRequestOutcome outcome) {
                }

                @Override
                public void publishEvents(Topic topic, TransactionalRequestOutcome outcome) {
                }

                @Override
                public WrappedQueuePost sendReq(RequestQueuePostSpec spec) {
                    return null;
                }
            };
            // Pairs the inert template above with the Pub/Sub one; the test resolves this combined
            // template by type and sends through it.
            return new TransitionalPostTemplate(rabbitPostTemplate, pubsub);
        }

        @Bean
        public TaskScheduler taskScheduler() {
            // Single-threaded scheduler; the bean name "taskScheduler" is what the qualified
            // parameter of pubsubAutoConfigurator resolves to.
            return new ConcurrentTaskScheduler(Executors.newSingleThreadScheduledExecutor());
        }

        @Bean
        public PubsubTopic reqTopic() {
            // Request topic: it overrides only name and configure, so response-topic and
            // per-subscriber delivery flags keep the interface defaults.
            return new PubsubTopic() {
                @Override
                public AsciiString name() {
                    return new AsciiString(topicReq);
                }

                @Override
                public void configure(ApplicationConfig cfg) {
                }
            };
        }

        @Bean
        public NoOpStackTracer stackTracer() {
            return new NoOpStackTracer();
        }

        @Bean
        public PubsubTopic respTopic() {
            // Response topic: deliverToAllSubscribers returning true gives it one subscription per
            // app instance slot, so each instance receives every reply.
            return new PubsubTopic() {
                @Override
                public AsciiString name() {
                    return new AsciiString(topicResp);
                }

                @Override
                public boolean isResponseTopic() {
                    return true;
                }

                @Override
                public boolean deliverToAllSubscribers() {
                    return true;
                }

                @Override
                public void configure(ApplicationConfig cfg) {
                }
            };
        }

        @Bean
        public PubsubPostTemplate pubsubPostTemplate(
                ApiFactory apiFactory,
                DefaultRequestReplyMapper mapper,
                PublisherFactory publisherFactory) throws Exception {
            // The request/reply timeout comes from PUBSUB_REQUEST_REPLY_TIMEOUT in the bootstrap
            // props.
            return new PubsubPostTemplate(
                    bootstrap.props(), bootstrap.tracer(), apiFactory, mapper, publisherFactory,
                    bootstrap.props().PUBSUB_REQUEST_REPLY_TIMEOUT
            );
        }

        @Bean
        public DefaultRequestReplyMapper requestReplyMapper() {
            return new DefaultRequestReplyMapper();
        }

        //Custom test setup
        @Bean
        public TestHandler handler() {
            return new TestHandler();
        }

        @Bean
        public ApiFactory apiFactory() throws Exception {
            return new MockApiFactory();
        }

        @Bean
        @Qualifier("integrationTransportChannel")

        public TransportChannelProvider transportTest(
                List<PubsubTopic> topics,
                GcpProjectIdProvider projectIdProvider,
                ManagedChannel channel,
                CredentialsProvider credentialsProvider) throws Throwable {

            // A fixed provider reuses the one channel for every client built from it, including
            // both admin clients below.
            FixedTransportChannelProvider channelProvider = FixedTransportChannelProvider.create(
                    GrpcTransportChannel.create(channel)
            );

            doInPubsubAdmin(projectIdProvider, channelProvider, credentialsProvider, (admin, subscriptionAdminClient) -> {
                String appId = bootstrap.props().CLOUD_APP_ID.get();
                String slot = bootstrap.props().CLOUD_APP_INSTANCE_INDEX.get();
                // When true, existing subscriptions are deleted and built again from the current
                // properties instead of being kept.
                boolean recreateSubscriptions = bootstrap.props().PUBSUB_RECREATE_SUBSCRIPTIONS.get();

                for (PubsubTopic topicDefinition : topics) {
                    String topicName = topicDefinition.name().toString();
                    // Creates the topic only when lookup returns null, meaning it is not found.
                    if (Objects.isNull(admin.getTopic(topicName))) {
                        logger.info(
                                "created topic: {}", admin.createTopic(topicName).getName()
                        );
                    }
                    String subscriptionName;

                    // Example with appId "app" and slot "0": a response topic "topicResp1" gets
                    // "topicResp1-app-0", while request topic "topicReq1" gets the shared
                    // "topicReq1-app".
                    if (topicDefinition.deliverToAllSubscribers()) {
                        subscriptionName = String.format("%s-%s-%s",
                                topicName, appId, slot
                        );
                    } else {
                        subscriptionName = String.format("%s-%s", topicName, appId);
                    }

                    Subscription subscription = admin.getSubscription(subscriptionName);
                    boolean subscriptionExists = Objects.nonNull(
                            admin.getSubscription(subscriptionName)
                    );

                    // Builds a full subscription when none exists or when recreation is requested.
                    // The dead-letter topic is resolved first because the policy needs its name.
                    if (!subscriptionExists || recreateSubscriptions) {
                        com.google.pubsub.v1.Topic dlq = getDeadLetterTopic(
                                topicName, appId, admin
                        );

                        Subscription.Builder subscriptionBuilder = Subscription.newBuilder()
                                .setName(subscriptionName)
                                .setTopic(topicName)
                                .setMessageRetentionDuration(
                                        com.google.protobuf.Duration.newBuilder().setSeconds(
                                                bootstrap.props().PUBSUB_SUBSCRIPTION_MESSAGE_RETENTION_DURATION.get().getSeconds()
                                        )
                                )
                                .setEnableExactlyOnceDelivery(
                                        bootstrap.props().PUBSUB_SUBSCRIPTION_EXACTLY_ONCE_DELIVERY_ENABLED.get()
                                )
                                .setRetainAckedMessages(
                                        bootstrap.props().PUBSUB_SUBSCRIPTION_RETAIN_ACKED_MESSAGES.get()
                                )
                                .setDeadLetterPolicy(
                                        DeadLetterPolicy.newBuilder()
                                                .setDeadLetterTopic(dlq.getName())
                                                .setMaxDeliveryAttempts(
                                                        bootstrap.props().PUBSUB_DEADLETTER_DELIVERY_ATTEMPT_MAX.get()
                                                )
                                                .build()
                                )
                                .setRetryPolicy(
                                        RetryPolicy.newBuilder()
                                                .setMinimumBackoff(
                                                        com.google.protobuf.Duration.newBuilder().setSeconds(
                                                                bootstrap.props().PUBSUB_SUBSCRIPTION_RETRY_BACKOFF_MIN
                                                                        .get()
                                                                        .toSeconds()
                                                        ).build()
                                                )
                                                .setMaximumBackoff(
                                                        com.google.protobuf.Duration.newBuilder().setSeconds(
                                                                bootstrap.props().PUBSUB_SUBSCRIPTION_RETRY_BACKOFF_MAX
                                                                        .get()
                                                                        .toSeconds()
                                                        ).build()
                                                )
                                                .build()
                                )
                                .setEnableMessageOrdering(
                                        bootstrap.props().PUBSUB_MESSAGE_ORDERING_ENABLED.get()
                                );

                        // Topics without a custom deadline keep the service's default ack
                        // deadline.
                        if (topicDefinition.withCustomAckDeadline()) {
                            subscriptionBuilder.setAckDeadlineSeconds(
                                    (int) bootstrap.props().PUBSUB_ACK_DEADLINE.get().toSeconds()
                            );
                        }
                        // With recreation, the old subscription is deleted just before the create
                        // call, so a create with the same name does not collide with it.
                        if (recreateSubscriptions && subscriptionExists) {
                            admin.deleteSubscription(subscriptionName);
                        }
                        logger.info("created subscription: {}", admin.createSubscription(subscriptionBuilder));
                    }
                    // Any subscription found at the start goes through the in-place update check,
                    // using the snapshot read before the steps above.
                    if (subscriptionExists) {
                        updateSubscriptionSettingsIfChanged(subscriptionAdminClient, subscription, topicDefinition.withCustomAckDeadline());
                    }
                }
            });
            return channelProvider;
        }

        /**
         * Creates topic and subscription admin clients that share the given channel and
         * credentials, wraps them in a PubSubAdmin, and runs the action with both the wrapper and
         * the raw subscription client. The clients are closed when the action returns or throws.
         */
        private void doInPubsubAdmin(
                GcpProjectIdProvider id,
                @Qualifier("integrationTransportChannel") TransportChannelProvider channelProvider,
                CredentialsProvider credentialsProvider,
                PubsubDiModule.PubSubAdminConsumer action
        ) throws Throwable {
            TopicAdminSettings.Builder topicSettings = TopicAdminSettings.newBuilder();
            topicSettings.setCredentialsProvider(credentialsProvider);
            topicSettings.setTransportChannelProvider(channelProvider);

            SubscriptionAdminSettings.Builder subscriptionSettings = SubscriptionAdminSettings.newBuilder();
            subscriptionSettings.setTransportChannelProvider(channelProvider);
            subscriptionSettings.setCredentialsProvider(credentialsProvider);
            try (
                    TopicAdminClient topicClient = TopicAdminClient.create(topicSettings.build());
                    SubscriptionAdminClient subscriptionClient = SubscriptionAdminClient.create(subscriptionSettings.build());
                    PubSubAdmin admin = new PubSubAdmin(id, topicClient, subscriptionClient)
            ) {
                // The two test topics are created here, before the action runs its own per-topic
                // existence checks.
                admin.createTopic(topicReq);
                admin.createTopic(topicResp);
                action.doInPubSubAdmin(admin, subscriptionClient);
            }
        }

        /**
         * Brings an existing subscription in line with current properties without recreating it.
         * It compares exactly-once delivery, retained acked messages, retention and, for
         * custom-deadline topics, the ack deadline, then sends a single update naming only the
         * changed fields. For example, a stored retention of 600 s against a configured 3600 s
         * adds only "message_retention_duration" to the mask.
         */
        private void updateSubscriptionSettingsIfChanged(
                SubscriptionAdminClient adminClient,
                Subscription subscription,
                boolean customAckDeadline) {
            // Starting from a copy of the current subscription keeps unchanged fields as they are;
            // the field mask limits what the server overwrites.
            Subscription.Builder subscriptionBuilder = Subscription.newBuilder(subscription);
            FieldMask.Builder fieldMask = FieldMask.newBuilder();
            boolean configurationChanged = false;

            // The comparison below unboxes this Boolean, so a null property value throws there.
            Boolean exactlyOnceDelivery = bootstrap.props().PUBSUB_SUBSCRIPTION_EXACTLY_ONCE_DELIVERY_ENABLED.get();

            if (subscription.getEnableExactlyOnceDelivery() != exactlyOnceDelivery) {
                subscriptionBuilder.setEnableExactlyOnceDelivery(exactlyOnceDelivery);
                fieldMask.addPaths("enable_exactly_once_delivery");
                configurationChanged = true;
                log.debug("{}: enable_exactly_once_delivery {} => {}",
                        subscription.getName(),
                        subscription.getEnableExactlyOnceDelivery(),
                        exactlyOnceDelivery);
            }

            boolean retainAckedMessages = bootstrap.props().PUBSUB_SUBSCRIPTION_RETAIN_ACKED_MESSAGES.get();

            if (subscription.getRetainAckedMessages() != retainAckedMessages) {
                subscriptionBuilder.setRetainAckedMessages(retainAckedMessages);
                fieldMask.addPaths("retain_acked_messages");
                configurationChanged = true;
                log.debug("{}: retain_acked_messages {} => {}",
                        subscription.getName(),
                        subscription.getRetainAckedMessages(),
                        retainAckedMessages);
            }

            // Compared in whole seconds on both sides, so a retention that differs only below one
            // second counts as unchanged.
            long messageRetentionSeconds = bootstrap.props().PUBSUB_SUBSCRIPTION_MESSAGE_RETENTION_DURATION.get().getSeconds();

            if (subscription.getMessageRetentionDuration().getSeconds() != messageRetentionSeconds) {
                com.google.protobuf.Duration newMessageRetention =
                        com.google.protobuf.Duration.newBuilder().setSeconds(
                                messageRetentionSeconds
                        ).build();
                subscriptionBuilder.setMessageRetentionDuration(newMessageRetention);
                fieldMask.addPaths("message_retention_duration");
                configurationChanged = true;
                log.debug("{}: message_retention_duration {} => {}",
                        subscription.getName(),
                        subscription.getMessageRetentionDuration().getSeconds(),
                        messageRetentionSeconds);
            }

            // The cast truncates sub-second parts. For example, a 10.9s deadline becomes 10
            // seconds. As at creation, only topics with a custom deadline get it.
            int ackDeadlineSeconds = (int) bootstrap.props().PUBSUB_ACK_DEADLINE.get().toSeconds();
            if (customAckDeadline && subscription.getAckDeadlineSeconds() != ackDeadlineSeconds) {
                subscriptionBuilder.setAckDeadlineSeconds(ackDeadlineSeconds);
                fieldMask.addPaths("ack_deadline_seconds");
                configurationChanged = true;
                log.debug("{}: ack_deadline_seconds {} => {}",
                        subscription.getName(),
                        subscription.getAckDeadlineSeconds(),
                        ackDeadlineSeconds);
            }

            // With nothing changed, no request is sent at all.
            if (configurationChanged) {
                UpdateSubscriptionRequest request = UpdateSubscriptionRequest.newBuilder()
                        .setSubscription(subscriptionBuilder)
                        .setUpdateMask(fieldMask)
                        .build();

                try {
                    Subscription updatedSubscription = adminClient.updateSubscription(request);
                    log.info("updated subscription: {}", updatedSubscription);
                } catch (ApiException e) {
                    log.error("Failed to apply subscription updates", e);
                }
            }
        }


        /**
         * Gets or creates the dead-letter topic "<topic>-dlq" and makes sure it has a subscription
         * "<topic>-<appId>-dlq", retrying on RuntimeException. The topic is returned so the caller
         * can put its name into the dead-letter policy.
         */
        private com.google.pubsub.v1.Topic getDeadLetterTopic(
                String topicName, String appId, PubSubAdmin admin
        ) {
            int retryAttempts = 0;
            String deadLetterTopic = String.format("%s-%s", topicName, DLQ_POSTFIX);
            String deadLetterSubscription = String.format("%s-%s-%s", topicName, appId, DLQ_POSTFIX);
            com.google.pubsub.v1.Topic dlq = null;
            // The loop stops once the topic and its subscription both exist, or after three
            // RuntimeExceptions. Any other exception type propagates immediately.
            do {
                try {
                    if (Objects.isNull(admin.getTopic(deadLetterTopic))) {
                        dlq = admin.createTopic(deadLetterTopic);
                    } else {
                        dlq = admin.getTopic(deadLetterTopic);
                    }
                    if (Objects.isNull(admin.getSubscription(deadLetterSubscription))) {
                        admin.createSubscription(
                                Subscription.newBuilder().setName(deadLetterSubscription).setTopic(deadLetterTopic)
                                        .setExpirationPolicy(ExpirationPolicy.newBuilder()
                                                .build()) // Creates the policy to never expire.
                        );
                    }
                } catch (RuntimeException e) {
                    // Clearing dlq makes the loop condition run another attempt even when the
                    // topic was obtained before the subscription step threw.
                    dlq = null;
                    retryAttempts++;
                    logger.error("Exception when creating dead letter topic/subscription", e);
                }
            } while (dlq == null && retryAttempts < MAX_RETRY_DLQ_CREATION_ATTEMPTS);

            // This is reached only when all three attempts failed before both were obtained.
            // Throwing here aborts bean creation and therefore startup.
            if (dlq == null) {
                throw new RuntimeException("Failed to create or get the dead letter topic/subscription after multiple attempts.");
            }

            return dlq;
        }
    }

    /**
     * Request handler registered as a bean so the auto-configurator receives it in its handler
     * list; it also implements ReadOnlyHandler.
     */
    public static class TestHandler extends TransactionalRequestHandler<PubsubMessage, PubsubMessage.Builder>
            implements ReadOnlyHandler<PubsubMessage, PubsubMessage.Builder> {

        @Override
        public void apply(TransactionalRequest<PubsubMessage, PubsubMessage.Builder> cmd) {
            // Only logs; the reply the test waits for does not depend on anything this handler
            // changes.
            logger.info("Handler applied");
        }
    }
}

/*
 * Checks that raw Pub/Sub messages pulled through a Spring Integration inbound adapter are routed
 * by PubsubChannel into the worker factory's actors and acked by hand. The test publishes 512
 * plain messages over 64 ordering keys to an emulator and waits on a shared latch. It also turns
 * on the subscriber-factory override, which sets the ack-extension limit and parallel pull count
 * from properties, and it disables gRPC retry. The adapter is built with auto-startup off. An
 * ApplicationRunner creates the topic and subscription and only then starts the adapter. Messages
 * go from the adapter through a direct-dispatch publish-subscribe channel into PubsubChannel's
 * processor, which submits each one to an actor that counts the latch down and acks.
 */
package com.meltatia.gcp.pubsub;

import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.GrpcTransportChannel;
import com.google.api.gax.rpc.FixedTransportChannelProvider;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.cloud.pubsub.v1.SubscriptionAdminClient;
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings;
import com.google.cloud.pubsub.v1.TopicAdminClient;
import com.google.cloud.pubsub.v1.TopicAdminSettings;
import com.google.cloud.spring.core.GcpProjectIdProvider;
import com.google.cloud.spring.pubsub.PubSubAdmin;
import com.google.cloud.spring.pubsub.core.PubSubConfiguration;
import com.google.cloud.spring.pubsub.core.PubSubTemplate;
import com.google.cloud.spring.pubsub.integration.AckMode;
import com.google.cloud.spring.pubsub.integration.inbound.PubSubInboundChannelAdapter;
import com.google.cloud.spring.pubsub.support.BasicAcknowledgeablePubsubMessage;
import com.google.cloud.spring.pubsub.support.CachingPublisherFactory;
import com.google.cloud.spring.pubsub.support.DefaultPublisherFactory;
import com.google.cloud.spring.pubsub.support.DefaultSubscriberFactory;
import com.google.cloud.spring.pubsub.support.PublisherFactory;
import com.google.cloud.spring.pubsub.support.SubscriberFactory;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.protobuf.ByteString;
import com.google.pubsub.v1.PubsubMessage;
import com.meltatia.api.Topic;
import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.gcp.pubsub.consumer.PubsubChannel;
import com.meltatia.gcp.pubsub.consumer.PubsubContextWorkerFactory;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.netty.util.AsciiString;
import io.vavr.CheckedRunnable;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.channel.PublishSubscribeChannel;
import org.springframework.integration.handler.MessageProcessor;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.SubscribableChannel;
import org.testcontainers.containers.PubSubEmulatorContainer;
import org.testcontainers.utility.DockerImageName;

public class PubsubCustomSubscriberIntegrationTest {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Test
	public void works() throws Throwable {
		String topic = "topic" + System.currentTimeMillis();

		try (PubSubEmulatorContainer emulator = new PubSubEmulatorContainer(
				DockerImageName.parse("gcr.io/google.com/cloudsdktool/cloud-sdk"))) {
			emulator.start();
			int keys = 64;
			int count = keys * 8;
			CountDownLatch latch = new CountDownLatch(count);

			ApplicationConfig cfg = MockCloud.newMock().build();
			cfg.setLocalProperty("test.topic", topic);
			cfg.setLocalProperty("test.subscription", "abc");
			cfg.setLocalProperty("latch", latch);
			cfg.setLocalProperty("endpoint", emulator.getEmulatorEndpoint());
			// Without this flag, subscriberFactory() ignores the two subscriber properties below.
			cfg.setLocalProperty("pubsub.override-subscriber-factory-config", true);

			// The Duration is reduced to whole seconds in subscriberFactory(), so 0 s becomes a
			// per-extension limit of 0.
			cfg.setLocalProperty("pubsub.mod-ack-deadline.max-extension-duration", Duration.ofSeconds(0));
			// Two parallel pull streams feed the adapter's subscriber at once.
			cfg.setLocalProperty("pubsub.parallel-pull.count", 2);
			cfg.setLocalProperty("pubsub.ssl.enabled", false);
			// channel() reads this flag and builds the gRPC channel with retries disabled.
			cfg.setLocalProperty("pubsub.disable-grpc-retry", true);

			Bootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(cfg), AppConfig.class);
			ConfigurableApplicationContext applicationContext = bootstrap.run();
			try {
				PubSubTemplate pubSubTemplate = applicationContext.getBean(PubSubTemplate.class);

				for (int i = 0; i < count; i++) {
					String k = Integer.valueOf(i % keys).toString();
					// Every payload is this test instance's toString(), so the messages differ
					// only by ordering key and server-assigned id.
					String v = toString();
					// The message is sent raw, with no CloudEvent encoding, and the adapter
					// converts its payload to String.
					PubsubMessage record = PubsubMessage.newBuilder().setOrderingKey(k).setData(ByteString.copyFromUtf8(v)).build();

					// Failures are only logged, so a lost publish surfaces as the latch assertion
					// failing.
					pubSubTemplate.publish(topic, record).whenComplete((result, ex) -> {
						if (ex != null)
							logger.error(ex.getMessage(), ex);
						else
							logger.trace("published: {} messageId: {}", record, result);
					});
				}

				// Succeeds only if all 512 messages are processed within 30 seconds.
				Assertions.assertTrue(latch.await(30, TimeUnit.SECONDS));
			} finally {
				bootstrap.shutdown();
			}
		}
	}

	@Configuration
	public static class AppConfig extends AbstractBootstrapAware {
		@Value("${endpoint}")
		private String endpoint;
		@Value("${test.topic}")
		private String topic;
		@Value("${test.subscription}")
		private String subscription;

		@Bean
		public ManagedChannel channel() {
			ManagedChannelBuilder<?> managedChannelBuilder = ManagedChannelBuilder.forTarget("dns:///" + endpoint);
			if ( !bootstrap.props().PUBSUB_SSL_ENABLED.get() )
				managedChannelBuilder.usePlaintext();

			if ( bootstrap.props().PUBSUB_DISABLE_GRPC_RETRY.get() )
				managedChannelBuilder.disableRetry();

			return managedChannelBuilder.build();
		}

		@Bean
		public TransportChannelProvider transport(ManagedChannel channel) {
			return FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel));
		}

		@Bean
		public GcpProjectIdProvider gcpProjectIdProvider() {
			return new GcpProjectIdProvider() {
				@Override
				public String getProjectId() {
					return "test-project";
				}
			};
		}

		@Bean
		public PublisherFactory publisherFactory(GcpProjectIdProvider id, TransportChannelProvider channelProvider) {
			DefaultPublisherFactory factory = new DefaultPublisherFactory(id);
			factory.setEnableMessageOrdering(true);
			factory.setEndpoint(endpoint);
			factory.setChannelProvider(channelProvider);
			factory.setCredentialsProvider(NoCredentialsProvider.create());
			return new CachingPublisherFactory(factory);
		}

		@Bean
		public SubscriberFactory subscriberFactory(GcpProjectIdProvider id, TransportChannelProvider channelProvider) {
			PubSubConfiguration config = new PubSubConfiguration();
			config.initialize(id.getProjectId());

			// Only applied when the override flag is set; otherwise the configuration keeps what
			// initialize() produced.
			if ( bootstrap.props().PUBSUB_OVERRIDE_SUBSCRIBER_FACTORY_CONFIG.get() ) {
				config.getSubscriber().setMaxDurationPerAckExtension(bootstrap.props().PUBSUB_MOD_ACK_DEADLINE_MAX_EXTENSION_DURATION.get().toSeconds());
				config.getSubscriber().setParallelPullCount(bootstrap.props().PUBSUB_PARALLEL_PULL_COUNT.get());
			}

			DefaultSubscriberFactory factory = new DefaultSubscriberFactory(id, config);
			factory.setChannelProvider(channelProvider);
			factory.setPullEndpoint(endpoint);
			factory.setCredentialsProvider(NoCredentialsProvider.create());
			return factory;
		}

		@Bean
		public ApplicationRunner pubsubAdmin(GcpProjectIdProvider id, TransportChannelProvider channelProvider, PubSubInboundChannelAdapter adapter) {
			return new ApplicationRunner() {

				@Override
				public void run(ApplicationArguments args) throws Exception {
					TopicAdminClient topicAdminClient = TopicAdminClient
							.create(TopicAdminSettings
								.newBuilder()
								.setCredentialsProvider(NoCredentialsProvider.create())
								.setTransportChannelProvider(channelProvider)
								.build());
					SubscriptionAdminClient subscriptionAdminClient = SubscriptionAdminClient
							.create(SubscriptionAdminSettings
								.newBuilder()
								.setTransportChannelProvider(channelProvider)
								.setCredentialsProvider(NoCredentialsProvider.create())
								.build());
					try (PubSubAdmin admin = new PubSubAdmin(id, topicAdminClient, subscriptionAdminClient)) {
						admin.createTopic(topic);
						admin.createSubscription(subscription, topic);
					}

					// The adapter has auto-startup off, so no pull starts until this line, after
					// the subscription has been created.
					adapter.start();
				}
			};
		}

		@Bean
		public SubscribableChannel inputMessageChannel() {
			// The direct executor delivers each message on the thread that sends it, which here is
			// the adapter's pull callback thread.
			return new PublishSubscribeChannel(MoreExecutors.directExecutor(), true);
		}

		@Bean
		public PubSubInboundChannelAdapter inboundChannelAdapter(MessageChannel messageChannel, PubSubTemplate pubSubTemplate) {
			PubSubInboundChannelAdapter adapter = new PubSubInboundChannelAdapter(pubSubTemplate, subscription);
			adapter.setOutputChannel(messageChannel);
			// With manual ack mode the adapter leaves acking to the handler and keeps the original
			// message in the headers.
			adapter.setAckMode(AckMode.MANUAL);
			adapter.setPayloadType(String.class);
			// Auto-startup off lets pubsubAdmin create the subscription before any pull begins.
			adapter.setAutoStartup(false);
			return adapter;
		}

		@Bean
		public PubSubTemplate pubsubTemplate(PublisherFactory publisherFactory, SubscriberFactory subscriberFactory) {
			return new PubSubTemplate(publisherFactory, subscriberFactory);
		}

		@Bean
		public PubsubContextWorkerFactory contextWorkerFactory() {
			return new PubsubContextWorkerFactory();
		}

		/**
		 * Wraps the subscribable channel with the bootstrap's properties and meter registry, and
		 * handles each message with the processor below.
		 */
		@SuppressWarnings("deadcode")
		@Bean
		public PubsubChannel pubsubChannel(SubscribableChannel channel, PubsubContextWorkerFactory worker) {
			return new PubsubChannel(bootstrap.props(), bootstrap.meterRegistry(), channel, new MessageProcessor<Object>() {
				@Override
				public Object processMessage(Message<?> message) {
					MessageHeaders headers = message.getHeaders();
					// The adapter stores the original acknowledgeable message under this header,
					// and this handler needs it for the manual ack.
					BasicAcknowledgeablePubsubMessage acknowledgeable = (BasicAcknowledgeablePubsubMessage) headers.get("gcp_pubsub_original_message");
					// Unlike the other test, the work unit is built from the Spring message, not
					// from the acknowledgeable message.
					PubsubWorkUnit unit = new PubsubRecord(new Topic() {
						@Override
						public AsciiString name() {
							return AsciiString.cached(topic);
						}
					}, message);

					// The handler is queued on the actor chosen for this unit, so processMessage
					// returns without waiting for it to finish.
					worker.worker(unit).actor(unit).submit(new CheckedRunnable() {

						@Override
						public void run() {
							CountDownLatch latch = (CountDownLatch) bootstrap.cfg().getRawProperty("latch");

							// The 1 ms sleep gives each task some duration before the count drops.
							Uninterruptibles.sleepUninterruptibly(1, TimeUnit.MILLISECONDS);
							latch.countDown();

							logger.debug(
									"curr count = {}, messageId: {}",
									latch.getCount(),
									unit.messageId());

							// Acking last means a message counts toward the latch before it is
							// acknowledged.
							acknowledgeable.ack();
						}
					});

					// The processor gives back a fresh non-null object, and the actual work
					// continues asynchronously on the actor.
					return new Object();
				}
			});
		}
	}
}

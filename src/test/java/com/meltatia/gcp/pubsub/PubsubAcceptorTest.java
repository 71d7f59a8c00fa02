/*
 * Checks end to end that CloudEvents published to a Pub/Sub emulator reach a subscriber and are
 * run through the worker factory's actors. The test starts an emulator container and passes the
 * topic, subscription, endpoint and a shared latch to the bootstrap as local properties. It then
 * publishes 512 binary-encoded events spread over 64 ordering keys. AppConfig wires every
 * publisher, subscriber and admin client onto a single plaintext gRPC channel to the emulator. Its
 * consumer bean creates the topic and subscription, then subscribes. Each delivery counts the
 * latch down once and is acked, so the test passes when all deliveries finish within 30 seconds.
 */
package com.meltatia.gcp.pubsub;

import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.GrpcTransportChannel;
import com.google.api.gax.rpc.FixedTransportChannelProvider;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.cloud.pubsub.v1.Subscriber;
import com.google.cloud.pubsub.v1.SubscriptionAdminClient;
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings;
import com.google.cloud.pubsub.v1.TopicAdminClient;
import com.google.cloud.pubsub.v1.TopicAdminSettings;
import com.google.cloud.spring.core.GcpProjectIdProvider;
import com.google.cloud.spring.pubsub.PubSubAdmin;
import com.google.cloud.spring.pubsub.core.PubSubConfiguration;
import com.google.cloud.spring.pubsub.core.PubSubTemplate;
import com.google.cloud.spring.pubsub.support.BasicAcknowledgeablePubsubMessage;
import com.google.cloud.spring.pubsub.support.CachingPublisherFactory;
import com.google.cloud.spring.pubsub.support.DefaultPublisherFactory;
import com.google.cloud.spring.pubsub.support.DefaultSubscriberFactory;
import com.google.cloud.spring.pubsub.support.PublisherFactory;
import com.google.cloud.spring.pubsub.support.SubscriberFactory;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.pubsub.v1.PubsubMessage;
import com.meltatia.api.Topic;
import com.meltatia.boot.AbstractBootstrapAware;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.gcp.pubsub.consumer.PubsubContextWorkerFactory;

import io.cloudevents.CloudEvent;
import io.cloudevents.SpecVersion;
import io.cloudevents.core.v1.CloudEventBuilder;
import io.cloudevents.gpubsub.impl.PubsubMessageReaderImpl;
import io.cloudevents.gpubsub.impl.PubsubWithRoutingKeyMessageWriterImpl;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.netty.util.AsciiString;
import io.vavr.CheckedRunnable;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.testcontainers.containers.PubSubEmulatorContainer;
import org.testcontainers.utility.DockerImageName;

public class PubsubAcceptorTest {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Test
	public void works() throws Throwable {
		// The millisecond suffix gives each run its own topic name.
		String topic = "topic" + System.currentTimeMillis();

		try (PubSubEmulatorContainer emulator = new PubSubEmulatorContainer(
				DockerImageName.parse("gcr.io/google.com/cloudsdktool/cloud-sdk"))) {
			emulator.start();
			int keys = 64;
			// 64 keys times 8 gives 512 messages, so each ordering key carries exactly 8 of them.
			int count = keys * 8;
			CountDownLatch latch = new CountDownLatch(count);

			ApplicationConfig cfg = MockCloud.newMock().build();
			cfg.setLocalProperty("test.topic", topic);
			cfg.setLocalProperty("test.subscription", "abc");
			// The latch is stored as a raw object, so the consumer can fetch this same instance
			// and count it down from another thread.
			cfg.setLocalProperty("latch", latch);
			cfg.setLocalProperty("endpoint", emulator.getEmulatorEndpoint());
			// With SSL off, channel() switches to plaintext, which the emulator's gRPC endpoint
			// needs.
			cfg.setLocalProperty("pubsub.ssl.enabled", false);

			Bootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(cfg), AppConfig.class);
			ConfigurableApplicationContext applicationContext = bootstrap.run();
			try {
				PubSubTemplate pubSubTemplate = applicationContext.getBean(PubSubTemplate.class);

				// Only the source lives on this base builder; newBuilder gives each message its
				// own copy, so ids and times never carry over.
				CloudEventBuilder builder = io.cloudevents.core.builder.CloudEventBuilder.v1().withSource(new URI("https://events.example"));
				for (int i = 0; i < count; i++) {
					// For example, i = 130 gives key "2" (130 % 64), the same key as messages 2,
					// 66 and 194.
					String k = Integer.valueOf(i % keys).toString();

					io.cloudevents.core.builder.CloudEventBuilder event = builder
							.newBuilder()
							.withId(Integer.toString(i))
							.withData("text/plain", toString().getBytes(StandardCharsets.UTF_8))
							.withTime(OffsetDateTime.now())
							.withExtension("ext1", true)
							.withExtension("ext2", false)
							.withType("api.v1.Mock");

					// The writer starts from a message builder that already holds the ordering key
					// and encodes the event onto it.
					PubsubWithRoutingKeyMessageWriterImpl serialized = new PubsubWithRoutingKeyMessageWriterImpl(
							PubsubMessage.newBuilder().setOrderingKey(k));

					// Publishing is asynchronous and failures are only logged, so a lost message
					// shows up as the latch timing out below.
					pubSubTemplate.publish(topic, serialized.writeBinary(event.build())).whenComplete((result, ex) -> {
						if (ex != null)
							logger.error(ex.getMessage(), ex);
					});
				}

				// Passes only if all 512 countdowns happen within 30 seconds; latch.await returns
				// false on timeout.
				Assertions.assertTrue(latch.await(30, TimeUnit.SECONDS));
			} finally {
				// Shutting down in finally stops the subscriber even when the assertion fails, and
				// before try-with-resources stops the emulator.
				bootstrap.shutdown();
			}
		}
	}

	/**
	 * Spring configuration that builds the Pub/Sub clients from the properties set in works() and
	 * registers the consuming subscriber.
	 */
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
			// The emulator endpoint is host:port, so the target resolves through the DNS name
			// resolver.
			ManagedChannelBuilder<?> managedChannelBuilder = ManagedChannelBuilder.forTarget("dns:///" + endpoint);
			if ( !bootstrap.props().PUBSUB_SSL_ENABLED.get() )
				managedChannelBuilder.usePlaintext();

			if ( bootstrap.props().PUBSUB_DISABLE_GRPC_RETRY.get() )
				managedChannelBuilder.disableRetry();

			return managedChannelBuilder.build();
		}

		@Bean
		public TransportChannelProvider transport(ManagedChannel channel) {
			// A fixed provider hands this one channel to every client built from it.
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
			// Messages are published with ordering keys, and the Pub/Sub publisher only accepts
			// those when message ordering is enabled.
			factory.setEnableMessageOrdering(true);
			factory.setEndpoint(endpoint);
			factory.setChannelProvider(channelProvider);
			factory.setCredentialsProvider(NoCredentialsProvider.create());
			// The caching wrapper reuses one publisher per topic instead of building one for each
			// of the 512 publishes.
			return new CachingPublisherFactory(factory);
		}

		@Bean
		public SubscriberFactory subscriberFactory(GcpProjectIdProvider id, TransportChannelProvider channelProvider) {
			PubSubConfiguration config = new PubSubConfiguration();
			// The configuration has to be initialized with the project id before the subscriber
			// factory reads its settings.
			config.initialize(id.getProjectId());

			DefaultSubscriberFactory factory = new DefaultSubscriberFactory(id, config);
			factory.setChannelProvider(channelProvider);
			factory.setPullEndpoint(endpoint);
			factory.setCredentialsProvider(NoCredentialsProvider.create());
			return factory;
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
		 * Creates the topic and subscription first, so the subscription exists before the template
		 * starts pulling from it.
		 */
		@SuppressWarnings("deadcode")
		@Bean
		public Subscriber consumer(
				PubsubContextWorkerFactory worker,
				PubSubTemplate template,
				GcpProjectIdProvider id,
				TransportChannelProvider channelProvider) throws IOException {
			subscribe(id, channelProvider);

			return template.subscribe(subscription, new Consumer<BasicAcknowledgeablePubsubMessage>() {
				@Override
				public void accept(BasicAcknowledgeablePubsubMessage acknowledgeable) {
					PubsubMessage msg = acknowledgeable.getPubsubMessage();
					// The work unit pairs the topic name with the acknowledgeable message, and the
					// worker factory uses that unit to pick the actor that runs the handler.
					PubsubWorkUnit unit = new PubsubRecord(new Topic() {
						@Override
						public AsciiString name() {
							return AsciiString.cached(topic);
						}
					}, acknowledgeable);
					// The reader is built on the receiving thread but only decodes the event
					// later, inside the actor.
					PubsubMessageReaderImpl reader = new PubsubMessageReaderImpl(SpecVersion.V1, msg);

					worker.worker(unit).actor(unit).submit(new CheckedRunnable() {

						@Override
						public void run() {
							CountDownLatch latch = (CountDownLatch) bootstrap.cfg().getRawProperty("latch");

							// Sleeping 1 ms makes each task take some time, so tasks queued on the
							// same actor overlap with the pull.
							Uninterruptibles.sleepUninterruptibly(1, TimeUnit.MILLISECONDS);

							// The count drops before the event is decoded, so the latch counts
							// deliveries that reach the actor.
							latch.countDown();
							CloudEvent event = reader.toEvent();
							logger.debug(
									"curr count = {}, messageId: {}, data: {}",
									latch.getCount(),
									msg.getMessageId(),
									new String(event.getData().toBytes()));

							// Acking only after the work is done means a task that never runs
							// leaves the message unacked.
							acknowledgeable.ack();
						}
					});
				}
			});
		}

		/**
		 * Builds admin clients over the shared emulator channel with no credentials, and closes
		 * the PubSubAdmin once the topic and subscription exist.
		 */
		private void subscribe(
				GcpProjectIdProvider id,
				TransportChannelProvider channelProvider) throws IOException {
			TopicAdminClient topicAdminClient = TopicAdminClient
						.create(TopicAdminSettings
							.newBuilder()
							.setCredentialsProvider(NoCredentialsProvider.create())
							.setTransportChannelProvider(channelProvider)
							.build());
			SubscriptionAdminClient adminClient = SubscriptionAdminClient
						.create(SubscriptionAdminSettings
							.newBuilder()
							.setTransportChannelProvider(channelProvider)
							.setCredentialsProvider(NoCredentialsProvider.create())
							.build());
			try (PubSubAdmin admin = new PubSubAdmin(id, topicAdminClient, adminClient)) {
				admin.createTopic(topic);
				admin.createSubscription(subscription, topic);
			}
		}
	}
}

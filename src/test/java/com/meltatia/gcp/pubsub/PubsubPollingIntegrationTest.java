/*
 * Runs the same emulator-backed end-to-end check as the inbound test, but receives messages by
 * polling instead of through a streaming adapter. The test publishes 512 messages over 64 ordering
 * keys and waits up to 30 seconds for the shared latch to reach zero. A
 * SourcePollingChannelAdapter, scheduled by a ThreadPoolTaskScheduler, pulls from a
 * PubSubMessageSource with blocking pulls and manual ack. It feeds the same direct-executor
 * channel and PubsubChannel processor, whose worker task counts down the latch and acks. The
 * ApplicationRunner creates the topic and subscription and then starts the adapter, which has
 * auto-startup disabled.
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
import com.google.cloud.spring.pubsub.integration.inbound.PubSubMessageSource;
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
import org.springframework.integration.endpoint.AbstractEndpoint;
import org.springframework.integration.endpoint.SourcePollingChannelAdapter;
import org.springframework.integration.handler.MessageProcessor;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.testcontainers.containers.PubSubEmulatorContainer;
import org.testcontainers.utility.DockerImageName;

public class PubsubPollingIntegrationTest {
	private final Logger logger = LoggerFactory.getLogger( getClass() );

	@Test
	public void happyPath() throws Throwable {
		// The timestamp suffix gives each run its own topic name.
		String topic = "topic" + System.currentTimeMillis();
		try (PubSubEmulatorContainer emulator = new PubSubEmulatorContainer(
				DockerImageName
						.parse( "gcr.io/google.com/cloudsdktool/cloud-sdk" ) ) ) {
			emulator.start();

			int keys = 64;
			// 64 keys times 8 gives 512 messages, eight per ordering key.
			int count = keys * 8;
			CountDownLatch latch = new CountDownLatch( count );
			ApplicationConfig cfg = MockCloud
					.newMock()
					.build();
			cfg.setLocalProperty( "test.topic", topic );
			cfg.setLocalProperty( "test.subscription", "abc" );
			// The handler reads this exact latch back through
			// bootstrap.cfg().getRawProperty("latch").
			cfg.setLocalProperty( "latch", latch );
			cfg.setLocalProperty( "endpoint", emulator.getEmulatorEndpoint() );
			// With the SSL flag false, channel() builds a plaintext connection, which the emulator
			// needs.
			cfg.setLocalProperty( "pubsub.ssl.enabled", false );
			Bootstrap bootstrap = new SimpleBootstrap(
					new ApplicationProperties( cfg ),
					AppConfig.class );
			ConfigurableApplicationContext applicationContext = bootstrap.run();

			try {
				PubSubTemplate pubSubTemplate = applicationContext.getBean( PubSubTemplate.class );
				for ( int i = 0; i < count; i++ ) {
					// Message i gets key i % 64, so for example i = 130 gets "2".
					String k = Integer.valueOf( i % keys ).toString();
					String v = toString();
					PubsubMessage record = PubsubMessage
							.newBuilder()
							.setOrderingKey( k )
							.setData( ByteString.copyFromUtf8( v ) )
							.build();
					// Publish failures are only logged, so a missing message surfaces as the await
					// below returning false.
					pubSubTemplate
							.publish( topic, record )
							.whenComplete( (result, ex) -> {
								if ( ex != null )
									logger.error( ex.getMessage(), ex );
								else
									logger.trace( "published: {} messageId: {}", record, result );
							} );
				}
				// The assertion fails if fewer than 512 countdowns happen within 30 seconds.
				Assertions.assertTrue( latch.await( 30, TimeUnit.SECONDS ) );
			}
			finally {
				// Shutting down in finally stops the context before the emulator container is
				// closed.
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
			// The channel targets the emulator's host:port through the dns resolver scheme.
			ManagedChannelBuilder<?> managedChannelBuilder = ManagedChannelBuilder.forTarget( "dns:///" + endpoint );

			if ( !bootstrap.props().PUBSUB_SSL_ENABLED.get() ) {
				managedChannelBuilder.usePlaintext();
			}
			if ( bootstrap.props().PUBSUB_DISABLE_GRPC_RETRY.get() ) {
				managedChannelBuilder.disableRetry();
			}
			return managedChannelBuilder.build();
		}

		@Bean
		public TransportChannelProvider transport(ManagedChannel channel) {
			// All clients built with this provider share the one ManagedChannel.
			return FixedTransportChannelProvider.create( GrpcTransportChannel.create( channel ) );
		}

		@Bean
		public GcpProjectIdProvider gcpProjectIdProvider() {
			// The project id is fixed so admin, publisher and subscriber all work in one emulator
			// project.
			return () -> "test-project";
		}

		@Bean
		public PublisherFactory publisherFactory(GcpProjectIdProvider id, TransportChannelProvider channelProvider) {
			DefaultPublisherFactory factory = new DefaultPublisherFactory( id );
			// Ordering is enabled because each published message sets an ordering key.
			factory.setEnableMessageOrdering( true );
			factory.setEndpoint( endpoint );
			factory.setChannelProvider( channelProvider );
			factory.setCredentialsProvider( NoCredentialsProvider.create() );
			return new CachingPublisherFactory( factory );
		}

		@Bean
		public SubscriberFactory subscriberFactory(GcpProjectIdProvider id, TransportChannelProvider channelProvider) {
			PubSubConfiguration config = new PubSubConfiguration();
			// The configuration is initialized with the project id before the subscriber factory
			// uses it.
			config.initialize( id.getProjectId() );
			DefaultSubscriberFactory factory = new DefaultSubscriberFactory( id, config );
			factory.setChannelProvider( channelProvider );
			factory.setPullEndpoint( endpoint );
			factory.setCredentialsProvider( NoCredentialsProvider.create() );
			return factory;
		}

		@Bean
		public ApplicationRunner pubsubAdmin(
				GcpProjectIdProvider id,
				TransportChannelProvider channelProvider,
				AbstractEndpoint adapter) {
			return new ApplicationRunner() {
				@Override
				public void run(ApplicationArguments args) throws Exception {

					TopicAdminClient topicAdminClient = TopicAdminClient
							.create( TopicAdminSettings
									.newBuilder()
									.setCredentialsProvider( NoCredentialsProvider.create() )
									.setTransportChannelProvider( channelProvider )
									.build() );

					SubscriptionAdminClient subscriptionAdminClient = SubscriptionAdminClient
							.create( SubscriptionAdminSettings
									.newBuilder()
									.setTransportChannelProvider( channelProvider )
									.setCredentialsProvider( NoCredentialsProvider.create() )
									.build() );

					// The topic and subscription are created first; closing the admin afterwards
					// releases it.
					try ( PubSubAdmin admin = new PubSubAdmin( id, topicAdminClient, subscriptionAdminClient ) ) {
						admin.createTopic( topic );
						admin.createSubscription( subscription, topic );
					}

					// Polling starts only after the subscription exists, since autoStartup is
					// false on the adapter.
					adapter.start();
				}
			};
		}

		@Bean
		public SubscribableChannel inputMessageChannel() {
			// The direct executor delivers on the polling thread. The true flag makes a send fail
			// when the channel has no subscriber.
			return new PublishSubscribeChannel( MoreExecutors.directExecutor(), true );
		}

		@Bean
		public TaskScheduler taskScheduler() {
			// A single scheduler thread drives the polls, so pulls never run concurrently. The
			// scheduler shuts its thread down when the context closes.
			return new ThreadPoolTaskScheduler();
		}

		@Bean
		public SourcePollingChannelAdapter pollingChannelAdapter(
				MessageChannel messageChannel,
				PubSubTemplate pubSubTemplate,
				TaskScheduler taskScheduler) {

			// The adapter is assembled by hand: an output channel, a scheduler to run its polls,
			// and a message source to pull from.
			SourcePollingChannelAdapter adapter = new SourcePollingChannelAdapter();
			adapter.setOutputChannel( messageChannel );
			adapter.setAutoStartup( false );
			// The scheduler bean drives each poll of the source.
			adapter.setTaskScheduler( taskScheduler );

			PubSubMessageSource source = new PubSubMessageSource( pubSubTemplate, subscription );
			// With blocking pull, each poll waits for messages instead of returning at once when
			// the subscription is empty.
			source.setBlockOnPull( true );
			// MANUAL ack leaves acknowledgement to the handler, which calls ack() after counting
			// the message.
			source.setAckMode( AckMode.MANUAL );
			// Payloads are converted to String before they reach the channel.
			source.setPayloadType( String.class );
			adapter.setSource( source );

			return adapter;
		}

		@Bean
		public PubSubTemplate pubsubTemplate(PublisherFactory publisherFactory, SubscriberFactory subscriberFactory) {
			return new PubSubTemplate( publisherFactory, subscriberFactory );
		}

		@Bean
		public PubsubContextWorkerFactory contextWorkerFactory() {
			return new PubsubContextWorkerFactory();
		}

		@Bean
		public PubsubChannel pubsubChannel(SubscribableChannel channel, PubsubContextWorkerFactory worker) {
			// The processor gets the acknowledgeable message from the
			// "gcp_pubsub_original_message" header, wraps the message in a PubsubRecord tied to
			// this topic, and submits a task to the actor chosen for that unit.
			return new PubsubChannel( bootstrap.props(), bootstrap.meterRegistry(), channel, new MessageProcessor<Object>() {

				@Override
				public Object processMessage(Message<?> message) {
					MessageHeaders headers = message.getHeaders();
					BasicAcknowledgeablePubsubMessage acknowledgeable = (BasicAcknowledgeablePubsubMessage) headers
							.get( "gcp_pubsub_original_message" );
					PubsubWorkUnit unit = new PubsubRecord( new Topic() {
						@Override
						public AsciiString name() {
							return AsciiString.cached( topic );
						}
					}, message );
					worker
							.worker( unit )
							.actor( unit )
							.submit( new CheckedRunnable() {
								public void run() {
									// The latch is fetched from config when the task runs, so it
									// matches the test's instance.
									CountDownLatch latch = (CountDownLatch) bootstrap.cfg().getRawProperty( "latch" );
									Uninterruptibles.sleepUninterruptibly( 1, TimeUnit.MILLISECONDS );
									// Each handled message lowers the latch by one, and the test's
									// await returns once the count reaches zero.
									latch.countDown();
									logger.debug(
											"curr count = {}, messageId: {}",
											latch.getCount(),
											unit.messageId() );
									// The ack follows the countdown, so a handled message is both
									// counted and acknowledged.
									acknowledgeable.ack();
								}
							} );
					return new Object();
				}
			} );
		}
	}
}

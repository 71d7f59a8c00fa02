/*
 * Starts a Pub/Sub emulator container, boots a Spring context against it, publishes 512 messages
 * spread over 64 ordering keys, and asserts that every message is handled within 30 seconds.
 * AppConfig builds one plaintext gRPC channel that the publisher, subscriber and admin clients all
 * share. An ApplicationRunner creates the topic and subscription and only then starts the inbound
 * adapter, whose auto-startup is off. Each pulled message goes through a direct-executor
 * publish-subscribe channel into the PubsubChannel processor, which submits work to a worker
 * actor. That work counts down the latch shared through the config property "latch" and then acks
 * the message.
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

public class PubsubInboundIntegrationTest {
	private final Logger logger = LoggerFactory.getLogger( getClass() );

	@Test
	public void works() throws Throwable {
		// The timestamp suffix gives each run its own topic name, so leftover messages from
		// another run are not counted.
		String topic = "topic" + System.currentTimeMillis();
		try (PubSubEmulatorContainer emulator = new PubSubEmulatorContainer(
				DockerImageName
						.parse( "gcr.io/google.com/cloudsdktool/cloud-sdk" ) ) ) {
			emulator.start();

			// With 64 keys and 8 messages per key, the test publishes 512 messages and each
			// ordering key receives exactly 8 of them.
			int keys = 64;
			int count = keys * 8;
			// The handler counts the latch down once per handled message, so it reaches zero only
			// after 512 countdowns.
			CountDownLatch latch = new CountDownLatch( count );
			ApplicationConfig cfg = MockCloud
					.newMock()
					.build();
			cfg.setLocalProperty( "test.topic", topic );
			cfg.setLocalProperty( "test.subscription", "abc" );
			// The latch is stored as a raw config value so that the handler in pubsubChannel reads
			// this same instance through bootstrap.cfg().getRawProperty("latch").
			cfg.setLocalProperty( "latch", latch );
			cfg.setLocalProperty( "endpoint", emulator.getEmulatorEndpoint() );
			// SSL is turned off here; the channel() bean switches to plaintext when the props SSL
			// flag is false, and the emulator serves plain gRPC.
			cfg.setLocalProperty( "pubsub.ssl.enabled", false );
			Bootstrap bootstrap = new SimpleBootstrap(
					new ApplicationProperties( cfg ),
					AppConfig.class );
			ConfigurableApplicationContext applicationContext = bootstrap.run();

			try {
				PubSubTemplate pubSubTemplate = applicationContext.getBean( PubSubTemplate.class );
				for ( int i = 0; i < count; i++ ) {
					// Keys cycle through "0" to "63", so for example i = 65 gives key "1".
					// Messages sharing a key are published in loop order.
					String k = Integer.valueOf( i % keys ).toString();
					// The payload is just this test instance's toString(). The handler only counts
					// messages and never reads their content.
					String v = toString();
					PubsubMessage record = PubsubMessage
							.newBuilder()
							.setOrderingKey( k )
							.setData( ByteString.copyFromUtf8( v ) )
							.build();
					// Publishing is asynchronous and a failure is only logged. A lost publish
					// therefore shows up as a latch timeout, not as an exception here.
					pubSubTemplate
							.publish( topic, record )
							.whenComplete( (result, ex) -> {
								if ( ex != null )
									logger.error( ex.getMessage(), ex );
								else
									logger.trace( "published: {} messageId: {}", record, result );
							} );
				}
				// This waits at most 30 seconds for all 512 countdowns; if the wait returns false,
				// the assertion fails.
				Assertions.assertTrue( latch.await( 30, TimeUnit.SECONDS ) );
			}
			finally {
				// The context is shut down in finally, so its clients stop before
				// try-with-resources closes the emulator container.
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
			ManagedChannelBuilder<?> managedChannelBuilder = ManagedChannelBuilder.forTarget( "dns:///" + endpoint );

			if ( !bootstrap.props().PUBSUB_SSL_ENABLED.get() ) {
				managedChannelBuilder.usePlaintext();
			}
			// gRPC-level retry is disabled only when the props flag asks for it.
			if ( bootstrap.props().PUBSUB_DISABLE_GRPC_RETRY.get() ) {
				managedChannelBuilder.disableRetry();
			}
			return managedChannelBuilder.build();
		}

		@Bean
		public TransportChannelProvider transport(ManagedChannel channel) {
			// Wrapping the single ManagedChannel in a fixed provider makes every client that
			// receives this bean reuse one connection.
			return FixedTransportChannelProvider.create( GrpcTransportChannel.create( channel ) );
		}

		@Bean
		public GcpProjectIdProvider gcpProjectIdProvider() {
			// The project id is fixed. The same id is used to create the topic and subscription
			// and to publish and pull, so all of them resolve to the same project.
			return new GcpProjectIdProvider() {
				public String getProjectId() {
					return "test-project";
				}
			};
		}

		@Bean
		public PublisherFactory publisherFactory(GcpProjectIdProvider id, TransportChannelProvider channelProvider) {
			DefaultPublisherFactory factory = new DefaultPublisherFactory( id );
			// Ordering must be enabled on the publisher because each message carries an ordering
			// key; the Pub/Sub publisher rejects ordering keys when ordering is off.
			factory.setEnableMessageOrdering( true );
			factory.setEndpoint( endpoint );
			factory.setChannelProvider( channelProvider );
			factory.setCredentialsProvider( NoCredentialsProvider.create() );
			// The caching wrapper reuses a publisher per topic, so the 512 publishes do not each
			// build a new one.
			return new CachingPublisherFactory( factory );
		}

		@Bean
		public SubscriberFactory subscriberFactory(GcpProjectIdProvider id, TransportChannelProvider channelProvider) {
			PubSubConfiguration config = new PubSubConfiguration();
			// The configuration is initialized with the project id before the subscriber factory
			// is built from it.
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
				PubSubInboundChannelAdapter adapter) {
			return new ApplicationRunner() {
				@Override
				public void run(ApplicationArguments args) throws Exception {

					// The admin clients use the same channel provider and no credentials as the
					// data-plane clients.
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

					// try-with-resources closes the admin after the topic and subscription are
					// created.
					try ( PubSubAdmin admin = new PubSubAdmin( id, topicAdminClient, subscriptionAdminClient ) ) {
						admin.createTopic( topic );
						admin.createSubscription( subscription, topic );
					}

					// The adapter is started only here because autoStartup is false. Pulling
					// therefore begins after the subscription exists.
					adapter.start();
				}
			};
		}

		@Bean
		public SubscribableChannel inputMessageChannel() {
			// The direct executor runs subscribers on the adapter's delivering thread. The true
			// flag requires at least one subscriber, so a send with no subscriber fails.
			return new PublishSubscribeChannel( MoreExecutors.directExecutor(), true );
		}

		@Bean
		public PubSubInboundChannelAdapter inboundChannelAdapter(MessageChannel messageChannel, PubSubTemplate pubSubTemplate) {
			PubSubInboundChannelAdapter adapter = new PubSubInboundChannelAdapter( pubSubTemplate, subscription );
			adapter.setOutputChannel( messageChannel );
			// With MANUAL ack, a message is acknowledged only by the handler's ack() call after
			// its countdown.
			adapter.setAckMode( AckMode.MANUAL );
			adapter.setPayloadType( String.class );
			adapter.setAutoStartup( false );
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
			// For each message, the processor takes the acknowledgeable original from the
			// "gcp_pubsub_original_message" header, wraps the Spring message in a PubsubRecord for
			// this topic, and submits a task to the actor that the worker factory returns for that
			// unit.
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
									// The latch is looked up inside the task, so it is the one the
									// test put in the config.
									CountDownLatch latch = (CountDownLatch) bootstrap.cfg().getRawProperty( "latch" );
									// The 1 ms sleep gives each task a small amount of work before
									// it counts down.
									Uninterruptibles.sleepUninterruptibly( 1, TimeUnit.MILLISECONDS );
									latch.countDown();
									logger.debug(
											"curr count = {}, messageId: {}",
											latch.getCount(),
											unit.messageId() );
									// The ack comes after the countdown, so a message is counted
									// before the emulator is told it was handled.
									acknowledgeable.ack();
								}
							} );
					return new Object();
				}
			} );
		}
	}
}

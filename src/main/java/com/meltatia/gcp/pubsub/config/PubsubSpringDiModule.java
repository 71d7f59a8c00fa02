/*
 * Wires Google Cloud Pub/Sub publishing, subscribing and admin clients into a Spring context. The
 * endpoint comes from the "pubsub" service info, and credentials come from an optional second
 * service info. Publisher and subscriber each get their own transport channel provider. When the
 * endpoint is local, both providers fall back to one shared plaintext gRPC channel meant for the
 * emulator. The admin clients reuse those providers and the credentials provider, and
 * PubSubConfiguration feeds thread counts and ack-extension limits to the executors and subscriber
 * factory.
 */
package com.meltatia.gcp.pubsub.config;

import com.google.api.gax.batching.BatchingSettings;
import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.core.ExecutorProvider;
import com.google.api.gax.core.FixedExecutorProvider;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.GrpcTransportChannel;
import com.google.api.gax.rpc.FixedTransportChannelProvider;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.auth.Credentials;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.pubsub.v1.SubscriptionAdminClient;
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings;
import com.google.cloud.pubsub.v1.TopicAdminClient;
import com.google.cloud.pubsub.v1.TopicAdminSettings;
import com.google.cloud.pubsub.v1.stub.PublisherStubSettings;
import com.google.cloud.pubsub.v1.stub.SubscriberStubSettings;
import com.google.cloud.spring.core.DefaultGcpProjectIdProvider;
import com.google.cloud.spring.core.GcpProjectIdProvider;
import com.google.cloud.spring.pubsub.PubSubAdmin;
import com.google.cloud.spring.pubsub.core.PubSubConfiguration;
import com.google.cloud.spring.pubsub.core.PubSubException;
import com.google.cloud.spring.pubsub.core.subscriber.PubSubSubscriberTemplate;
import com.google.cloud.spring.pubsub.support.CachingPublisherFactory;
import com.google.cloud.spring.pubsub.support.DefaultPublisherFactory;
import com.google.cloud.spring.pubsub.support.DefaultSubscriberFactory;
import com.google.cloud.spring.pubsub.support.PublisherFactory;
import com.google.cloud.spring.pubsub.support.SubscriberFactory;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.PlatformUtil;
import com.meltatia.ups.RawServiceInfo;
import com.meltatia.ups.UPSs;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Executor;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.DynamicCloud;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
public class PubsubSpringDiModule implements DisposableBean {
	/**
	 * Set by channel() and kept so destroy() can shut it down when the context closes; stays null
	 * if that bean was never built.
	 */
	private ManagedChannel channel;

	/**
	 * Read again on every call, so the publisher and subscriber providers, both factories, the
	 * emulator channel and isLocalHost all see the same endpoint string.
	 */
	protected String url(DynamicCloud cloud) throws IOException {
		RawServiceInfo si = UPSs.findRequiredServiceInfoByName(cloud, "pubsub");
		return si.read();
	}

	@Bean
	public GcpProjectIdProvider gcpProjectIdProvider(ApplicationProperties props) {
		// Dev mode pins a fixed project id; otherwise the library provider resolves the project id
		// from the environment.
		if (props.isDevMode())
			return () -> "local-project-id";
		else
			return new DefaultGcpProjectIdProvider();
	}

	/**
	 * credentials are loaded from the service info when present, otherwise no credentials are used
	 */
	@Bean
	public CredentialsProvider credentialsProvider(DynamicCloud cloud) throws IOException {
		Optional<RawServiceInfo> si = UPSs.findServiceInfoByName(cloud, "google-application-credentials");

		if (si.isPresent()) {
			// Parsed once at bean creation; the lambda hands back this same Credentials instance
			// on every request.
			Credentials credentials = GoogleCredentials.fromStream(si.get().toByteSource().openBufferedStream());
			return () -> credentials;
		} else {
			return NoCredentialsProvider.create();
		}
	}

	@Bean
	public PubSubConfiguration pubSubConfiguration(ApplicationProperties props, GcpProjectIdProvider projectIdProvider) {
		PubSubConfiguration config = new PubSubConfiguration();

		// The project id is resolved here, once, when the configuration bean is built.
		config.initialize(projectIdProvider.getProjectId());
		PubSubConfiguration.Subscriber subscriber = config.getSubscriber();
		subscriber.setParallelPullCount(props.PUBSUB_PARALLEL_PULL_COUNT.get());

		if (props.PUBSUB_OVERRIDE_SUBSCRIBER_FACTORY_CONFIG.get()) {
			// toSeconds truncates, so 90 seconds gives 90 and 1500 milliseconds gives 1. Without
			// the override flag, the library's default ack-extension limit stays in place.
			subscriber.setMaxDurationPerAckExtension(props.PUBSUB_MOD_ACK_DEADLINE_MAX_EXTENSION_DURATION.get().toSeconds());
		}

		return config;
	}

	@Bean
	public ThreadPoolTaskScheduler pubsubPublisherThreadPool(PubSubConfiguration config) {
		ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();

		// These values come from the publisher section of the configuration, which this module
		// leaves untouched, so library defaults apply.
		scheduler.setPoolSize(config.getPublisher().getExecutorThreads());
		scheduler.setAcceptTasksAfterContextClose(config.getPublisher().getExecutorAcceptTasksAfterContextClose());
		scheduler.setWaitForTasksToCompleteOnShutdown(config.getPublisher().getExecutorWaitForTasksToCompleteOnShutdown());
		scheduler.setAwaitTerminationMillis(config.getPublisher().getExecutorAwaitTerminationMillis());
		scheduler.setThreadNamePrefix("gcp-pubsub-publisher");
		// Daemon threads keep the JVM from staying alive on publisher work alone.
		scheduler.setDaemon(true);

		return scheduler;
	}

	@Bean
	public ExecutorProvider publisherExecutorProvider(@Qualifier("pubsubPublisherThreadPool") ThreadPoolTaskScheduler scheduler) {
		// Spring initializes the scheduler bean before injecting it here, so its scheduled
		// executor already exists.
		return FixedExecutorProvider.create(scheduler.getScheduledExecutor());
	}

	@Bean
	public TransportChannelProvider publisherTransportChannelProvider(
			ApplicationProperties props,
			DynamicCloud cloud,
			@Qualifier("emulatorTransportChannelProvider") TransportChannelProvider emulatorChannelProvider) throws IOException {

		// A local endpoint selects the shared emulator channel. Otherwise a TLS gRPC provider is
		// built. Its keepalive passes through toMinutes, which truncates: 90 seconds becomes 1
		// minute, and 30 seconds becomes 0.
		if (isLocalHost(cloud))
			return emulatorChannelProvider;
		else
			return PublisherStubSettings.defaultGrpcTransportProviderBuilder()
					.setEndpoint(url(cloud))
					.setKeepAliveTime(org.threeten.bp.Duration.ofMinutes(props.PUBSUB_KEEP_ALIVE_DURATION.get().toMinutes()))
					.build();
	}

	@Bean
	public PublisherFactory publisherFactory(
			ApplicationProperties props,
			DynamicCloud cloud,
			GcpProjectIdProvider projectIdProvider,
			@Qualifier("publisherExecutorProvider") ExecutorProvider executorProvider,
			CredentialsProvider credentialsProvider,
			@Qualifier("publisherTransportChannelProvider") TransportChannelProvider channelProvider) throws IOException {

		DefaultPublisherFactory factory = new DefaultPublisherFactory(projectIdProvider);

		factory.setExecutorProvider(executorProvider);
		factory.setCredentialsProvider(credentialsProvider);
		factory.setChannelProvider(channelProvider);
		// Ordering is a factory-wide switch; each publisher the factory creates gets the same
		// setting.
		factory.setEnableMessageOrdering(props.PUBSUB_MESSAGE_ORDERING_ENABLED.get());
		factory.setEndpoint(url(cloud));

		// With the flag off, the library's default batching stays. With it on, a batch is sent as
		// soon as any one threshold is reached, for example 100 messages, 1000 bytes or 10
		// milliseconds.
		if (props.PUBSUB_PRODUCER_BATCHING_ENABLED.get()) {
			factory.setBatchingSettings(BatchingSettings.newBuilder()
					.setElementCountThreshold(props.PUBSUB_PRODUCER_BATCHING_MESSAGE_COUNT.get().longValue())
					.setRequestByteThreshold(props.PUBSUB_PRODUCER_BATCHING_BYTES_COUNT.get().longValue())
					.setDelayThreshold(org.threeten.bp.Duration.ofMillis(props.PUBSUB_PRODUCER_BATCHING_DELAY.get().toMillis()))
					.build());
		}

		// The caching wrapper creates a publisher for each topic once and reuses it on later
		// requests for that topic.
		return new CachingPublisherFactory(factory);
	}

	@Bean
	public TransportChannelProvider subscriberTransportChannelProvider(
			ApplicationProperties props,
			DynamicCloud cloud,
			@Qualifier("emulatorTransportChannelProvider") TransportChannelProvider emulatorChannelProvider) throws IOException {

		// Same local-versus-remote choice as the publisher provider, so both sides always target
		// the same endpoint.
		if (isLocalHost(cloud))
			return emulatorChannelProvider;
		else
			return SubscriberStubSettings.defaultGrpcTransportProviderBuilder()
					.setEndpoint(url(cloud))
					.setKeepAliveTime(org.threeten.bp.Duration.ofMinutes(props.PUBSUB_KEEP_ALIVE_DURATION.get().toMinutes()))
					.build();
	}

	@Bean
	public SubscriberFactory subscriberFactory(
			DynamicCloud cloud,
			GcpProjectIdProvider projectIdProvider,
			CredentialsProvider credentialsProvider,
			PubSubConfiguration pubSubConfiguration,
			@Qualifier("subscriberTransportChannelProvider") TransportChannelProvider channelProvider) throws IOException {

		// The configuration passed in carries the parallel pull count and any ack-extension
		// override set above.
		DefaultSubscriberFactory factory = new DefaultSubscriberFactory(projectIdProvider, pubSubConfiguration);
		factory.setCredentialsProvider(credentialsProvider);
		factory.setChannelProvider(channelProvider);
		factory.setPullEndpoint(url(cloud));

		return factory;
	}

	@Bean
	public Executor pubSubAcknowledgementExecutor(PubSubConfiguration config) {
		ThreadPoolTaskExecutor ackExecutor = new ThreadPoolTaskExecutor();
		// The queue is unbounded, so the pool never grows past its core size: both are set.
		ackExecutor.setCorePoolSize(config.getSubscriber().getMaxAcknowledgementThreads());
		ackExecutor.setMaxPoolSize(config.getSubscriber().getMaxAcknowledgementThreads());
		ackExecutor.setThreadNamePrefix("gcp-pubsub-ack-executor");
		// Daemon threads, as for the publisher pool, so pending acks do not hold the JVM open.
		ackExecutor.setDaemon(true);
		return ackExecutor;
	}

	@Bean
	public PubSubSubscriberTemplate pubSubSubscriberTemplate(
			SubscriberFactory subscriberFactory,
			@Qualifier("pubSubAcknowledgementExecutor") Executor ackExecutor) {

		PubSubSubscriberTemplate pubSubSubscriberTemplate = new PubSubSubscriberTemplate(subscriberFactory);
		// Acks and nacks run on the dedicated pool sized from maxAcknowledgementThreads rather
		// than the template's own default.
		pubSubSubscriberTemplate.setAckExecutor(ackExecutor);
		return pubSubSubscriberTemplate;
	}

	@Bean
	public PubSubAdmin pubSubAdmin(GcpProjectIdProvider projectIdProvider, TopicAdminClient topicAdminClient, SubscriptionAdminClient subscriptionAdminClient) {
		// The project id provider lets the admin resolve short topic and subscription names into
		// full project paths.
		return new PubSubAdmin(projectIdProvider, topicAdminClient, subscriptionAdminClient);
	}

	@Bean
	public TopicAdminClient topicAdminClient(TopicAdminSettings topicAdminSettings) {
		try {
			return TopicAdminClient.create(topicAdminSettings);
		} catch (IOException ioe) {
			// The checked IOException is wrapped in the unchecked PubSubException, so a failure
			// surfaces as a bean creation error.
			throw new PubSubException("An error occurred while creating TopicAdminClient.", ioe);
		}
	}

	@Bean
	public TopicAdminSettings topicAdminSettings(
			CredentialsProvider credentialsProvider,
			@Qualifier("publisherTransportChannelProvider") TransportChannelProvider channelProvider) {

		try {
			// Topic admin calls reuse the publisher channel provider, so they reach the same
			// endpoint or emulator as publishing does.
			return TopicAdminSettings.newBuilder()
					.setCredentialsProvider(credentialsProvider)
					.setTransportChannelProvider(channelProvider)
					.build();
		} catch (IOException ioe) {
			throw new PubSubException("An error occurred while creating TopicAdminSettings.", ioe);
		}
	}

	@Bean
	public SubscriptionAdminClient subscriptionAdminClient(
			CredentialsProvider credentialsProvider,
			@Qualifier("subscriberTransportChannelProvider") TransportChannelProvider channelProvider) throws IOException {

		// Uses the subscriber channel provider. Unlike the topic admin beans, an IOException here
		// propagates unwrapped.
		return SubscriptionAdminClient.create(
				SubscriptionAdminSettings.newBuilder()
						.setCredentialsProvider(credentialsProvider)
						.setTransportChannelProvider(channelProvider)
						.build());
	}

	/**
	 * only for pubsub emulator
	 */
	@Bean
	public ManagedChannel channel(DynamicCloud cloud) throws IOException {
		// The service URL is used directly as the gRPC target, for example "localhost:8085".
		// Plaintext means no TLS, which suits only the emulator.
		channel = ManagedChannelBuilder
				.forTarget(url(cloud))
				.usePlaintext()
				.build();
		return channel;
	}

	@Bean
	public TransportChannelProvider emulatorTransportChannelProvider(ManagedChannel ch) {
		// A fixed provider wraps the single channel, so every client given this provider shares it
		// instead of opening its own.
		return FixedTransportChannelProvider.create(GrpcTransportChannel.create(ch));
	}

	@Override
	public void destroy() throws Exception {
		// shutdown starts an orderly close and returns without waiting for in-flight calls to
		// finish.
		if (channel != null)
			channel.shutdown();
	}

	private boolean isLocalHost(DynamicCloud cloud) throws IOException {
		String url = url(cloud);

		// The substring check also treats any URL containing "localhost", such as
		// "localhost:8085", as local.
		return PlatformUtil.isLocalHost(url) || url.contains("localhost");
	}
}

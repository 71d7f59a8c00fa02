/*
 * Starts a Pub/Sub emulator container and boots an application context from PubsubDiModule plus
 * the nested AppConfig, with the emulator endpoint registered as the "pubsub" service. It then
 * publishes 512 messages spread over 64 ordering keys to topic "req". The handler bean reads the
 * shared latch and map from the config properties the test set, records each payload under its
 * routing key and counts the latch down. The test waits for the latch and then checks that each
 * key's payloads arrived in increasing numeric order.
 */
package com.meltatia.gcp.pubsub.config;

import api.v1.ApiFactory;
import api.v1.MockApiFactory;

import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.pubsub.v1.PubsubMessage;
import com.meltatia.api.NoOpStackTracer;
import com.meltatia.api.Topic;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.dispatch.EventQueuePostSpec;
import com.meltatia.dispatch.NotifyQueuePostSpec;
import com.meltatia.dispatch.RequestQueuePostSpec;
import com.meltatia.dispatch.TransactionalRequest;
import com.meltatia.dispatch.TransactionalRequestHandler;
import com.meltatia.dispatch.TransactionalRequestOutcome;
import com.meltatia.gcp.pubsub.PubsubTopic;
import com.meltatia.gcp.pubsub.producer.PubsubPostTemplate;
import com.meltatia.rpc.DefaultRequestReplyMapper;
import com.meltatia.rpc.QueuePostTemplate;
import com.meltatia.rpc.TransitionalPostTemplate;
import com.meltatia.rpc.WrappedQueuePost;
import com.meltatia.ups.RawServiceInfo;

import io.micrometer.core.instrument.MeterRegistry;
import io.netty.util.AsciiString;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.testcontainers.containers.PubSubEmulatorContainer;
import org.testcontainers.utility.DockerImageName;

class PubsubDiModuleTest {
	private static final Logger log = LoggerFactory.getLogger(PubsubDiModuleTest.class);

	@Test
	public void works() throws Throwable {
		// given
		try (PubSubEmulatorContainer emulator = new PubSubEmulatorContainer(DockerImageName.parse("gcr.io/google.com/cloudsdktool/google-cloud-cli"))) {
			emulator.start();
			// 64 keys with 8 messages each gives count = 512, so the latch starts at 511.
			int keys = 64;
			int count = keys * 8;
			// message "10" is always rejected by the handler, so one message never counts down
			CountDownLatch latch = new CountDownLatch(count - 1);
			Map<String, Queue<String>> map = new ConcurrentHashMap<>();
			ApplicationConfig cfg = MockCloud.newMock().build();
			// The latch and map are placed in the config before bootstrap.run() so the handler
			// bean, which receives the same ApplicationConfig, reaches these exact instances
			// through getRawProperty.
			cfg.setLocalProperty("pubsub.ssl.enabled", false);
			cfg.setLocalProperty("latch", latch);
			cfg.setLocalProperty("map", map);

			Bootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(cfg), PubsubDiModule.class, AppConfig.class);
			// Registered before run() so the context built there can find the emulator endpoint
			// under the service name "pubsub".
			bootstrap.addUps(new RawServiceInfo("pubsub", emulator.getEmulatorEndpoint().getBytes()));
			ConfigurableApplicationContext applicationContext = bootstrap.run();

			try {
				AsciiString topic = AsciiString.cached("req");
				PubsubPostTemplate pubSubTemplate = applicationContext.getBean(PubsubPostTemplate.class);

				// when
				for (int i = 0; i < count; i++) {
					// Keys cycle with i % 64, so key "6" receives 6, 70, 134 and so on; within a
					// key the values rise in send order, which is what the final check relies on.
					String k = Integer.toString(i % keys);
					String v = String.valueOf(i);
					PubsubMessage record = PubsubMessage.newBuilder()
							.setOrderingKey(k)
							.setData(ByteString.copyFromUtf8(v))
							.build();
					// The routing key is set equal to the ordering key, and the handler groups
					// payloads by routing key, so map keys line up with ordering keys.
					pubSubTemplate.sendReq(new RequestQueuePostSpec.RequestBuilder(record).setRoutingKey(AsciiString.cached(k))
							.setTopic(new Topic() {
								@Override
								public AsciiString name() {
									return topic;
								}

								@Override
								public void configure(ApplicationConfig ignored) {
								}
							})
							.build());
				}

				// then
				Assertions.assertTrue(latch.await(30, TimeUnit.SECONDS));
				// Each queue is drained with poll, and curr starts at -1 so a first value of 0
				// passes. Key "10" lacks the rejected 10 and holds 74, 138 and so on, which still
				// rise. The failure message shows only what is left in the queue at that point.
				map.forEach((k, v) -> {
					int curr = -1;
					while (!v.isEmpty()) {
						int next = Integer.parseInt(v.poll());
						Assertions.assertTrue(next > curr, "broken key: " + k + ", " + v);
						curr = next;
					}
				});
			} finally {
				// Runs even if an assertion fails, closing the context before try-with-resources
				// closes the emulator.
				bootstrap.shutdown();
			}
		}
	}

	@Configuration
	public static class AppConfig {
		/**
		 * Named "req" to match the topic the test posts to.
		 */
		@Bean
		public PubsubTopic reqTopic() {
			return new PubsubTopic() {
				@Override
				public AsciiString name() {
					return AsciiString.cached("req");
				}

				@Override
				public void configure(ApplicationConfig cfg) {

				}
			};
		}

		@Bean
		public TransactionalRequestHandler<PubsubMessage, PubsubMessage.Builder> handler(ApplicationConfig cfg) {
			return new TransactionalRequestHandler<PubsubMessage, PubsubMessage.Builder>() {
				@Override
				public boolean actorIsRequired() {
					return false;
				}

				@Override
				public boolean isImmediateAcknowledge() {
					return false;
				}

				@Override
				public void apply(TransactionalRequest<PubsubMessage, PubsubMessage.Builder> cmd) throws Exception {
					String data = cmd.request().getData().toStringUtf8();
					CountDownLatch latch = (CountDownLatch) cfg.getRawProperty("latch");
					@SuppressWarnings("unchecked")
					Map<String, Queue<String>> map = (Map<String, Queue<String>>) cfg.getRawProperty("map");
					// The exception leaves payload "10" out of the map and skips countDown for it.
					if ("10".equals(data))
						throw new RuntimeException();
					// computeIfAbsent with a concurrent queue lets handler threads add entries
					// without extra locking.
					map.computeIfAbsent(cmd.routingKey().toString(), k -> new ConcurrentLinkedQueue<>()).add(data);
					log.info("msg: {}, thread: {}", data, Thread.currentThread().getName());
					// Holds each message for 10 ms, so 511 messages handled one at a time take
					// about 5.1 s, inside the 30 s wait.
					Uninterruptibles.sleepUninterruptibly(10, TimeUnit.MILLISECONDS);
					latch.countDown();
				}
			};
		}

		@Bean
		public CredentialsProvider credentialsProvider() {
			return NoCredentialsProvider.create();
		}

		@Bean
		public TransitionalPostTemplate postTemplate(PubsubPostTemplate pubsub) {
			return new TransitionalPostTemplate(new QueuePostTemplate<Object>() {

				@Override
				public WrappedQueuePost sendReq(Topic destination, Topic replyTo, Message payload) {
					return null;
				}

				@Override
				public CompletableFuture sendEvent(EventQueuePostSpec spec) {
					return null;
				}

				@Override
				public CompletableFuture sendNotify(NotifyQueuePostSpec spec) {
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
			}, pubsub);
		}

		@Bean
		public DefaultRequestReplyMapper requestReplyMapper(ApplicationProperties props, MeterRegistry meterRegistry) {
			return new DefaultRequestReplyMapper(props, meterRegistry);
		}

		@Bean
		public NoOpStackTracer stackTracer() {
			return new NoOpStackTracer();
		}

		@Bean
		public ApiFactory apiFactory(ApplicationProperties props) {
			return new MockApiFactory(props);
		}
	}
}

/*
 * Checks that messages sharing an ordering key are handled in the order they were published,
 * against a Pub/Sub emulator running in a container. The test puts a latch and a per-key map into
 * the application config, boots a context from PubsubDiModule and AppConfig, and publishes 512
 * messages over 64 keys through PubsubPostTemplate. The handler bean reads the same latch and map
 * back from the config, records each payload under its routing key and counts down. Once the latch
 * opens, the test drains each key's queue and requires strictly rising numbers.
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
import com.meltatia.boot.AbstractBootstrapAware;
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

class PubsubOrderingTest {

    private static final Logger log = LoggerFactory.getLogger(PubsubOrderingTest.class);

    @Test
    public void works() throws Throwable {
        // The try-with-resources block closes the emulator container when the test ends, including
        // when an assertion fails.
        try (
                PubSubEmulatorContainer emulator = new PubSubEmulatorContainer(
                        DockerImageName.parse("gcr.io/google.com/cloudsdktool/google-cloud-cli"));) {
            emulator.start();
            // With 64 keys and the key taken as i % 64, key "3" carries payloads 3, 67, 131 and so
            // on, eight per key.
            int keys = 64;
            int count = keys * 8;
            // The latch starts at 511, one less than the 512 messages, because the handler throws
            // for payload "10" before counting down.
            final CountDownLatch latch = new CountDownLatch(count - 1);
            // Handler calls may run on several threads, hence the concurrent map and queues; each
            // queue keeps its payloads in the order they were handled.
            Map<String, Queue<String>> map = new ConcurrentHashMap<>();
            ApplicationConfig cfg = MockCloud.newMock().build();
            // The emulator endpoint is plain, so TLS is turned off for the client.
            cfg.setLocalProperty("pubsub.ssl.enabled", false);
            // The latch and map reach the handler as raw properties, so these names must match the
            // getRawProperty lookups in AppConfig.
            cfg.setLocalProperty("latch", latch);
            cfg.setLocalProperty("map", map);
            Bootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(cfg), PubsubDiModule.class, AppConfig.class);
            // Passes the emulator endpoint bytes as the service entry named "pubsub".
            bootstrap.addUps(new RawServiceInfo("pubsub", emulator.getEmulatorEndpoint().getBytes()));
            ConfigurableApplicationContext applicationContext = bootstrap.run();
            // Shutting down in finally stops the context even when sending or asserting fails.
            try {
                // This must equal the name returned by the reqTopic bean, "req".
                AsciiString topic = AsciiString.cached("req");
                PubsubPostTemplate pubSubTemplate = applicationContext.getBean(PubsubPostTemplate.class);
                for ( int i = 0; i < count; i++ ) {
                    String k = Integer.toString(i % keys);
                    String v = String.valueOf(i);
                    // The ordering key and the routing key are both k, and the data is the decimal
                    // index, which the final check parses back.
                    PubsubMessage record = PubsubMessage.newBuilder().setOrderingKey(k).setData(ByteString.copyFromUtf8(v)).build();
                    RequestQueuePostSpec<PubsubMessage> spec = new RequestQueuePostSpec.RequestBuilder<PubsubMessage>(record)
                            .setRoutingKey(AsciiString.cached(k))
                            .setTopic(new Topic() {

                                @Override
                                public AsciiString name() {
                                    return topic;
                                }

                                @Override
                                public void configure(ApplicationConfig ignored) {

                                }
                            })
                            .build();
                    pubSubTemplate.sendReq(spec);
                }
                // Waits at most 30 seconds, so a stalled consumer fails the test instead of
                // hanging it.
                Assertions.assertTrue(latch.await(30, TimeUnit.SECONDS));
                map.forEach((k, v) -> {
                    // curr starts at -1 because every payload is at least 0. For example, key "5"
                    // must drain as 5, 69, 133, and so on; a 69 followed by a 5 fails.
                    int curr = -1;
                    while ( !v.isEmpty() ) {
                        int next = Integer.parseInt(v.poll());
                        // v is printed after the poll, so the message shows only the entries still
                        // left in the queue.
                        Assertions.assertTrue(next > curr, "broken key: " + k + ", " + v);
                        curr = next;
                    }
                });
            } finally {
                bootstrap.shutdown();
            }
        }
    }

    @Configuration
    public static class AppConfig extends AbstractBootstrapAware {

        /**
         * Declares "req" as a Pub/Sub topic bean, the same name the test publishes to.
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
        public TransactionalRequestHandler<PubsubMessage, PubsubMessage.Builder> handler() {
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
                    // The latch and map are looked up on each call from the config that the test
                    // filled in.
                    CountDownLatch latch = (CountDownLatch) bootstrap.cfg().getRawProperty("latch");
                    Map<String, Queue<String>> map = (Map<String, Queue<String>>) bootstrap.cfg().getRawProperty("map");
                    // Payload "10", which has key "10", always throws before it is recorded or
                    // counted, and the latch size of count - 1 accounts for that.
                    if ( "10".equals(data) ) {
                        throw new RuntimeException();
                    }
                    // computeIfAbsent creates each key's queue once, even when calls race, and the
                    // order of adds is the order the test checks.
                    map.computeIfAbsent(cmd.routingKey().toString(), k -> new ConcurrentLinkedQueue<>()).add(data);
                    log.info("msg: {}, thread: {}", data, Thread.currentThread().getName());
                    // Each call stays busy for 10 ms so that calls overlap, which lets
                    // out-of-order handling within a key show up in the recorded queues.
                    Uninterruptibles.sleepUninterruptibly(10, TimeUnit.MILLISECONDS);
                    // The countdown comes only after the add, so once the latch opens, all 511
                    // recorded payloads are in the map.
                    latch.countDown();
                }
            };
        }

        @Bean
        public CredentialsProvider credentialsProvider() {
            // The emulator accepts calls without credentials.
            return NoCredentialsProvider.create();
        }

        @Bean
        public TransitionalPostTemplate postTemplate(PubsubPostTemplate pubsub) {
            // The wrapped QueuePostTemplate returns null from every send and publishes nothing.
            // The test resolves PubsubPostTemplate directly and sends through that instead.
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

        /**
         * The remaining beans supply a default request-reply mapper, a no-op stack tracer and a
         * mock API factory for the context.
         */
        @Bean
        public DefaultRequestReplyMapper requestReplyMapper() {
            return new DefaultRequestReplyMapper();
        }

        @Bean
        public NoOpStackTracer stackTracer() {
            return new NoOpStackTracer();
        }

        @Bean
        public ApiFactory apiFactory() {
            return new MockApiFactory();
        }
    }
}

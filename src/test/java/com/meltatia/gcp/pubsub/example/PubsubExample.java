/*
 * Starts a Pub/Sub emulator container, boots a context from the Pub/Sub module and ExampleConfig
 * with the container's endpoint registered as the "pubsub" service, and sends requests through the
 * TransitionalPostTemplate. Three PubsubMessage requests and then one StringValue go, one at a
 * time, to the "requests" topic, with "replies" named as the reply topic. print blocks on each
 * reply and prints its body and status. ExampleConfig supplies both topics, a handler for
 * PubsubMessage requests and the beans the template needs.
 */
package com.meltatia.gcp.pubsub.example;

import api.v1.ApiFactory;
import api.v1.MockApiFactory;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.StringValue;
import com.google.pubsub.v1.PubsubMessage;
import com.meltatia.api.NoOpStackTracer;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.dispatch.TransactionalRequest;
import com.meltatia.dispatch.TransactionalRequestHandler;
import com.meltatia.gcp.pubsub.PubsubTopic;
import com.meltatia.gcp.pubsub.config.PubsubDiModule;
import com.meltatia.gcp.pubsub.producer.PubsubPostTemplate;
import com.meltatia.rpc.DefaultRequestReplyMapper;
import com.meltatia.rpc.TransitionalPostTemplate;
import com.meltatia.ups.RawServiceInfo;

import io.netty.util.AsciiString;

import java.util.concurrent.TimeUnit;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.testcontainers.containers.PubSubEmulatorContainer;
import org.testcontainers.utility.DockerImageName;

/**
 * Request/reply over Pub/Sub, from the caller's side, against the in-memory Pub/Sub server.
 */
public class PubsubExample {
    public static void main(String[] args) throws Exception {
        // Try-with-resources closes the container only after the inner finally has shut the
        // context down, so the application never outlives its endpoint.
        try (PubSubEmulatorContainer pubsub = new PubSubEmulatorContainer(DockerImageName.parse("in-memory"))) {
            pubsub.start();
            ApplicationConfig cfg = MockCloud.newMock().build();
            // Set on the config before the bootstrap is built, so the Pub/Sub client sees it when
            // the context starts; the emulator endpoint is plaintext.
            cfg.setLocalProperty("pubsub.ssl.enabled", false);
            Bootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(cfg), PubsubDiModule.class, ExampleConfig.class);
            // Has to come before run(), where the context is created and the service is looked up.
            bootstrap.addUps(new RawServiceInfo("pubsub", pubsub.getEmulatorEndpoint().getBytes()));
            ConfigurableApplicationContext context = bootstrap.run();
            try {
                TransitionalPostTemplate template = context.getBean(TransitionalPostTemplate.class);
                PubsubTopic requests = context.getBean("requests", PubsubTopic.class);
                PubsubTopic replies = context.getBean("replies", PubsubTopic.class);
                // The routing key travels in the request message; the handler reads it back.
                String[][] calls = { { "alice", "hello" }, { "bob", "hi" }, { "alice", "bye" } };
                for (String[] call : calls) {
                    // Each caller name becomes the ordering key and its text becomes the data, so
                    // {"bob", "hi"} goes out with ordering key "bob" and data "hi".
                    PubsubMessage request = PubsubMessage.newBuilder().setOrderingKey(call[0]).setData(ByteString.copyFromUtf8(call[1])).build();
                    print(template, requests, replies, request);
                }
                // A StringValue, not the PubsubMessage type the greeter is declared for; print
                // shows the reply body's type URL unless that body is a packed PubsubMessage.
                print(template, requests, replies, StringValue.of("no handler serves this type"));
            } finally {
                // In finally so the context is shut down even when a send fails or a reply times
                // out.
                bootstrap.shutdown();
            }
        }
    }

    private static void print(TransitionalPostTemplate template, PubsubTopic requests, PubsubTopic replies, Message request) throws Exception {
        SettableFuture<ResponseWrapperFacade> reply = SettableFuture.create();
        template.sendReq(requests, replies, request).addCallback(new FutureCallback<>() {
            @Override
            public void onSuccess(ResponseWrapperFacade result) {
                reply.set(result);
            }

            @Override
            public void onFailure(Throwable err) {
                reply.setException(err);
            }
        }, MoreExecutors.directExecutor());
        // Waits at most 30 seconds: a missing reply surfaces as TimeoutException and a failed send
        // as ExecutionException, both thrown out of main.
        ResponseWrapperFacade response = reply.get(30, TimeUnit.SECONDS);
        // is() checks the packed type URL first, because unpacking to the wrong type throws;
        // alice's "hello" reads back as "HELLO, alice".
        String body = response.body().is(PubsubMessage.class) ? response.body().unpack(PubsubMessage.class).getData().toStringUtf8() : response.body().getTypeUrl();
        System.out.printf("reply: %s | status: %s %s%n", body, response.status().errorCode(), response.status().errorText());
    }

    @Configuration
    public static class ExampleConfig {
        @Bean
        public PubsubTopic requests() {
            return () -> AsciiString.cached("example-requests");
        }

        @Bean
        public PubsubTopic replies() {
            return new PubsubTopic() {
                @Override
                public AsciiString name() {
                    return AsciiString.cached("example-replies");
                }

                @Override
                public boolean isResponseTopic() {
                    return true;
                }
            };
        }

        @Bean
        public TransactionalRequestHandler<PubsubMessage, PubsubMessage.Builder> greeter() {
            return new TransactionalRequestHandler<>() {
                @Override
                public void apply(TransactionalRequest<PubsubMessage, PubsubMessage.Builder> cmd) {
                    PubsubMessage request = cmd.request();
                    // Upper-cases the data (default locale) and appends the ordering key: "hi"
                    // from bob gives "HI, bob".
                    String answer = request.getData().toStringUtf8().toUpperCase() + ", " + request.getOrderingKey();
                    cmd.reply().setOrderingKey(request.getOrderingKey()).setData(ByteString.copyFromUtf8(answer));
                }
            };
        }

        @Bean
        public ApiFactory apiFactory() {
            return new MockApiFactory();
        }

        @Bean
        public DefaultRequestReplyMapper requestReplyMapper() {
            return new DefaultRequestReplyMapper();
        }

        /**
         * The single PubsubPostTemplate bean fills both constructor arguments.
         */
        @Bean
        public TransitionalPostTemplate postTemplate(PubsubPostTemplate pubsub) {
            return new TransitionalPostTemplate(pubsub, pubsub);
        }

        @Bean
        public NoOpStackTracer stackTracer() {
            return new NoOpStackTracer();
        }
    }
}

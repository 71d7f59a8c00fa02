/*
 * Boots PubsubSpringDiModule alone, with a "pubsub" service bound to a freshly started emulator.
 * It then sends one message through the context's PubSubAdmin, PublisherFactory and
 * PubSubSubscriberTemplate to show that all three reach that endpoint.
 */
package com.meltatia.gcp.pubsub.config;

import com.google.cloud.spring.pubsub.PubSubAdmin;
import com.google.cloud.spring.pubsub.core.publisher.PubSubPublisherTemplate;
import com.google.cloud.spring.pubsub.core.subscriber.PubSubSubscriberTemplate;
import com.google.cloud.spring.pubsub.support.PublisherFactory;
import com.google.pubsub.v1.PubsubMessage;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.MockCloud;
import com.meltatia.boot.SimpleBootstrap;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.ups.RawServiceInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.testcontainers.containers.PubSubEmulatorContainer;
import org.testcontainers.utility.DockerImageName;

class PubsubSpringDiModuleTest {

    @Test
    void beansTalkToTheBoundEndpoint() throws Exception {
        try (PubSubEmulatorContainer emulator = new PubSubEmulatorContainer(DockerImageName.parse("x"))) {
            emulator.start();
            Bootstrap bootstrap = new SimpleBootstrap(new ApplicationProperties(MockCloud.newMock().build()), PubsubSpringDiModule.class);
            // Bound before run(), so the service is present when the context starts.
            bootstrap.addUps(new RawServiceInfo("pubsub", emulator.getEmulatorEndpoint().getBytes()));
            try {
                ConfigurableApplicationContext context = bootstrap.run();
                PubSubAdmin admin = context.getBean(PubSubAdmin.class);
                admin.createTopic("t");
                admin.createSubscription("s", "t");
                // get waits up to 10 s for the publish to be confirmed, so the message exists
                // before pulling starts.
                new PubSubPublisherTemplate(context.getBean(PublisherFactory.class)).publish("t", "hello").get(10, TimeUnit.SECONDS);

                PubSubSubscriberTemplate subscriber = context.getBean(PubSubSubscriberTemplate.class);
                List<PubsubMessage> pulled = List.of();
                // Up to 50 pulls 100 ms apart, about 5 s in all, stopping at the first non-empty
                // result.
                for (int i = 0; i < 50 && pulled.isEmpty(); i++) {
                    pulled = subscriber.pullAndAck("s", 1, false);
                    if (pulled.isEmpty()) {
                        Thread.sleep(100);
                    }
                }
                Assertions.assertEquals(1, pulled.size());
                Assertions.assertEquals("hello", pulled.get(0).getData().toStringUtf8());
            } finally {
                // In finally, so the application stops before try-with-resources closes the
                // emulator, also when an assertion fails.
                bootstrap.shutdown();
            }
        }
    }
}

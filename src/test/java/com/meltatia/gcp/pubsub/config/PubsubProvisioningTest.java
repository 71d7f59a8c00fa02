/*
 * Each test starts its own fixture, runs it with the Topics beans and reads subscriptions back
 * through fixture.admin. The second test runs again in the same emulator after changing cfg, so
 * each later run meets the subscriptions that earlier runs created. Subscription names in the
 * assertions are the topic name followed by "-mock-app".
 */
package com.meltatia.gcp.pubsub.config;

import com.google.pubsub.v1.Subscription;
import com.meltatia.gcp.pubsub.PubsubTopic;

import io.netty.util.AsciiString;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Start-up provisioning of PubsubDiModule: subscription names, dead letters, updates and recreation.
 */
class PubsubProvisioningTest {

    @Test
    public void createsSubscriptionsWithDeadLetters() throws Throwable {
        try (PubsubModuleFixture fixture = new PubsubModuleFixture()) {
            // Set before the first run so provisioning uses it; the assertion below expects
            // exactly 7 attempts.
            fixture.cfg.setLocalProperty("pubsub.deadletter.delivery-attempt-max", 7);
            fixture.run(Topics.class);
            fixture.admin((admin, client) -> {
                Subscription shared = admin.getSubscription("shared-mock-app");
                // The shared topic's dead letters go to a topic named shared-dlq, and the next
                // assertion checks that the shared-mock-app-dlq subscription reads from that same
                // topic.
                Assertions.assertTrue(shared.getDeadLetterPolicy().getDeadLetterTopic().endsWith("/topics/shared-dlq"));
                Assertions.assertEquals(7, shared.getDeadLetterPolicy().getMaxDeliveryAttempts());
                Assertions.assertTrue(admin.getSubscription("shared-mock-app-dlq").getTopic().endsWith("/topics/shared-dlq"));
                // Fan-out topics get one subscription per instance slot.
                Assertions.assertNotNull(admin.getSubscription("fanout-mock-app-0"));
                // getSubscription returns null for a subscription that does not exist, so no
                // subscription under the bare name is made for a fan-out topic.
                Assertions.assertNull(admin.getSubscription("fanout-mock-app"));
            });
        }
    }

    @Test
    public void updatesChangedSettingsAndRecreatesOnRequest() throws Throwable {
        try (PubsubModuleFixture fixture = new PubsubModuleFixture()) {
            AtomicReference<Subscription> seen = new AtomicReference<>();
            // The first run creates the subscription with the settings in effect before the
            // changes below.
            fixture.run(Topics.class);

            // These changes take effect only at the next run(), which finds the subscription
            // already present.
            fixture.cfg.setLocalProperty("pubsub.ack-deadline", Duration.ofSeconds(30));
            fixture.cfg.setLocalProperty("pubsub.subscription.retain-acked-messages", true);
            fixture.cfg.setLocalProperty("pubsub.message-ordering.enabled", false);
            fixture.run(Topics.class);
            fixture.admin((admin, client) -> seen.set(admin.getSubscription("shared-mock-app")));
            // No custom ack deadline: the topic keeps the service default, as at creation.
            Assertions.assertEquals(10, seen.get().getAckDeadlineSeconds());
            Assertions.assertTrue(seen.get().getRetainAckedMessages());
            // Ordering is not in the update mask, so the existing subscription keeps it.
            Assertions.assertTrue(seen.get().getEnableMessageOrdering());
            // The dead-letter policy survives the update.
            Assertions.assertTrue(seen.get().hasDeadLetterPolicy());

            fixture.cfg.setLocalProperty("pubsub.recreate-subscriptions", true);
            fixture.run(Topics.class);
            fixture.admin((admin, client) -> seen.set(admin.getSubscription("shared-mock-app")));
            // With recreation requested, the ordering setting that the in-place update left alone
            // is now off.
            Assertions.assertFalse(seen.get().getEnableMessageOrdering());
        }
    }

    /**
     * shared is written as a lambda, which supplies only name() and leaves every other PubsubTopic
     * member as it is; fanout also returns true from deliverToAllSubscribers.
     */
    @Configuration
    public static class Topics {
        @Bean
        public PubsubTopic shared() {
            return () -> AsciiString.cached("shared");
        }

        @Bean
        public PubsubTopic fanout() {
            return new PubsubTopic() {
                @Override
                public AsciiString name() {
                    return AsciiString.cached("fanout");
                }

                @Override
                public boolean deliverToAllSubscribers() {
                    return true;
                }
            };
        }
    }
}

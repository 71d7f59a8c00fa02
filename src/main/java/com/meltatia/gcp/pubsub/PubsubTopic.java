package com.meltatia.gcp.pubsub;

import com.meltatia.api.Topic;
import com.meltatia.cfg.ApplicationProperties;

/**
 * A Pub/Sub topic of this application. Its subscription is provisioned at start-up unless it has a
 * custom configuration.
 */
public interface PubsubTopic extends Topic {
    /**
     * True: start-up builds a reply consumer for this topic instead of a request consumer.
     */
    default boolean isResponseTopic() {
        return false;
    }

    /**
     * True: every instance gets each message (one subscription per instance slot).
     */
    default boolean deliverToAllSubscribers() {
        return false;
    }

    default boolean withCustomConfiguration() {
        return false;
    }

    default boolean withCustomAckDeadline() {
        return false;
    }

    /**
     * "topic-app", or "topic-app-slot" when every instance gets each message.
     */
    default String subscriptionName(ApplicationProperties props) {
        String name = name() + "-" + props.CLOUD_APP_ID.get();
        // For example, topic "orders", app "billing", slot 2 gives "orders-billing-2".
        return deliverToAllSubscribers() ? name + "-" + props.CLOUD_APP_INSTANCE_INDEX.get() : name;
    }
}

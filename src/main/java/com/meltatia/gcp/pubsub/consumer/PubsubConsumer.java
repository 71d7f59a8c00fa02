/*
 * Contract for a Pub/Sub consumer: it exposes its topic, starts its subscription and handles each
 * received message.
 */
package com.meltatia.gcp.pubsub.consumer;

import com.google.cloud.spring.pubsub.support.BasicAcknowledgeablePubsubMessage;
import com.meltatia.gcp.pubsub.PubsubTopic;

public interface PubsubConsumer {
    PubsubTopic getTopic();

    void subscribe();

    void handleMessage(BasicAcknowledgeablePubsubMessage m);
}

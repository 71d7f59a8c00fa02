/*
 * Chooses between two senders on each call, by the runtime type of the destination topic. Topics
 * implementing PubsubTopic go through the Pub/Sub template, and all others go through the delegate
 * passed first. Requests, events, notifications and the two publish methods that take a topic are
 * routed this way, while publishReply always uses Pub/Sub.
 */
package com.meltatia.rpc;

import com.google.protobuf.Message;
import com.meltatia.api.Topic;
import com.meltatia.dispatch.EventQueuePostSpec;
import com.meltatia.dispatch.NotifyQueuePostSpec;
import com.meltatia.dispatch.RequestQueuePostSpec;
import com.meltatia.dispatch.TransactionalRequestOutcome;
import com.meltatia.gcp.pubsub.PubsubTopic;
import com.meltatia.gcp.pubsub.producer.PubsubPostTemplate;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Sends over Pub/Sub what goes to a Pub/Sub topic, and through the other template the rest. Replies
 * carry only the reply-to name, so they go over Pub/Sub.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class TransitionalPostTemplate implements QueuePostTemplate<Object> {
    private final QueuePostTemplate<?> other;
    private final PubsubPostTemplate pubsub;

    public TransitionalPostTemplate(QueuePostTemplate<?> other, PubsubPostTemplate pubsub) {
        this.other = Objects.requireNonNull(other);
        this.pubsub = Objects.requireNonNull(pubsub);
    }

    private QueuePostTemplate<?> route(Topic topic) {
        // Only the object's type decides. A topic object of another kind goes to the delegate even
        // if its name matches a Pub/Sub topic.
        return topic instanceof PubsubTopic ? pubsub : other;
    }

    @Override
    public WrappedQueuePost sendReq(Topic destination, Topic replyTo, Message payload) {
        return route(destination).sendReq(destination, replyTo, payload);
    }

    @Override
    public WrappedQueuePost sendReq(RequestQueuePostSpec<?> spec) {
        return route(spec.topic()).sendReq(spec);
    }

    @Override
    public CompletableFuture<Object> sendEvent(EventQueuePostSpec spec) {
        // The raw cast widens the delegate's future of an unknown type to a future of Object. The
        // rawtypes and unchecked suppression on the class allows it.
        return (CompletableFuture) route(spec.topic()).sendEvent(spec);
    }

    @Override
    public CompletableFuture<Object> sendNotify(NotifyQueuePostSpec spec) {
        return (CompletableFuture) route(spec.topic()).sendNotify(spec);
    }

    @Override
    public void publishReply(TransactionalRequestOutcome outcome) {
        pubsub.publishReply(outcome);
    }

    @Override
    public void publishNotifications(Topic topic, TransactionalRequestOutcome outcome) {
        route(topic).publishNotifications(topic, outcome);
    }

    @Override
    public void publishEvents(Topic topic, TransactionalRequestOutcome outcome) {
        route(topic).publishEvents(topic, outcome);
    }
}

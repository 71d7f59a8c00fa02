/*
 * Outgoing messaging contract. Requests return a post that awaits a reply, and events and
 * notifications return a future typed by T. The publish methods send out the reply, notifications
 * and events that handling a request produced.
 */
package com.meltatia.rpc;

import com.google.protobuf.Message;
import com.meltatia.api.Topic;
import com.meltatia.dispatch.EventQueuePostSpec;
import com.meltatia.dispatch.NotifyQueuePostSpec;
import com.meltatia.dispatch.RequestQueuePostSpec;
import com.meltatia.dispatch.TransactionalRequestOutcome;

import java.util.concurrent.CompletableFuture;

/**
 * Posts requests, events and notifications, and publishes what handling a request produced.
 */
public interface QueuePostTemplate<T> {
    WrappedQueuePost sendReq(Topic destination, Topic replyTo, Message payload);

    WrappedQueuePost sendReq(RequestQueuePostSpec<?> spec);

    CompletableFuture<T> sendEvent(EventQueuePostSpec spec);

    CompletableFuture<T> sendNotify(NotifyQueuePostSpec spec);

    void publishReply(TransactionalRequestOutcome outcome);

    void publishNotifications(Topic topic, TransactionalRequestOutcome outcome);

    void publishEvents(Topic topic, TransactionalRequestOutcome outcome);
}

/*
 * Carries one Pub/Sub request through its handler. The body is unpacked on demand from the
 * wrapper's Any into the expected type, and the reply builder is handed out for the handler to
 * fill. Notifications and events the handler adds are collected for later publishing. An atomic
 * flag makes sure the message is acked and the shared latch counted down at most once, however
 * many threads call ack().
 */
package com.meltatia.gcp.pubsub;

import api.v1.Headers;
import api.v1.NotificationWrapper;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.meltatia.api.facade.NotificationWrapperFacade;
import com.meltatia.api.facade.RequestWrapperFacade;
import com.meltatia.common.PlatformUtil;
import com.meltatia.dispatch.TransactionalRequest;
import com.meltatia.executor.WorkUnit;

import io.netty.util.AsciiString;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The request a Pub/Sub request consumer hands to its handler. The first ack() acknowledges the
 * message and counts the latch down.
 */
public class PubsubTransactionalRequest<REQ extends Message, RESP extends Message.Builder> implements TransactionalRequest<REQ, RESP> {
    private final Class<REQ> type;
    private final RESP reply;
    private final WorkUnit unit;
    private final RequestWrapperFacade reqw;
    /**
     * Counted down on the first ack only, releasing whatever waits on this latch.
     */
    private final CountDownLatch latch;
    private final AtomicBoolean acknowledged = new AtomicBoolean();
    /**
     * Copy-on-write lists let handler threads add while other threads iterate. The getters return
     * these lists themselves, not copies.
     */
    private final List<NotificationWrapperFacade> notifications = new CopyOnWriteArrayList<>();
    private final List<Any> events = new CopyOnWriteArrayList<>();

    public PubsubTransactionalRequest(Class<REQ> type, RESP reply, WorkUnit unit, RequestWrapperFacade reqw, CountDownLatch latch) {
        this.type = Objects.requireNonNull(type);
        this.reply = Objects.requireNonNull(reply);
        this.unit = Objects.requireNonNull(unit);
        this.reqw = Objects.requireNonNull(reqw);
        this.latch = Objects.requireNonNull(latch);
    }

    @Override
    public REQ request() {
        try {
            // Unpacks again on every call. A body of another type raises IllegalArgumentException
            // that wraps the protobuf error.
            return reqw.body().unpack(type);
        } catch (InvalidProtocolBufferException err) {
            throw new IllegalArgumentException("request is not a " + type.getName(), err);
        }
    }

    @Override
    public AsciiString routingKey() {
        // Null when the message had no ordering key.
        return unit.key() == null ? null : AsciiString.of(unit.key());
    }

    @Override
    public RESP reply() {
        return reply;
    }

    @Override
    public void addNotification(Message notification) {
        // Each notification gets a fresh random message id in its headers before it is wrapped.
        notifications.add(new NotificationWrapperFacade(NotificationWrapper.newBuilder()
                .setHeaders(Headers.newBuilder().setMessageId(PlatformUtil.randomUUID().toString()))
                .setBody(Any.pack(notification))
                .build()));
    }

    @Override
    public void addEvent(Message event) {
        events.add(Any.pack(event));
    }

    @Override
    public List<NotificationWrapperFacade> notifications() {
        return notifications;
    }

    @Override
    public List<Any> events() {
        return events;
    }

    @Override
    public void ack() {
        // compareAndSet from false to true succeeds for a single caller, so any later ack() does
        // nothing. isAcknowledged() already reports true before unit.ack() returns.
        if (acknowledged.compareAndSet(false, true)) {
            unit.ack();
            latch.countDown();
        }
    }

    @Override
    public boolean isAcknowledged() {
        return acknowledged.get();
    }
}

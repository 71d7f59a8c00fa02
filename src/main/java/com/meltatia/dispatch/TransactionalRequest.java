package com.meltatia.dispatch;

import com.google.protobuf.Any;
import com.google.protobuf.Message;
import com.meltatia.api.facade.NotificationWrapperFacade;

import io.netty.util.AsciiString;

import java.util.List;

/**
 * One request as its handler sees it: the request, its routing key (null when none), the reply to
 * fill in, and the notifications and events to publish once the handler succeeds.
 */
public interface TransactionalRequest<REQ extends Message, RESP extends Message.Builder> {
    /**
     * The decoded request message.
     */
    REQ request();

    /**
     * Null when the request came without a routing key.
     */
    AsciiString routingKey();

    /**
     * Builder the handler fills in; it is packed into the reply after the handler returns.
     */
    RESP reply();

    void addNotification(Message notification);

    void addEvent(Message event);

    /**
     * These are published only if the handler succeeds.
     */
    List<NotificationWrapperFacade> notifications();

    List<Any> events();

    /**
     * Acknowledges the request's message; only the first call does.
     */
    void ack();

    boolean isAcknowledged();
}

/*
 * An immutable result passed on from request handling. The constructor copies both lists with
 * List.copyOf, so later changes to the caller's lists do not show here, and the getters return
 * unmodifiable lists. List.copyOf throws NullPointerException on a null list or a null element,
 * while reply and key may be null.
 */
package com.meltatia.dispatch;

import com.google.protobuf.Any;
import com.meltatia.api.facade.NotificationWrapperFacade;
import com.meltatia.api.facade.ResponseWrapperFacade;

import java.util.List;

/**
 * What handling a request produced: the reply (null: none), the key to publish under (null: none),
 * and the notifications and events.
 */
public class TransactionalRequestOutcome {
    private final ResponseWrapperFacade reply;
    private final String key;
    private final List<NotificationWrapperFacade> notifications;
    private final List<Any> eventStream;

    public TransactionalRequestOutcome(ResponseWrapperFacade reply, String key, List<NotificationWrapperFacade> notifications, List<Any> eventStream) {
        this.reply = reply;
        this.key = key;
        this.notifications = List.copyOf(notifications);
        this.eventStream = List.copyOf(eventStream);
    }

    public ResponseWrapperFacade getReply() {
        return reply;
    }

    public String getKey() {
        return key;
    }

    public List<NotificationWrapperFacade> getNotifications() {
        return notifications;
    }

    public List<Any> getEventStream() {
        return eventStream;
    }
}

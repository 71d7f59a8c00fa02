package com.meltatia.dispatch;

import com.google.protobuf.Internal;
import com.google.protobuf.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ResolvableType;

/**
 * Handles one request type. The request type and the reply builder come from the subclass's type
 * arguments.
 */
public abstract class TransactionalRequestHandler<REQ extends Message, RESP extends Message.Builder> {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Resolved against the subclass. A subclass that leaves the type arguments unbound gives null
     * for them.
     */
    private final ResolvableType type = ResolvableType.forClass(getClass()).as(TransactionalRequestHandler.class);

    public abstract void apply(TransactionalRequest<REQ, RESP> cmd) throws Exception;

    /**
     * True: requests with the same routing key are handled one at a time, in order.
     */
    public boolean actorIsRequired() {
        return true;
    }

    /**
     * True: the message is acknowledged before the handler runs.
     */
    public boolean isImmediateAcknowledge() {
        return false;
    }

    @SuppressWarnings("unchecked")
    public Class<REQ> requestType() {
        // Null when the subclass does not bind REQ to a concrete class.
        return (Class<REQ>) type.resolveGeneric(0);
    }

    @SuppressWarnings("unchecked")
    public RESP newReply() {
        // RESP must be a generated nested Builder: Foo.Builder has Foo as its enclosing class.
        Class<? extends Message> message = (Class<? extends Message>) type.resolveGeneric(1).getEnclosingClass();
        // Gives a new, empty builder on every call.
        return (RESP) Internal.getDefaultInstance(message).newBuilderForType();
    }
}

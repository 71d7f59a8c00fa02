/*
 * Subclasses implement schedule(), and logAndAccept logs the incoming unit at debug level and
 * wraps schedule's future in an Optional that is always present. convertUnhandledException is the
 * fallback path: it acknowledges the unit first, then parses the payload again so the error reply
 * can keep the request's headers. Either way it returns a future that is already complete. The
 * constructor rejects null for each shared field.
 */
package com.meltatia.dispatch;

import api.v1.ApiFactory;
import api.v1.ResponseWrapper;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.Any;
import com.google.protobuf.Empty;
import com.meltatia.api.facade.RequestWrapperFacade;
import com.meltatia.api.facade.ResponseWrapperFacade;
import com.meltatia.api.jpa.CompositeStackTracer;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.executor.WorkUnit;
import com.meltatia.rpc.QueuePostTemplate;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the consumers that serve requests: schedules each request on its handler and turns
 * anything that fails before a handler runs into an error outcome.
 */
public abstract class AbstractServerRequestConsumer {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected final ApplicationProperties props;
    @SuppressWarnings("rawtypes")
    protected final QueuePostTemplate postTemplate;
    protected final ApiFactory apiFactory;
    protected final CompositeStackTracer stackTracer;

    @SuppressWarnings("rawtypes")
    protected AbstractServerRequestConsumer(ApplicationProperties props, QueuePostTemplate postTemplate, ApiFactory apiFactory, CompositeStackTracer stackTracer) {
        this.props = Objects.requireNonNull(props);
        this.postTemplate = Objects.requireNonNull(postTemplate);
        this.apiFactory = Objects.requireNonNull(apiFactory);
        this.stackTracer = Objects.requireNonNull(stackTracer);
    }

    /**
     * Exceptions thrown here pass straight through logAndAccept to its caller.
     */
    public abstract ListenableFuture<TransactionalRequestOutcome> schedule(WorkUnit unit, RequestWrapperFacade reqw, CountDownLatch latch) throws Throwable;

    protected Optional<ListenableFuture<TransactionalRequestOutcome>> logAndAccept(RequestWrapperFacade reqw, WorkUnit unit, CountDownLatch latch) throws Throwable {
        // The arguments are evaluated even when debug is off, so the topic, headers and body are
        // read on every call.
        logger.debug("IN ::: (t-{}):(t-{}(m-{})) key: {}", unit.topic().name(), reqw.body().getTypeUrl(), reqw.headers().getMessageId(), unit.key());
        // Never empty: a failure in schedule propagates as an exception instead of giving
        // Optional.empty().
        return Optional.of(schedule(unit, reqw, latch));
    }

    /**
     * Acknowledges the unit; when its headers can be read, the outcome replies with an error status.
     */
    protected ListenableFuture<TransactionalRequestOutcome> convertUnhandledException(WorkUnit unit, Throwable err) {
        // Acknowledged before parsing, so the ack happens even when the payload below cannot be
        // read.
        unit.ack();
        ResponseWrapperFacade reply = null;
        try {
            // Only the unit and the error are passed in, so the request is parsed again; if
            // parsing is what failed, this throws again and reply stays null.
            RequestWrapperFacade reqw = apiFactory.requestMapper().unpack(unit);
            // The reply copies the request headers whole, carries an empty body, and takes its
            // status from toStatus, which reports err to every tracer and gives ERR_SYSTEM with
            // the message or, if that is null, the class name.
            reply = new ResponseWrapperFacade(ResponseWrapper.newBuilder()
                    .setHeaders(reqw.headers())
                    .setBody(Any.pack(Empty.getDefaultInstance()))
                    .setStatus(stackTracer.toStatus(err))
                    .build());
        } catch (Exception unreadable) {
            // Catches Exception only, so an Error thrown while parsing or building still
            // propagates from this method.
            logger.warn("dropping unreadable message: {}", unit);
        }
        // A null reply means no response is sent; there are never notifications or events, and the
        // key is the unit's key.
        return Futures.immediateFuture(new TransactionalRequestOutcome(reply, unit.key(), List.of(), List.of()));
    }
}

/*
 * Tests a pending request's life cycle in DefaultRequestReplyMapper. register gives a future under
 * an id with a timeout, and complete with that id finishes it with the very reply object. With no
 * reply, the future fails with TimeoutException; both paths end with the id no longer contained.
 */
package com.meltatia.rpc;

import api.v1.ResponseWrapper;
import api.v1.Status;

import com.google.common.util.concurrent.ListenableFuture;
import com.meltatia.api.facade.ResponseWrapperFacade;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class DefaultRequestReplyMapperTest {
    /**
     * JUnit makes a new instance for each test method by default, so every test gets its own
     * mapper.
     */
    private final DefaultRequestReplyMapper mapper = new DefaultRequestReplyMapper();

    @Test
    void replyCompletesRequest() throws Exception {
        UUID id = UUID.randomUUID();
        ListenableFuture<ResponseWrapperFacade> future = mapper.register(id, Duration.ofSeconds(30));
        ResponseWrapperFacade respw = new ResponseWrapperFacade(ResponseWrapper.newBuilder()
                .setStatus(Status.newBuilder().setErrorText("done")).build());
        mapper.complete(id, respw);
        Assertions.assertSame(respw, future.get(5, TimeUnit.SECONDS));
        Assertions.assertFalse(mapper.contains(id));
    }

    @Test
    void noReplyTimesOutAndIsForgotten() throws Exception {
        UUID id = UUID.randomUUID();
        ListenableFuture<ResponseWrapperFacade> future = mapper.register(id, Duration.ofMillis(100));
        ExecutionException e = Assertions.assertThrows(ExecutionException.class, () -> future.get(5, TimeUnit.SECONDS));
        Assertions.assertInstanceOf(TimeoutException.class, e.getCause());
        // The pending entry goes when the timer cancels it, just after the caller's future fails.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        // Polled in 10 ms steps for up to 5 seconds; the assert below fails only if the entry
        // outlives that.
        while (mapper.contains(id) && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        Assertions.assertFalse(mapper.contains(id));
    }
}

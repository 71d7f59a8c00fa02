/*
 * Puts the topic, operation and message id in the MDC and removes the same keys afterwards. The
 * calls should be paired on one thread.
 */
package com.meltatia.mdc;

import api.v1.Headers;

import com.meltatia.executor.WorkUnit;

import org.slf4j.MDC;

/**
 * Tags the current thread's log lines with the message being handled.
 */
public final class MdcUtil {
    private MdcUtil() {}

    public static void setMdc(WorkUnit record, String operation, Headers headers) {
        MDC.put("topic", record.topic().name().toString());
        MDC.put("operation", operation);
        MDC.put("messageId", headers.getMessageId());
    }

    /**
     * The record is not read. Only these three keys are removed, and other MDC entries stay.
     */
    public static void clearMdc(WorkUnit record) {
        MDC.remove("topic");
        MDC.remove("operation");
        MDC.remove("messageId");
    }
}

package com.meltatia.executor;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;

public final class PlatformExecutorService {
    private PlatformExecutorService() {}

    /**
     * Sets a copy of the given MDC context on the current thread; null leaves the MDC as it is.
     */
    public static void propagete(Map<String, String> mdc) {
        if (mdc != null) {
            // A copy, so later changes to the caller's map do not reach this thread's MDC.
            MDC.setContextMap(new HashMap<>(mdc));
        }
    }
}

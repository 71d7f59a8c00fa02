package reactor.blockhound.integration;

import io.vavr.Function0;

/**
 * Per-thread flag that tells the blocking-call detector whether blocking is currently forbidden.
 */
public final class DefaultBlockHoundIntegration {
    public static final ThreadLocal<Boolean> FLAG = new ThreadLocal<>();

    private DefaultBlockHoundIntegration() {}

    /**
     * Runs the function with blocking allowed and restores the previous flag afterwards.
     */
    public static <T> T allowBlocking(Function0<T> function) {
        // This may be null if the flag was never set on this thread. It is restored as-is, so
        // nested calls unwind to the outer value.
        Boolean toReset = FLAG.get();
        try {
            FLAG.set(false);
            return function.apply();
        } finally {
            FLAG.set(toReset);
        }
    }
}

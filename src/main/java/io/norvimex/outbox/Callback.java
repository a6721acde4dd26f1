package io.norvimex.outbox;

/**
 * Called back with an error, or null, and the results.
 */
public interface Callback {
    /**
     * error is null when the call succeeded; args then hold the results.
     */
    void call(Throwable error, Object... args);
}

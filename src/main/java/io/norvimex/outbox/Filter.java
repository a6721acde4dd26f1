package io.norvimex.outbox;

/**
 * Tells whether an inbox or a hook takes a message.
 */
public interface Filter {
    /**
     * True hands the message to the inbox or hook this filter guards.
     */
    boolean call(Values payload, Values options);
}

package io.norvimex.outbox;

/**
 * Receives messages; the preset replies to the message's sender.
 */
public interface Inbox {
    /**
     * The preset is bound to this message, so a reply needs no address.
     */
    void call(Values payload, Values options, Preset outbox);
}

package io.norvimex.outbox;

/**
 * Told by IOWrapper of what happens on its connection.
 */
public interface IOListener {
    /**
     * Buffered input may hold part of a packet, so a packet can span calls.
     */
    void onInput(String bytes);

    void onConnect();

    void onDrop();
}

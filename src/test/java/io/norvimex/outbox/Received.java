package io.norvimex.outbox;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test inbox: keeps each message whose payload is not empty (receipts have an empty one), and
 * waits for them.
 */
public class Received implements Inbox {

    public final BlockingQueue<Values[]> messages = new LinkedBlockingQueue<>();

    @Override
    public void call(Values payload, Values options, Preset outbox) {
        // Receipts have an empty payload, so next() and nothing() see only real messages.
        if (!payload.isEmpty()) {
            messages.add(new Values[]{payload, options});
        }
    }

    /**
     * The next message's payload and options.
     */
    public Values[] next() throws InterruptedException {
        // Waits up to twenty seconds, then fails the test.
        Values[] message = messages.poll(20, TimeUnit.SECONDS);
        assertNotNull(message, "nothing received");
        return message;
    }

    public String nextText() throws InterruptedException {
        return next()[0].getString("text");
    }

    public void nothing() throws InterruptedException {
        // Shows only that nothing came within one second.
        assertNull(messages.poll(1, TimeUnit.SECONDS));
    }
}

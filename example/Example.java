import io.norvimex.cryptobox.CryptoBox;
import io.norvimex.outbox.Values;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One short example of the library with config_files/default.config: #alice shakes hands with
 * #bob and puts him one payload, which bob's inbox prints decrypted. The stand-ins must be running
 * (see README).
 */
public class Example {

    /**
     * The latch lets main wait until bob's inbox has run once.
     */
    public static void main(String[] args) throws Exception {
        CryptoBox alice = new CryptoBox("#alice", "alice-password");
        CryptoBox bob = new CryptoBox("#bob", "bob-password");

        CountDownLatch received = new CountDownLatch(1);
        bob.attachInbox((payload, options, preset) -> {
            System.out.println("bob received: " + payload.getString("text"));
            received.countDown();
        });

        alice.start();
        bob.start();
        // The put is made from the handshake's callback, so it goes out only after that call hands
        // back a key.
        alice.shakeHands("#bob", 10, key -> alice.put("#bob", Values.init("text", "Hello Bob, from Alice.")));

        boolean done = received.await(30, TimeUnit.SECONDS);
        if (!done) {
            System.out.println("Nothing received; are the stand-ins running?");
        }
        // Exit status 1 means nothing arrived within 30 seconds.
        System.exit(done ? 0 : 1);
    }
}

/*
 * Feeds hand-built strings straight into the onInput of Messenger and ApiClient and checks what
 * reaches a Received inbox through a shared Notifier and Hooks, and checks Outbox's address and
 * option rules. JUnit makes a new instance per test, so the fields start fresh each time. Inputs
 * are cut at arbitrary points to test buffering of partial and joined packets and HTTP replies.
 */
package io.norvimex.outbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The wire format's rules, through Messenger's and ApiClient's onInput as Endpoint drives them,
 * and the address rules through Outbox.
 */
@Timeout(30)
class WireFormatTest {

    /**
     * The receiver's own uid, hashed from #me with the secret its packets are checked against.
     */
    static final String UID = Util.hashIfTag("#me", "secret");

    final Outbox outbox = Outbox.newInstance();
    final Hooks hooks = new Hooks();
    final Notifier notifier = new Notifier(hooks, outbox);
    final Received received = new Received();

    WireFormatTest() {
        // A null filter makes received take every message the notifier delivers.
        notifier.addInbox(null, received);
    }

    static String message(String text, String secret) {
        // Builds a signed packet; with a secret other than "secret" it must fail the receiver's
        // check and be dropped.
        return Util.toPacket(Values.init("payload", Values.init("text", text)).set("from", "#you"), "public", secret);
    }

    @Test
    void packetsSplitAcrossReadsAndJoinedInOneRead() throws InterruptedException {
        Messenger messenger = new Messenger(notifier, hooks, "localhost", 1, "public", "secret", UID);
        String one = message("one", "secret");
        String forged = message("forged", "other secret");
        String two = message("two", "secret");

        // The first read holds two whole packets and one character of the third; the rest comes in
        // two more reads, so partial packets must be buffered and the forged one skipped.
        messenger.onInput(one + forged + two.substring(0, 1));
        messenger.onInput(two.substring(1, 30));
        messenger.onInput(two.substring(30));

        Values[] first = received.next();
        assertEquals("one", first[0].get("text"));
        assertEquals("#you", first[1].get("from"));
        assertEquals("two", received.nextText());
        received.nothing();
    }

    @Test
    void chunkedAndContentLengthRepliesCarryTheirMyseq() throws InterruptedException {
        ApiClient api = new ApiClient(notifier, hooks, "localhost", 1, "public", "secret", UID);
        // The reply body is the packet without its meta info; its myseq must reach the options the
        // inbox gets.
        String body = Util.stripMetaInfo(Util.toPacket(Values.init("result", "success").set("myseq", "7"), "public", "secret"));
        // Two chunks, 10 characters and the rest, each with a hex size, then the zero-size chunk
        // that ends the body.
        String chunked = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + Integer.toHexString(10) + "\r\n" + body.substring(0, 10) + "\r\n"
                + Integer.toHexString(body.length() - 10) + "\r\n" + body.substring(10) + "\r\n0\r\n\r\n";
        String other = Util.stripMetaInfo(Util.toPacket(Values.init("result", "failure").set("myseq", "8"), "public", "secret"));
        String plain = "HTTP/1.1 200 OK\r\nContent-Length: " + other.length() + "\r\n\r\n" + other;

        // The cuts at 20 and 30 fall inside headers, so both replies are split across reads and
        // the second starts in the read that ends the first.
        api.onInput(chunked.substring(0, 20));
        api.onInput(chunked.substring(20) + plain.substring(0, 30));
        api.onInput(plain.substring(30));

        Values[] first = received.next();
        assertEquals("success", first[0].get("result"));
        assertEquals("7", first[1].get("myseq"));
        Values[] second = received.next();
        assertEquals("failure", second[0].get("result"));
        assertEquals("8", second[1].get("myseq"));
    }

    @Test
    void tagsHashToUidsAndOtherAddressesAreRefused() {
        outbox.setAPIKeys("public", "secret");
        String uid = outbox.hashIfTag("#alice");
        // A tag hashes to 64 lowercase hex characters, the same each time; a uid and "rest" pass
        // through unchanged.
        assertTrue(uid.matches("[0-9a-f]{64}"), uid);
        assertEquals(uid, outbox.hashIfTag("#alice"));
        assertEquals(uid, outbox.hashIfTag(uid));
        assertNotEquals(uid, outbox.hashIfTag("#bob"));
        assertNotEquals(uid, Util.hashIfTag("#alice", "other secret"));
        assertEquals("rest", outbox.hashIfTag("rest"));
        // Refused: a name without "#", a 63-character uid, and hashing on an Outbox with no keys
        // set.
        assertThrows(Util.OutboxException.class, () -> outbox.hashIfTag("alice"));
        assertThrows(Util.OutboxException.class, () -> outbox.hashIfTag(uid.substring(1)));
        assertThrows(Util.OutboxException.class, () -> Outbox.newInstance().hashIfTag("#alice"));
    }

    @Test
    void badOptionsAreRefused() {
        // Refused: a secret with a space, a port above 65535, and a host with a space.
        assertThrows(Util.OutboxException.class, () -> outbox.setAPIKeys("public", "a secret"));
        assertThrows(Util.OutboxException.class, () -> outbox.setOptions(Values.init(Outbox.OPT_PORT, 70000)));
        assertThrows(Util.OutboxException.class, () -> outbox.setOptions(Values.init(Outbox.OPT_HOST, "bad host")));
        outbox.setAPIKeys("public", "secret");
        assertThrows(Util.OutboxException.class, () -> outbox.listen("alice"));
        // The failed listen leaves no messenger.
        assertNull(outbox.messenger);
    }
}

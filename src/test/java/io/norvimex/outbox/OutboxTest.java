/*
 * Tests Outbox end to end against a local message service that each test starts on a random port
 * and closes afterwards. Every Outbox comes from outbox() or listening(), which point it at the
 * current service and record it, so stopService can resign them all before the service closes.
 * online() is the synchronisation point: a receipt for a put to a fresh tag proves the Outbox's
 * connection is bound, so later puts to its tags are not missed. Received inboxes collect what
 * arrives; next() waits up to 20 s and nothing() checks that nothing comes within 1 s.
 */
package io.norvimex.outbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standins.MessageServiceStandIn;

/**
 * Outbox's jobs, through real Outboxes and the message service stand-in.
 */
@Timeout(90)
class OutboxTest {

    /**
     * The key pair the service accepts; outbox(String) always pairs PUBLIC with the given secret,
     * so any other secret makes a client the service refuses.
     */
    static final String PUBLIC = "test-public";
    static final String SECRET = "test-secret";

    /**
     * Replaced in resignResumeAndReconnect by a new instance on the same port, so stopService
     * closes whichever instance is current.
     */
    MessageServiceStandIn service;
    /**
     * Every Outbox a test makes is recorded here so stopService can resign it even when the test
     * fails partway.
     */
    final List<Outbox> outboxes = new ArrayList<>();

    /**
     * A port below the ephemeral range: there, an Outbox reconnecting while the service is down
     * could be given the service's port as its own and connect to itself.
     */
    @BeforeEach
    void startService() throws IOException {
        // The loop ends as soon as a constructor returns; a BindException leaves service null, and
        // another random port in 20000..29999 is tried.
        for (int tries = 0; service == null; tries++) {
            try {
                service = new MessageServiceStandIn(20000 + new Random().nextInt(10000), Map.of(PUBLIC, SECRET));
            } catch (BindException e) {
                // Fails on the eleventh bind failure (tries is 10 then), so at most 11 ports are
                // tried.
                assertTrue(tries < 10, "no free port");
            }
        }
    }

    @AfterEach
    void stopService() throws IOException {
        // Log settings are static on Outbox, so this undoes what a logging test set before the
        // next test runs.
        Outbox.setLogLevelAndContexts(Integer.MAX_VALUE, 0);
        // Resigns every Outbox of the test, so none keeps running against the service closed on
        // the next line.
        outboxes.forEach(Outbox::resign);
        service.close();
    }

    /**
     * Gives an Outbox with keys and options but not started: put throws "Outbox not started."
     * until listen is called.
     */
    Outbox outbox(String secret) {
        Outbox outbox = Outbox.newInstance();
        outbox.setAPIKeys(PUBLIC, secret);
        outbox.setOptions(Values.init(Outbox.OPT_HOST, "localhost").set(Outbox.OPT_PORT, service.getPort()));
        outboxes.add(outbox);
        return outbox;
    }

    /**
     * A started Outbox bound to tag, so messages put to tag afterwards are not lost before the
     * bind completes.
     */
    Outbox listening(String tag) throws InterruptedException {
        Outbox outbox = outbox(SECRET);
        outbox.listen(tag);
        online(outbox);
        return outbox;
    }

    /**
     * Waits for the receipt of a put to an unused tag, which comes after the bind on the same
     * connection. A put written just before the service closes the connection is lost, so it is
     * put again until a receipt comes.
     */
    static void online(Outbox outbox) throws InterruptedException {
        // The receipt reaches the Inbox given as put's fourth argument; its options are queued
        // just so poll can see that one came.
        BlockingQueue<Values> receipts = new LinkedBlockingQueue<>();
        for (int tries = 0; tries < 10; tries++) {
            // A fresh unique tag means no Outbox is listening on it, so the only thing that comes
            // back is the receipt.
            outbox.put(Outbox.createUniqueTag(), Values.init(), null, (payload, options, preset) -> receipts.add(options));
            // Each try waits up to 2 s, so online gives up after about 20 s.
            if (receipts.poll(2, TimeUnit.SECONDS) != null) {
                return;
            }
        }
        fail("no receipt");
    }

    static Values text(String text) {
        return Values.init("text", text);
    }

    @Test
    void listenAndReceive() throws InterruptedException {
        Outbox alice = outbox(SECRET);
        // Before listen, put fails at once instead of queueing the message.
        Util.OutboxException early = assertThrows(Util.OutboxException.class, () -> alice.put("#bob", text("early")));
        assertEquals("Outbox not started.", early.getMessage());

        Outbox bob = outbox(SECRET);
        Received plain = new Received();
        Received filtered = new Received();
        // Passes only messages whose from option is #alice, so the inbox attached with it sees
        // just those.
        Filter fromAlice = (payload, options) -> "#alice".equals(options.get(Outbox.KEY_FROM));
        bob.attachInbox(plain);
        bob.attachInbox(fromAlice, filtered);
        bob.listen("#bob");
        // Bob must be bound before alice puts to #bob, or the message could be missed.
        online(bob);
        alice.listen("#alice");

        alice.put("#bob", text("hello"));
        // Received stores each message as payload at index 0 and options at index 1.
        Values[] message = plain.next();
        assertEquals("hello", message[0].get("text"));
        assertEquals("#alice", message[1].get(Outbox.KEY_FROM));
        assertEquals("#bob", message[1].get(Outbox.KEY_TO));
        assertEquals("hello", filtered.nextText());

        bob.detachInbox(plain);
        // Detaching a filtered inbox uses the same filter and inbox objects it was attached with.
        bob.detachInbox(fromAlice, filtered);
        // The control inbox proves "again" did arrive, so the nothing() checks below show that the
        // detached inboxes were skipped, not that nothing came.
        Received control = new Received();
        bob.attachInbox(control);
        alice.put("#bob", text("again"));
        assertEquals("again", control.nextText());
        plain.nothing();
        filtered.nothing();
    }

    @Test
    void putAndPublishToTagAndUid() throws InterruptedException {
        Outbox bob = listening("#bob");
        Received received = new Received();
        bob.attachInbox(received);
        Outbox alice = listening("#alice");

        // hashIfTag turns "#bob" into bob's uid, so a put to the uid reaches the same listener as
        // a put to the tag.
        alice.put(alice.hashIfTag("#bob"), text("to the uid"));
        assertEquals("to the uid", received.nextText());
        alice.publish("#bob", text("published"));
        assertEquals("published", received.nextText());

        // An address that is neither a tag nor a uid, and a null address, both throw at once; the
        // put after them shows the Outbox still works.
        assertThrows(Util.OutboxException.class, () -> alice.put("bob", text("bad address")));
        assertThrows(Util.OutboxException.class, () -> alice.put(null, text("no address")));
        alice.put("#bob", text("after"));
        assertEquals("after", received.nextText());
    }

    @Test
    void putWithInboxGetsItsOwnReceipt() throws InterruptedException {
        listening("#bob");
        Outbox alice = listening("#alice");
        BlockingQueue<String> first = new LinkedBlockingQueue<>();
        BlockingQueue<String> second = new LinkedBlockingQueue<>();
        // Custom Values given to put get a myseq filled in, and each receipt's options carry the
        // myseq of its own put, so receipts of back-to-back puts can be told apart.
        Values firstCustom = new Values();
        Values secondCustom = new Values();

        alice.put("#bob", text("one"), firstCustom, (payload, options, preset) -> first.add(options.getString("myseq")));
        alice.put("#bob", text("two"), secondCustom, (payload, options, preset) -> second.add(options.getString("myseq")));

        assertEquals(firstCustom.getString("myseq"), first.poll(20, TimeUnit.SECONDS));
        assertEquals(secondCustom.getString("myseq"), second.poll(20, TimeUnit.SECONDS));
        assertNotEquals(firstCustom.getString("myseq"), secondCustom.getString("myseq"));
        // The 1 s wait checks that no extra receipt came; the second queue is polled without
        // waiting, as that second has already passed.
        assertNull(first.poll(1, TimeUnit.SECONDS));
        assertNull(second.poll(0, TimeUnit.SECONDS));
    }

    @Test
    void replyThroughPreset() throws InterruptedException {
        Outbox bob = listening("#bob");
        bob.attachInbox((payload, options, preset) -> {
            if ("question".equals(payload.get("text"))) {
                // preset answers the message being handled, so the reply goes back to alice with
                // from set to #bob.
                preset.put(text("answer"));
            }
        });
        Outbox alice = listening("#alice");
        Received received = new Received();
        alice.attachInbox(received);

        alice.put("#bob", text("question"));
        Values[] reply = received.next();
        assertEquals("answer", reply[0].get("text"));
        assertEquals("#bob", reply[1].get(Outbox.KEY_FROM));
    }

    @Test
    void historyArrivesOnceAndStops() throws InterruptedException {
        Outbox alice = listening("#alice");
        alice.put("#bob", text("one"));
        alice.put("#bob", text("two"));
        // Its receipt comes after the two puts on the same connection, so both are stored before
        // bob connects.
        online(alice);

        Outbox bob = outbox(SECRET);
        Received received = new Received();
        BlockingQueue<Object> tickets = new LinkedBlockingQueue<>();
        bob.attachInbox(received);
        // Each message delivered from history adds its ticket, a numeric string, as args[0]; the
        // two tickets must increase.
        bob.startHistory(History.TICKET_ALL, (error, args) -> tickets.add(args[0]));
        // Bob is never made online before the asserts, and one and two were put before he
        // listened, so they can only come from history.
        bob.listen("#bob");
        assertEquals("one", received.nextText());
        assertEquals("two", received.nextText());
        long first = Long.parseLong((String) tickets.poll(20, TimeUnit.SECONDS));
        long second = Long.parseLong((String) tickets.poll(20, TimeUnit.SECONDS));
        assertTrue(first < second);

        // A second fetch delivers nothing and adds no ticket, showing the tickets already seen are
        // not fetched again.
        bob.fetchHistory();
        received.nothing();
        assertTrue(tickets.isEmpty(), "fetched again what had arrived");

        // After stopHistory live messages still arrive but add no tickets, and fetchHistory
        // delivers nothing.
        bob.stopHistory();
        alice.put("#bob", text("live"));
        assertEquals("live", received.nextText());
        assertTrue(tickets.isEmpty());
        bob.fetchHistory();
        received.nothing();
    }

    @Test
    void subscribeAndUnsubscribe() throws InterruptedException {
        Outbox bob = listening("#bob");
        Received received = new Received();
        // The filter lets only payloads with text reach received.
        bob.attachInbox((payload, options) -> payload.has("text"), received);
        Outbox alice = listening("#alice");
        BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();

        // A null error means success; it is wrapped in an array because LinkedBlockingQueue
        // refuses null elements.
        bob.subscribe("#bob", "#news", (error, args) -> results.add(new Object[]{error}));
        assertNull(results.poll(20, TimeUnit.SECONDS)[0]);
        alice.put("#news", text("headline"));
        assertEquals("headline", received.nextText());

        bob.unsubscribe("#bob", "#news", (error, args) -> results.add(new Object[]{error}));
        assertNull(results.poll(20, TimeUnit.SECONDS)[0]);
        // "later" is put before "control", so getting "control" next shows "later" was not
        // delivered to bob.
        alice.put("#news", text("later"));
        alice.put("#bob", text("control"));
        assertEquals("control", received.nextText());

        // Unsubscribing again, with no subscription left, reports an OutboxException as the error.
        bob.unsubscribe("#bob", "#news", (error, args) -> results.add(new Object[]{error}));
        assertInstanceOf(Util.OutboxException.class, results.poll(20, TimeUnit.SECONDS)[0]);
    }

    @Test
    void hooksChangeOutgoingAndIncomingMessages() throws InterruptedException {
        Outbox bob = listening("#bob");
        Received received = new Received();
        bob.attachInbox(received);
        // A null filter applies the hook to all messages; here only packets with a payload are
        // changed.
        bob.hooks().afterReceive((packet, options) -> packet.has("payload"), (packet, options, callback) -> {
            ((Map<String, Object>) packet.get("payload")).put("received", "yes");
            // Each hook passes the changed packet on by calling callback; all four changes must
            // show in the payload bob receives.
            callback.call(null, packet, options);
        });
        bob.hooks().beforeNotify(null, (payload, options, callback) -> {
            payload.put("text", payload.getString("text").toUpperCase());
            callback.call(null, payload, options);
        });
        Outbox alice = listening("#alice");
        alice.hooks().afterPut(null, (payload, options, callback) -> {
            payload.put("put", "yes");
            callback.call(null, payload, options);
        });
        alice.hooks().beforeSend((packet, options) -> packet.has("payload"), (packet, options, callback) -> {
            ((Values) packet.get("payload")).put("sent", "yes");
            callback.call(null, packet, options);
        });

        alice.put("#bob", text("hooked"));
        Values payload = received.next()[0];
        assertEquals("HOOKED", payload.get("text"));
        assertEquals("yes", payload.get("put"));
        assertEquals("yes", payload.get("sent"));
        assertEquals("yes", payload.get("received"));
    }

    @Test
    void resignResumeAndReconnect() throws Exception {
        Outbox bob = listening("#bob");
        Received received = new Received();
        bob.attachInbox(received);
        Outbox alice = listening("#alice");

        // Resign then resume restarts the same Outbox; the inbox attached before stays attached,
        // as "resumed" shows.
        bob.resign();
        bob.resume();
        online(bob);
        alice.put("#bob", text("resumed"));
        assertEquals("resumed", received.nextText());

        int port = service.getPort();
        service.close();
        // A new service on the same port: both Outboxes must reconnect on their own, and online
        // waits until each is bound again.
        service = new MessageServiceStandIn(port, Map.of(PUBLIC, SECRET));
        online(bob);
        online(alice);
        alice.put("#bob", text("reconnected"));
        assertEquals("reconnected", received.nextText());
    }

    /**
     * A post made after the event loop checked its timers, but before it waits, still runs: the
     * test holds the loop's lock while the loop stands between the two.
     */
    @Test
    void aPostJustBeforeTheLoopWaitsRuns() throws InterruptedException {
        EventLoop loop = new EventLoop();
        loop.runInBackground();
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch ran = new CountDownLatch(1);
        // This task holds the loop thread until release, so the test decides when the loop moves
        // on.
        loop.post(() -> {
            running.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        running.await();
        // Holding the loop's monitor: once released, the loop thread ends the task and blocks on
        // this monitor, which the BLOCKED state shows, between checking timers and waiting.
        synchronized (loop) {
            release.countDown();
            while (loop.thread.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            // Posted while the loop is held there; if it then waited without seeing this post, ran
            // would not count down and the 5 s await would fail.
            loop.post(ran::countDown);
        }
        assertTrue(ran.await(5, TimeUnit.SECONDS), "the post was not run");
        loop.exit();
    }

    /**
     * Runs the action with System.out captured, and gives what it printed.
     */
    static String printed(ThrowingRunnable action) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            // Restored in finally, so a failing action does not leave System.out captured for
            // later tests.
            System.setOut(original);
        }
        return out.toString();
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    void logsOnlyAtOrAboveLevelInContexts() throws Exception {
        Outbox outbox = outbox(SECRET);
        String lines = printed(() -> {
            // INFO level with the LOCAL and REMOTE contexts: the resign line must print, while the
            // inbox and hook lines must not.
            Outbox.setLogLevelAndContexts(Outbox.LOG_LVL_INFO, Outbox.LOG_CTX_LOCAL | Outbox.LOG_CTX_REMOTE);
            outbox.resign();
            outbox.attachInbox(new Received());
            outbox.startHistory();
        });
        assertTrue(lines.contains("Outbox resigning temporarily"), lines);
        assertFalse(lines.contains("Attaching inbox"), lines);
        assertFalse(lines.contains("Registering hook"), lines);
    }

    @Test
    void wrongSecretIsRefused() throws Exception {
        Outbox bob = listening("#bob");
        Received received = new Received();
        bob.attachInbox(received);
        // Bob's uid is computed here with the right secret; mallory puts straight to it, since its
        // own secret would hash tags differently.
        String bobUid = bob.hashIfTag("#bob");

        String lines = printed(() -> {
            // VERBOSE with the NETWORK context, so the service's refusal is printed inside the
            // capture.
            Outbox.setLogLevelAndContexts(Outbox.LOG_LVL_VERBOSE, Outbox.LOG_CTX_NETWORK);
            Outbox mallory = outbox("wrong-secret");
            mallory.listen("#mallory");
            mallory.put(bobUid, text("intruder"));
            // Two nothing() calls keep the capture open about 2 s for the refusal to be logged
            // while checking that the put did not get through.
            received.nothing();
            received.nothing();
        });
        assertTrue(lines.contains("BAD ACCESS (API keys)"), "bad access not logged");
        received.nothing();
    }
}

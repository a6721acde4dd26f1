/*
 * Tests CryptoBox end to end against a MessageServiceStandIn and a KeyDistributionStandIn, which
 * are started once before all tests and closed after them. Configurations are written as
 * properties files into one temporary directory, and the CryptoBoxes' key stores, keys and trust
 * stores also live there. The boxes alice and bob, and bob's inbox bobReceived, are shared by
 * every test, so several tests read bob's messages from the same queue. The certificate exchange
 * tests build their own CA, key stores and trust store with Bouncy Castle, and awaitLogged checks
 * failures that are reported only by logging.
 */
package io.norvimex.cryptobox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.management.UnixOperatingSystemMXBean;

import io.norvimex.cryptobox.cache.CryptoCache;
import io.norvimex.outbox.Outbox;
import io.norvimex.outbox.Received;
import io.norvimex.outbox.Values;
import io.norvimex.security.CertificateValidation;
import io.norvimex.security.EphemeralSymKey;
import io.norvimex.security.SecurityUtil;
import io.norvimex.security.publickeylookup.PublicKeyLookup;
import io.norvimex.security.publickeylookup.PublicKeyLookupException;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standins.KeyDistributionStandIn;
import standins.MessageServiceStandIn;

/**
 * CryptoBox's jobs, through real CryptoBoxes over both stand-ins.
 */
@Timeout(90)
class CryptoBoxTest {

    /**
     * Given to KeyDistributionStandIn as its only accepted key and written into each configuration
     * as key_dist_credentials. The lookup test with "wrong-key" relies on that key being outside
     * this set.
     */
    static final String KDI_API_KEY = "test-kdi-key";

    /**
     * Static, so one directory serves the whole class and files written by one test, such as
     * alice's key store, remain visible to later ones.
     */
    @TempDir
    static Path dir;
    static MessageServiceStandIn messages;
    static KeyDistributionStandIn keys;
    static CryptoBox alice;
    static CryptoBox bob;
    /**
     * Attached to bob once in start; the tests call nextText on it to read what bob received.
     */
    static final Received bobReceived = new Received();

    @BeforeAll
    static void start() throws Exception {
        // The public and secret API keys must match public_api_key and private_api_key in config.
        // Port 0 is passed here, and config reads the real port back with getPort.
        messages = new MessageServiceStandIn(0, Map.of("test-public", "test-secret"));
        // Same trust store path and "changeit" password as trust_store and trust_store_password in
        // config.
        keys = new KeyDistributionStandIn(0, dir.resolve("truststore.p12").toString(), "changeit", Set.of(KDI_API_KEY));
        // Must come after both services exist, because config reads messages.getPort() and
        // keys.getPort().
        alice = new CryptoBox("#alice", "alice-password", config("lookup", Map.of()));
        bob = new CryptoBox("#bob", "bob-password", config("lookup", Map.of()));
        // Attached before either box starts.
        bob.attachInbox(bobReceived);
        alice.start();
        bob.start();
    }

    @AfterAll
    static void stop() throws Exception {
        messages.close();
        keys.close();
    }

    /**
     * Writes a configuration in public key lookup mode, with the changes given, and gives its path.
     */
    static String config(String name, Map<String, String> changes) throws Exception {
        Properties properties = new Properties();
        // The base is public key lookup mode with certificate exchange off; the CryptoBoxes here
        // need certificate_exchange_keystore to exist, as badConfigurationsAreRefused shows.
        properties.putAll(Map.ofEntries(
                Map.entry("automatic_rekeying", "true"),
                Map.entry("backend_IP", "localhost"),
                Map.entry("backend_port", String.valueOf(messages.getPort())),
                Map.entry("cache_expiration", "-1"),
                Map.entry("certificate_exchange_enabled", "false"),
                Map.entry("certificate_exchange_keystore", dir.resolve("truststore.p12").toString()),
                Map.entry("default_key_validity", "10"),
                Map.entry("kdi_key_stores_path", dir.resolve("keystores").toString()),
                Map.entry("key_dist_credentials", KDI_API_KEY),
                Map.entry("key_path", dir.resolve("keys").toString()),
                Map.entry("private_api_key", "test-secret"),
                Map.entry("public_api_key", "test-public"),
                Map.entry("public_key_lookup_enabled", "true"),
                Map.entry("public_key_lookup_url", "https://localhost:" + keys.getPort()),
                Map.entry("require_signed_keys", "true"),
                Map.entry("signing_key_alias", "signing"),
                Map.entry("trust_store", dir.resolve("truststore.p12").toString()),
                Map.entry("trust_store_password", "changeit")));
        // Changes override base entries of the same key.
        properties.putAll(changes);
        // An empty-string change deletes the entry, so Map.of("trust_store", "") tests a key that
        // is not defined rather than one that is empty.
        properties.values().removeIf(value -> value.equals(""));
        // Reusing a name overwrites the earlier file; "lookup" is rewritten with identical content
        // on each call.
        Path path = dir.resolve(name + ".config");
        try (OutputStream out = Files.newOutputStream(path)) {
            properties.store(out, null);
        }
        return path.toString();
    }

    static long openFiles() {
        // The cast only succeeds on platforms whose bean implements the Unix interface; elsewhere
        // it throws ClassCastException.
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    static String base64(String text) {
        // sign and verify take their data as Base64 text of UTF-8 bytes.
        return Base64.toBase64String(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void credentialsAreRegisteredOnceThenLoaded() throws Exception {
        // Relies on alice having been created in start, which wrote the two files checked below.
        PropertyStore properties = PropertyStore.load(config("lookup", Map.of()));
        assertTrue(Files.isRegularFile(dir.resolve("keystores/#alice.jks")));
        assertTrue(Files.isRegularFile(dir.resolve("keys/#alice.keypriv")));

        // The service refuses a second registration of a uid, so this one must load.
        CryptoBox again = new CryptoBox("#alice", "alice-password", properties);
        assertEquals("#alice", again.getUID());
        // Returns normally for the right password; the same call with a wrong password throws.
        CryptoBoxCredentials.testCredentials("#alice", "alice-password", properties);
        assertThrows(CryptoBoxCredentialsException.class,
                () -> CryptoBoxCredentials.testCredentials("#alice", "wrong-password", properties));
        assertThrows(CryptoBoxCredentialsException.class,
                () -> CryptoBoxCredentials.load("#alice", "wrong-password", properties));
    }

    @Test
    void badConfigurationsAreRefused() throws Exception {
        // Each key is a set of changes to the base configuration, and each value is the prefix of
        // the message that PropertyStore.load must throw.
        Map<Map<String, String>, String> refused = Map.of(
                Map.of("trust_store", ""), "'trust_store' () is not defined",
                Map.of("backend_port", "70000"), "'backend_port' () is not a valid port.",
                Map.of("automatic_rekeying", "yes"), "'automatic_rekeying' () is not a valid boolean. (yes)",
                Map.of("default_key_validity", "ten"), "'default_key_validity' () is not a valid number. (ten)",
                Map.of("certificate_exchange_keystore", dir.resolve("missing").toString()), "'certificate_exchange_keystore' () does not exist.",
                Map.of("certificate_exchange_enabled", "true"), "Use either KDI or certificate exchange, not both.",
                Map.of("public_key_lookup_enabled", "false"), "Disabling authentication not allowed.");
        for (Map.Entry<Map<String, String>, String> entry : refused.entrySet()) {
            // Every case overwrites refused.config, so the cases are independent of Map.of's
            // unspecified order.
            String path = config("refused", entry.getKey());
            PropertyStoreException e = assertThrows(PropertyStoreException.class, () -> PropertyStore.load(path));
            // startsWith lets the message go on past the expected prefix; the full message is
            // shown on failure.
            assertTrue(e.getMessage().startsWith(entry.getValue()), e.getMessage());
        }
    }

    @Test
    void handshakeGivesBothSidesTheSameKey() throws Exception {
        // The callback runs later, so the key is handed over through a queue and polled with a
        // timeout instead of blocking forever.
        BlockingQueue<EphemeralSymKey> established = new LinkedBlockingQueue<>();
        // The key id is returned at once, before the handshake has completed.
        String keyId = alice.shakeHands("#bob", 5, established::add);
        EphemeralSymKey mine = established.poll(30, TimeUnit.SECONDS);
        assertNotNull(mine);
        assertEquals(keyId, mine.keyId());
        // Bob's copy is looked up by the peer's uid and the shared key id.
        EphemeralSymKey theirs = bob.getCryptoCache().getEphemeralSymKeyForDecryption("#alice", keyId);
        // Each call counts against the key's validity of 5; the cache test shows that one call
        // spends a key of validity 1.
        assertArrayEquals(mine.useKeyForEncryption(), theirs.useKeyForEncryption());

        // Without a callback, completion is awaited through bob's cache, and the next line then
        // checks that alice holds the same key id.
        String other = bob.shakeHands("#alice", 5);
        EphemeralSymKey bobs = bob.getCryptoCache().waitForEphemeralSymKeyForEncryption("#alice", other);
        assertTrue(alice.getCryptoCache().hasEphemeralSymKey("#bob", other));
        assertEquals(other, bobs.keyId());
    }

    @Test
    void encryptedPutsAreDeliveredOrFail() throws Exception {
        BlockingQueue<EphemeralSymKey> established = new LinkedBlockingQueue<>();
        alice.shakeHands("#bob", 5, established::add);
        assertNotNull(established.poll(30, TimeUnit.SECONDS));
        alice.put("#bob", Values.init("text", "after a handshake"));
        assertEquals("after a handshake", bobReceived.nextText());

        // Carol never shakes hands, so this delivery depends on automatic_rekeying being true in
        // the base configuration.
        CryptoBox carol = new CryptoBox("#carol", "carol-password", config("lookup", Map.of()));
        carol.start();
        carol.put("#bob", Values.init("text", "rekeyed"));
        assertEquals("rekeyed", bobReceived.nextText());

        // With automatic_rekeying off, a put with no key in the cache fails instead of starting a
        // handshake.
        CryptoBox dave = new CryptoBox("#dave", "dave-password", config("manual", Map.of("automatic_rekeying", "false")));
        dave.start();
        BlockingQueue<Exception> failures = new LinkedBlockingQueue<>();
        // The fifth argument receives the failure; the two nulls are left unset.
        dave.put("#bob", Values.init("text", "no key"), null, null, failures::add);
        assertEquals("No key in cache, please shake hands with user.", failures.poll(30, TimeUnit.SECONDS).getMessage());
        // Without a failure callback the same error appears only as a log line in the local
        // context.
        awaitLogged("Put failed. (No key in cache, please shake hands with user.)", Outbox.LOG_CTX_LOCAL,
                () -> dave.put("#bob", Values.init("text", "no key, no callback")));
        // Validity 1 allows exactly one put with this key.
        dave.shakeHands("#bob", 1, established::add);
        assertNotNull(established.poll(30, TimeUnit.SECONDS));
        dave.put("#bob", Values.init("text", "once"), null, null, failures::add);
        assertEquals("once", bobReceived.nextText());
        // The key is spent, so this put must fail.
        dave.put("#bob", Values.init("text", "spent"), null, null, failures::add);
        assertNotNull(failures.poll(30, TimeUnit.SECONDS));
        // Confirms the spent put reached bob neither as a message nor as a duplicate of the
        // earlier one.
        bobReceived.nothing();
    }

    @Test
    void putUsingLongTermKeys() throws Exception {
        BlockingQueue<Exception> failures = new LinkedBlockingQueue<>();
        // Needs no handshake, because the long-term keys come from the public key lookup.
        alice.putUsingLongTermKeys("#bob", Values.init("text", "long term"), null, null, failures::add);
        assertEquals("long term", bobReceived.nextText());
        // Polled without waiting, after the delivery has already been seen.
        assertNull(failures.poll());
    }

    @Test
    void signAndVerify() throws Exception {
        String signature = alice.sign(base64("signed data"));
        // verify is given the signer's uid; the same signature must fail on different data.
        assertTrue(bob.verify(base64("signed data"), signature, "#alice"));
        assertFalse(bob.verify(base64("other data"), signature, "#alice"));
    }

    /**
     * After the last key for a uid is spent, encryption waits for the next key instead of
     * recursing, and two first keys put at once for a uid are both kept.
     */
    @Test
    void cacheWaitsForTheNextKeyAndKeepsConcurrentFirstKeys() throws Exception {
        // A standalone cache, used without any box or network.
        CryptoCache cache = new CryptoCache();
        EphemeralSymKey spent = new EphemeralSymKey(new byte[32], 1, "spent", "#me");
        cache.putEphemeralSymKey("#peer", spent);
        // One use spends a key of validity 1.
        spent.useKeyForEncryption();
        BlockingQueue<Object> waited = new LinkedBlockingQueue<>();
        // The waiter runs on its own thread, and errors are added to the queue so the test thread
        // sees them instead of losing them on the other thread.
        new Thread(() -> {
            try {
                waited.add(cache.waitForEphemeralSymKeyForEncryption("#peer"));
            } catch (Throwable e) {
                waited.add(e);
            }
        }).start();
        // No result within 3 seconds shows the waiter is blocked, neither returning the spent key
        // nor throwing.
        assertNull(waited.poll(3, TimeUnit.SECONDS));
        EphemeralSymKey next = new EphemeralSymKey(new byte[32], 1, "next", "#me");
        cache.putEphemeralSymKey("#peer", next);
        // assertSame requires the exact key put, not a copy.
        assertSame(next, waited.poll(10, TimeUnit.SECONDS));

        // 500 rounds raise the chance of the two puts really overlapping; each round uses a fresh
        // uid, so both puts are first keys for it.
        for (int i = 0; i < 500; i++) {
            String uid = "#peer" + i;
            // The barrier for 2 parties releases this thread and the other one together, just
            // before their puts.
            CyclicBarrier together = new CyclicBarrier(2);
            Thread other = new Thread(() -> {
                try {
                    together.await();
                    cache.putEphemeralSymKey(uid, new EphemeralSymKey(new byte[32], 1, "one", "#me"));
                } catch (Exception e) {
                    // An exception thrown on this thread would not fail the test itself; the
                    // assertion below fails instead when key "one" is missing.
                    throw new IllegalStateException(e);
                }
            });
            other.start();
            together.await();
            cache.putEphemeralSymKey(uid, new EphemeralSymKey(new byte[32], 1, "two", "#me"));
            // The join makes sure the other put has finished before both keys are checked.
            other.join();
            assertTrue(cache.hasEphemeralSymKey(uid, "one") && cache.hasEphemeralSymKey(uid, "two"), uid);
        }
    }

    @Test
    void lookupClosesTheConnectionOfEachRequest() throws Exception {
        PublicKeyLookup lookup = new PublicKeyLookup(PropertyStore.load(config("lookup", Map.of())));
        // Open descriptors are counted before the fetches, and each of the 20 fetches must not
        // leave its connection open.
        long open = openFiles();
        for (int i = 0; i < 20; i++) {
            lookup.fetch("#alice");
        }
        // A margin of under 10 tolerates descriptors opened elsewhere in the process while the
        // fetches ran.
        assertTrue(openFiles() - open < 10, "connections left open");
    }

    @Test
    void lookupErrorsCarryTheServiceMessage() throws Exception {
        PublicKeyLookup lookup = new PublicKeyLookup(PropertyStore.load(config("lookup", Map.of())));
        PublicKeyLookupException unknown = assertThrows(PublicKeyLookupException.class, () -> lookup.fetch("#nobody"));
        assertEquals("Unknown uid #nobody.", unknown.getMessage());

        // A lookup built directly from a URL, an API key outside the accepted set and the loaded
        // trust store.
        PublicKeyLookup wrongKey = new PublicKeyLookup("https://localhost:" + keys.getPort(), "wrong-key",
                SecurityUtil.loadKeyStore(dir.resolve("truststore.p12").toString(), "changeit"));
        PublicKeyLookupException refused = assertThrows(PublicKeyLookupException.class,
                () -> wrongKey.register("#zed", "zed-password"));
        assertEquals("Unknown api key.", refused.getMessage());
    }

    // -----------------------------------------------------------------------------------------
    // Certificate exchange
    // -----------------------------------------------------------------------------------------

    static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit RSA, used for both the CA and the leaf keys.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    static X509Certificate issue(String subject, PublicKey key, String issuer, PrivateKey signer, boolean ca) throws Exception {
        // Valid for one hour from now.
        return issue(subject, key, issuer, signer, ca, System.currentTimeMillis() + 3600000);
    }

    static X509Certificate issue(String subject, PublicKey key, String issuer, PrivateKey signer, boolean ca, long notAfter) throws Exception {
        // The current time in milliseconds also serves as the serial number, and notBefore is set
        // one minute in the past.
        long now = System.currentTimeMillis();
        // The critical basic constraints extension marks CA certificates; the issuer name must
        // equal the signing CA's subject for the chain to link up.
        return new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now), new Date(now - 60000),
                        new Date(notAfter), new X500Name(subject), key)
                        .addExtension(Extension.basicConstraints, true, new BasicConstraints(ca))
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    /**
     * A key store holding a signing key and its chain from the CA, and a configuration in
     * certificate exchange mode that names it.
     */
    static CryptoBox exchanging(String user, KeyPair ca, X509Certificate caCertificate, String trustStore) throws Exception {
        // The alias "signing" matches signing_key_alias in the base configuration.
        KeyPair signing = rsa();
        // The CN is the uid without its '#': "#erin" gives "CN=erin".
        String name = SecurityUtil.stripHashTagIfExists(user);
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        // The chain is the leaf followed by the CA certificate; "pw" protects the entry, the file,
        // and is also the box's password.
        keyStore.setKeyEntry("signing", signing.getPrivate(), "pw".toCharArray(), new Certificate[]{
                issue("CN=" + name, signing.getPublic(), caCertificate.getSubjectX500Principal().getName(), ca.getPrivate(), false),
                caCertificate});
        String path = dir.resolve(name + ".p12").toString();
        SecurityUtil.saveKeyStore(keyStore, path, "pw");
        // Exchange is turned on and lookup off, which is the combination that passes the either/or
        // check in badConfigurationsAreRefused.
        return new CryptoBox(user, "pw", config(name, Map.of(
                "certificate_exchange_enabled", "true",
                "public_key_lookup_enabled", "false",
                "certificate_exchange_keystore", path,
                "trust_store", trustStore)));
    }

    @Test
    void certificateExchange() throws Exception {
        KeyPair ca = rsa();
        // Self-signed: subject and issuer are the same name and the key signs its own certificate.
        X509Certificate caCertificate = issue("CN=exchange ca", ca.getPublic(), "CN=exchange ca", ca.getPrivate(), true);
        KeyPair outsider = rsa();
        // Left out of the trust store, so chains under it must be refused.
        X509Certificate outsiderCertificate = issue("CN=outsider ca", outsider.getPublic(), "CN=outsider ca", outsider.getPrivate(), true);
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        // The trust store holds only the exchange CA.
        trust.setCertificateEntry("ca", caCertificate);
        String trustStore = dir.resolve("exchange-trust.p12").toString();
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, "changeit".toCharArray());
        }

        CryptoBox erin = exchanging("#erin", ca, caCertificate, trustStore);
        CryptoBox frank = exchanging("#frank", ca, caCertificate, trustStore);
        // Mallory's chain ends at the outsider CA.
        CryptoBox mallory = exchanging("#mallory", outsider, outsiderCertificate, trustStore);
        Received frankReceived = new Received();
        frank.attachInbox(frankReceived);
        erin.start();
        frank.start();
        mallory.start();

        BlockingQueue<EphemeralSymKey> established = new LinkedBlockingQueue<>();
        erin.shakeHands("#frank", 5, established::add);
        assertNotNull(established.poll(30, TimeUnit.SECONDS));
        erin.put("#frank", Values.init("text", "exchanged"));
        assertEquals("exchanged", frankReceived.nextText());
        // Long-term keys need the lookup, which is off in exchange mode, so this put throws at
        // once.
        assertThrows(IllegalArgumentException.class,
                () -> erin.putUsingLongTermKeys("#frank", Values.init("text", "no lookup"), null, null, null));

        // Mallory's handshake fails, and that failure only shows as a log line in the transport
        // context.
        awaitLogged("Failure to perform handshake.", Outbox.LOG_CTX_TRANSPORT,
                () -> mallory.shakeHands("#frank", 5, established::add));
        // Frank keeps no key for mallory, and the next line checks that the callback never ran.
        assertFalse(frank.getCryptoCache().hasEphemeralSymKey("#mallory"));
        assertNull(established.poll(1, TimeUnit.SECONDS));

        // The client certificate itself is checked, not only the root that signed it.
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("X.509");
        // Built from the trust store holding only the exchange CA.
        trustManagers.init(trust);
        // The first trust manager is cast to X509TrustManager, which the X.509 factory provides.
        X509TrustManager trustManager = (X509TrustManager) trustManagers.getTrustManagers()[0];
        // Issued by the trusted CA but expired one second ago, so only a check of the leaf itself
        // can refuse it.
        X509Certificate expired = issue("CN=client", rsa().getPublic(), "CN=exchange ca", ca.getPrivate(), false,
                System.currentTimeMillis() - 1000);
        assertThrows(CertificateException.class,
                () -> CertificateValidation.validate(trustManager, new X509Certificate[]{expired, caCertificate}));
    }

    /**
     * Lets the action passed to awaitLogged throw checked exceptions.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Runs the action with errors of the contexts logged and System.out captured, and waits until
     * the line is printed.
     */
    static void awaitLogged(String line, int contexts, ThrowingRunnable action) throws Exception {
        // Saved so that the finally block can restore it.
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each printed line reach the buffer at once.
        System.setOut(new PrintStream(out, true));
        try {
            // Only error-level lines of the given contexts are printed while the action runs.
            Outbox.setLogLevelAndContexts(Outbox.LOG_LVL_ERROR, contexts);
            action.run();
            // Polls every 100 ms with no deadline of its own; the class-wide @Timeout(90) ends a
            // wait that never succeeds.
            while (!out.toString().contains(line)) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(original);
            // Integer.MAX_VALUE and 0 match Log's initial values, which print nothing.
            Outbox.setLogLevelAndContexts(Integer.MAX_VALUE, 0);
        }
    }
}

package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.norvimex.outbox.Util;
import io.norvimex.security.SignUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

/**
 * Stand-in for the key distribution (PKI) service that PublicKeyLookup talks to: a small working
 * replacement for tests and tries, not the service. It serves HTTPS on one localhost port. At start
 * it makes its CA, the key distribution certificate (kdc), and a TLS certificate for localhost
 * signed by it, and writes a trust store holding the kdc. It registers users from their CSR and
 * answers what it stored, in memory only.
 */
public class KeyDistributionStandIn implements Closeable {

    private static final X500Name KDC = new X500Name("CN=kdc");
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Set<String> apiKeys;
    private final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    private final AtomicLong serials = new AtomicLong(System.currentTimeMillis());
    private final KeyPair kdcKeys = rsa();
    private final X509Certificate kdc = issue(KDC, kdcKeys.getPublic(), true);
    private final HttpsServer server;

    /**
     * @param port       0 for any free port
     * @param trustStore where to write the trust store that holds the kdc
     * @param password   the trust store's password
     * @param apiKeys    the api keys it accepts
     */
    public KeyDistributionStandIn(int port, String trustStore, String password, Set<String> apiKeys) throws Exception {
        this.apiKeys = apiKeys;
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("kdc", kdc);
        File file = new File(trustStore).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, password.toCharArray());
        }

        KeyPair tlsKeys = rsa();
        KeyStore tls = KeyStore.getInstance(KeyStore.getDefaultType());
        tls.load(null, null);
        tls.setKeyEntry("tls", tlsKeys.getPrivate(), password.toCharArray(),
                new Certificate[]{issue(new X500Name("CN=localhost"), tlsKeys.getPublic(), false), kdc});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(tls, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/pki/registerUser", exchange -> answer(exchange, this::register));
        server.createContext("/pki/getUIDInfo", exchange -> answer(exchange, this::getUIDInfo));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private interface Action {
        Map<String, String> call(Map<String, String> request) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private void answer(HttpExchange exchange, Action action) throws IOException {
        Map<String, String> request = (Map<String, String>) Util.JSONParse(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> response;
        try {
            response = apiKeys.contains(request.get("apikey")) ? action.call(request) : error("Unknown api key.");
        } catch (Exception e) {
            response = error("Bad request. (" + e + ")");
        }
        byte[] body = Util.JSONStringify(response).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> error(String message) {
        return Map.of("error", message);
    }

    /**
     * Checks the CSR's signature and the CSR key's signature on eck, then issues a certificate for
     * the CSR's name and key, signed by the kdc.
     */
    private Map<String, String> register(Map<String, String> request) throws Exception {
        String uid = request.get("uid");
        if (users.containsKey(uid)) {
            return error("User " + uid + " is already registered.");
        }
        PKCS10CertificationRequest csr;
        try (PEMParser parser = new PEMParser(new StringReader(request.get("csr")))) {
            csr = (PKCS10CertificationRequest) parser.readObject();
        }
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            return error("Invalid CSR signature.");
        }
        PublicKey key = new JcaPKCS10CertificationRequest(csr).getPublicKey();
        if (!SignUtil.verifySignature(Base64.decode(request.get("eck")), Base64.decode(request.get("ecks")), (RSAPublicKey) key)) {
            return error("Invalid signature on eck.");
        }
        Map<String, String> info = Map.of(
                "crt", pem(issue(csr.getSubject(), key, false)),
                "kdc", pem(kdc),
                "eck", request.get("eck"),
                "ecks", request.get("ecks"));
        users.put(uid, info);
        return info;
    }

    private Map<String, String> getUIDInfo(Map<String, String> request) {
        return users.getOrDefault(request.get("uid"), error("Unknown uid " + request.get("uid") + "."));
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private X509Certificate issue(X500Name subject, PublicKey key, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(KDC, BigInteger.valueOf(serials.incrementAndGet()),
                        new Date(now - DAY), new Date(now + 365 * DAY), subject, key)
                        .addExtension(Extension.basicConstraints, true, new BasicConstraints(ca))
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(kdcKeys.getPrivate())));
    }

    private static String pem(X509Certificate certificate) throws IOException {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(certificate);
        }
        return out.toString();
    }
}

/*
 * Client for a PKI lookup server. It registers a user by sending a freshly generated CSR together
 * with a signed EC public key, and it fetches another user's certificate and EC key by uid. Both
 * paths build a JSON map of string fields and POST it over TLS 1.2 through post(), which turns the
 * reply into a PublicKeyLookupResponse. That response is then checked against the trust manager
 * built from the trust store in the constructor. Registration adds its own checks that the
 * returned certificate and key match what was sent, and only then wraps everything into
 * CryptoBoxCredentials.
 */
package io.norvimex.security.publickeylookup;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import io.norvimex.cryptobox.CryptoBoxCredentials;
import io.norvimex.cryptobox.CryptoBoxCredentialsException;
import io.norvimex.cryptobox.PropertyStore;
import io.norvimex.security.CertificateSigningRequest;
import io.norvimex.security.KeyAgreement;
import io.norvimex.security.SecurityUtil;
import io.norvimex.security.SignUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.util.encoders.Base64;

public class PublicKeyLookup {

    /**
     * These paths are appended to the base url in post(). The short key constants below are the
     * JSON field names shared by the request and response maps.
     */
    static final String GET_UID_INFO_PATH = "/pki/getUIDInfo";
    static final String ADD_TOKEN_PATH = "/pki/addToken";
    static final String REGISTER_USER_PATH = "/pki/registerUser";
    static final String REVOKE_CERTIFICATE_PATH = "/pki/revokeCertificate";
    static final String UID = "uid";
    static final String KD_CRT = "kdc";
    static final String REGISTER_USER_CSR = "csr";
    static final String REGISTER_USER_CRT = "crt";
    static final String EC_KEY = "eck";
    static final String EC_KEY_SIGN = "ecks";
    static final String API_KEY = "apikey";
    static final String REVOCATION_PASS = "revpass";

    static final String OK_RESPONSE = "OK";

    /**
     * A response map holding this key is treated as a server-side failure, and its value becomes
     * the exception message.
     */
    static final String ERROR_KEY = "error";

    private final String url;
    private final String apiKey;
    /**
     * The trust store is used twice: by the per-request TLS client in setupClient(), and, through
     * trustManager, for validating the certificate chains returned in responses.
     */
    private final KeyStore trustStore;


    private final X509TrustManager trustManager;

    public PublicKeyLookup(String url, String apiKey, KeyStore trustStore) throws PublicKeyLookupException {
        this.url = url;
        this.apiKey = apiKey;
        this.trustStore = trustStore;
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X.509");
            trustManagerFactory.init(trustStore);
            // The constructor takes the first trust manager the factory returns and casts it, so
            // it requires that entry to be an X509TrustManager. Any NoSuchAlgorithmException or
            // KeyStoreException from getInstance or init is wrapped as the cause.
            this.trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        } catch(GeneralSecurityException e) {
            throw new PublicKeyLookupException(e);
        }
    }

    public PublicKeyLookup(final PropertyStore propertyStore) throws PublicKeyLookupException {
        // The trust store is loaded by a static helper here because a this() call must be the
        // first statement of the constructor.
        this(propertyStore.PUBLIC_KEY_LOOKUP_URL, propertyStore.KEY_DIST_CREDENTIALS, loadTrustStore(propertyStore));
    }

    private static KeyStore loadTrustStore(PropertyStore props) throws PublicKeyLookupException {
        try {
            return SecurityUtil.loadKeyStore(props.TRUST_STORE, props.TRUST_STORE_PASSWORD);
        } catch (GeneralSecurityException | IOException e) {
            // Only the cause's message is kept in the wrapped exception.
            throw new PublicKeyLookupException("Could not load trust store. (%s)", e.getMessage());
        }
    }

    public CryptoBoxCredentials register(String uid, String password) throws PublicKeyLookupException {
        try {
            return register(uid, password, KeyAgreement.getKeyPair());
        } catch(GeneralSecurityException e) {
            throw new PublicKeyLookupException("Could not generate key pair.");
        }
    }

    /**
     * The CSR object carries its own key pair, separate from cryptoKeyPair. The CSR's private key
     * signs the encoded EC public key, and it is later handed to CryptoBoxCredentials together
     * with the EC pair and the returned chain.
     */
    public CryptoBoxCredentials register(String uid, String password, KeyPair cryptoKeyPair) throws PublicKeyLookupException {
        CertificateSigningRequest csr = new CertificateSigningRequest(uid);
        // Encode EC key
        byte[] ecKey = cryptoKeyPair.getPublic().getEncoded();
        byte[] ecKeySign;
        try {
            ecKeySign = SignUtil.signData(ecKey, csr.getPrivateKey());
        } catch(CryptoException e) {
            throw new PublicKeyLookupException("Could not sign generated public key.");
        }
        // Register key & csr
        Map<String, String> map = new HashMap<>(6);
        // Six fields are sent, and the password travels as the revocation pass in the same JSON
        // body.
        map.put(UID, uid);
        map.put(API_KEY, this.apiKey);
        map.put(REGISTER_USER_CSR, csr.toString());
        map.put(EC_KEY, Base64.toBase64String(ecKey));
        map.put(EC_KEY_SIGN, Base64.toBase64String(ecKeySign));
        map.put(REVOCATION_PASS, password);

        // The order matters. The generic validate() checks the CN, the chain and the EC key
        // signature, then validateRegistrationParameters() compares the result with this request's
        // own CSR and key. Credentials are built only if both pass.
        PublicKeyLookupResponse response = post(REGISTER_USER_PATH, map);
        response.validate(uid, trustManager);
        validateRegistrationParameters(csr, ecKey, response);
        try {
            return new CryptoBoxCredentials(uid, cryptoKeyPair, csr.getPrivateKey(), response.getCertificateChain(), trustManager);
        } catch(CryptoBoxCredentialsException e) {
            throw new PublicKeyLookupException("Could not create new cryptobox credentials. (%s)", e.getMessage());
        }
    }

    /**
     * The response is validated against the uid that was asked for, so a reply whose certificate
     * names a different CN is rejected.
     */
    public PublicKeyLookupResponse fetch(String uid) throws PublicKeyLookupException {
        Map<String, String> map = new HashMap<>();
        map.put(UID, uid);
        map.put(API_KEY, this.apiKey);

        PublicKeyLookupResponse response = post(GET_UID_INFO_PATH, map);
        response.validate(uid, this.trustManager);
        return response;
    }

    /**
     * These checks apply to registration only. The certificate CN must equal the CSR uid, its
     * public key must be byte-identical to the CSR's, it must be within its validity period now,
     * and the EC key echoed back must match the one sent.
     */
    private void validateRegistrationParameters(CertificateSigningRequest request,
                byte[] ecKey, PublicKeyLookupResponse response) throws PublicKeyLookupException {
        // response.uid == request.uid
        try {
            // Unlike validate(), this compares the uid as the CSR holds it, without passing it
            // through stripHashTagIfExists.
            if (!SecurityUtil.getCommonName(response.getCertificate()).equals(request.getUID()))
                throw new PublicKeyLookupException("Mismatch between CSR CN and returned certificate");
        } catch(CertificateEncodingException e) {
            throw new PublicKeyLookupException("Could not extract CN from received certificate");
        }

        try {
            if (!Arrays.equals(response.getCertificate().getPublicKey().getEncoded(), request.getPublicKey().getEncoded()))
                throw new PublicKeyLookupException("Invalid public key in certificate");
            response.getCertificate().checkValidity();
        } catch(Exception e) {
            throw new PublicKeyLookupException("Invalid certificate");
        }

        if(!Arrays.equals(response.getECKey(), ecKey))
            throw new PublicKeyLookupException("Returned key not equal to provided key");
    }

    /**
     * Sends hmapOut as JSON to url + path and parses the reply as a flat map. An error field
     * short-circuits. Otherwise the crt and kdc PEM strings become a two-element chain with the
     * user certificate first, and the EC key and its signature are Base64-decoded. The same
     * parsing serves both registration and lookup replies.
     */
    private PublicKeyLookupResponse post(String path, Map<String, String> hmapOut) throws PublicKeyLookupException {
        try {

            final HttpPost request = createHTTPRequest(hmapOut, url + path);
            String responseJson = readHTTPResponse(request);
            @SuppressWarnings("unchecked")
            Map<String, String> responseMap = new Gson().fromJson(responseJson, Map.class);

            if (responseMap.containsKey(ERROR_KEY))
                throw new PublicKeyLookupException("%s", responseMap.get(ERROR_KEY));

            X509Certificate[] certificateChain = new X509Certificate[2];
            try {
                certificateChain[0] = SecurityUtil.convertPEMToCertificate(responseMap.get(REGISTER_USER_CRT));
                certificateChain[1] = SecurityUtil.convertPEMToCertificate(responseMap.get(KD_CRT));
            } catch(CertificateException e) {
                throw new PublicKeyLookupException("Could not parse certificates received from server.");
            }
            byte[] ecKey = Base64.decode(responseMap.get(EC_KEY));
            byte[] ecKeySign = Base64.decode(responseMap.get(EC_KEY_SIGN));

            // Element 0 of the chain is also passed as the single certificate, so getCertificate()
            // and getCertificateChain()[0] are the same object.
            return new PublicKeyLookupResponse(ecKey, ecKeySign, certificateChain[0], certificateChain);

        } catch ( JsonSyntaxException e) {
            throw new PublicKeyLookupException("Response from server was not a valid JSON map.");
        }
    }


    /**
     * All failures, including TLS setup errors thrown by setupClient(), collapse into one message.
     */
    private String readHTTPResponse(HttpPost request) throws PublicKeyLookupException {
        // A new client is built for every request and closed after it, and the handler throws an
        // IOException on non-2xx status codes.
        try (CloseableHttpClient client = setupClient()) {
            return client.execute(request, new BasicResponseHandler());
        } catch (IOException | GeneralSecurityException e) {
            throw new PublicKeyLookupException("PKI server I/O error.");
        }
    }

    /**
     * The path parameter receives the full URL built by post(), and the map is serialised with
     * Gson into the request body.
     */
    private HttpPost createHTTPRequest(Map<String, String> map, String path) throws PublicKeyLookupException {
        StringEntity postingString;
        try {
            postingString = new StringEntity(new Gson().toJson(map));
        } catch (UnsupportedEncodingException e) {
            throw new PublicKeyLookupException("Unsupported Encoding");
        } catch (JsonSyntaxException e) {
            throw new PublicKeyLookupException("Malformed output");
        } catch (JsonIOException e) {
            throw new PublicKeyLookupException("Json parse error");
        }
        final HttpPost request = new HttpPost(path);
        request.setHeader("Content-type", "application/json; charset=uft-8");
        request.setEntity(postingString);
        return request;
    }

    /**
     * The SSL context trusts the material loadTrustMaterial takes from trustStore, with no trust
     * strategy passed. It allows only TLSv1.2, passes null for the cipher suites, and checks
     * hostnames with the default verifier.
     */
    private CloseableHttpClient setupClient() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        final SSLContext sslcontext = SSLContexts.custom()
                .loadTrustMaterial(trustStore, null)
                .build();

        final SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(
                sslcontext, new String[]{"TLSv1.2"}, null,
                SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        return HttpClients.custom().setSSLSocketFactory(sslsf).build();
    }

}

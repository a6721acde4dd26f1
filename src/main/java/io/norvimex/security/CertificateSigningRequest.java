package io.norvimex.security;

import java.io.IOException;
import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * This class represents a Certificate Signing Request in PEM format.
 */
public class CertificateSigningRequest {

    private static final int KEY_SIZE = 2048;
    private static final String SIGN_ALG = "sha1withRSA";
    private static final String CSR_FIELDS = "";

    private KeyPair keyPair;
    private String uid;
    private String pemRepresentation;

    /**
     * This constructor creates a new RSA key pair and uses it to create a CSR in PEM format.
     * After creation a CSR does not needs to be signed. The signature is applied with the private
     * key of the RSA key pair.
     * <p>
     * The CSR does always contain the sha1withRSA algorithm and a key size of 2048.
     *
     * @param uid The UID used as common name of the CSR.
     */
    public CertificateSigningRequest(String uid) {
        // The key pair must exist before the CSR is built, because the request is signed with its
        // private key.
        this.keyPair = generateRSAKeyPair();
        // The stored uid is the stripped one. createCSR receives the raw uid and strips it again
        // itself, so both end up with the same CN.
        this.uid = SecurityUtil.stripHashTagIfExists(uid);
        this.pemRepresentation = createCSR(keyPair, uid);
    }

    private static KeyPair generateRSAKeyPair() {
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            // F4 is the public exponent 65537. The modulus size comes from KEY_SIZE, 2048 bits.
            keyGen.initialize(new RSAKeyGenParameterSpec(KEY_SIZE, RSAKeyGenParameterSpec.F4), new SecureRandom());
            return keyGen.generateKeyPair();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            throw new SecurityException(e);
        }
    }

    private static String createCSR(KeyPair keyPair, String uid) {
        try {
            // The uid becomes the whole CN. A uid holding characters that are special in X.500
            // names, such as a comma, changes how the name parses. It can also make X500Principal
            // throw IllegalArgumentException, which is not caught here.
            String fieldsAndValues = "CN=" + SecurityUtil.stripHashTagIfExists(uid) + CSR_FIELDS;
            ContentSigner signGen = new JcaContentSignerBuilder(SIGN_ALG).build(keyPair.getPrivate());
            PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(new X500Principal(fieldsAndValues), keyPair.getPublic());
            return toPEM(builder.build(signGen));
        } catch (OperatorCreationException | IOException e) {
            // Checked failures become the unchecked SecurityException, so the constructor declares
            // no exceptions.
            throw new SecurityException("Couldn't create CSR.");
        }
    }

    private static String toPEM(PKCS10CertificationRequest csr) throws IOException {
        StringWriter output = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(output);
        pemWriter.writeObject(csr);
        // Closing flushes the buffered PEM writer into the StringWriter. Reading the buffer before
        // this can return incomplete text.
        pemWriter.close();
        return output.getBuffer().toString();
    }

    /**
     * @return The private key of the RSA key pair, that was used to create the CSR.
     */
    public RSAPrivateKey getPrivateKey() {
        // The cast holds because the pair is always generated as RSA.
        return (RSAPrivateKey) keyPair.getPrivate();
    }

    /**
     * @return The public key of the RSA key pair, that was used to create the CSR.
     */
    public RSAPublicKey getPublicKey() {
        return (RSAPublicKey) keyPair.getPublic();
    }

    /**
     * @return The UID with that, the CSR object was created.
     */
    public String getUID() {
        return uid;
    }

    /**
     * @return The CSR in PEM representation.
     */
    @Override
    public String toString() {
        return pemRepresentation;
    }
}

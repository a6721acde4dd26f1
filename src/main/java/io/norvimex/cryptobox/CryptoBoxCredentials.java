package io.norvimex.cryptobox;

import io.norvimex.security.Crypto;
import io.norvimex.security.KeyAgreement;
import io.norvimex.security.SecurityUtil;
import io.norvimex.security.SignUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * Contains cryptobox information, authentication and trust information.
 *
 * This wrapper class contains the cryptobox keys and certificate information that are used in the cryptobox package.
 */

public final class CryptoBoxCredentials {
  private final String uid;
  private final KeyPair cryptoKeyPair;
  private final RSAPrivateKey privateSigningKey;
  private final Certificate[] certificateChain;
  private final byte[] cryptoPublicKeySignature;
  private final X509TrustManager trustManager;

  public CryptoBoxCredentials(
      String uid,
      KeyPair cryptoKeyPair,
      RSAPrivateKey privateSigningKey,
      Certificate[] certificateChain,
      X509TrustManager trustManager) throws CryptoBoxCredentialsException {
    this.uid = uid;
    this.cryptoKeyPair = cryptoKeyPair;
    this.privateSigningKey = privateSigningKey;
    this.certificateChain = certificateChain;
    this.trustManager = trustManager;
    // The long-term public key is signed once at construction so handshakes can present the
    // signature without re-signing.
    try {
      this.cryptoPublicKeySignature = SignUtil.signData(cryptoKeyPair.getPublic().getEncoded(), privateSigningKey);
    } catch (CryptoException e) {
      throw new CryptoBoxCredentialsException("Could not sign crypto public key. (%s)", e.getMessage());
    }
  }

  /**
   * Initialize CryptoBoxCredentials object.
   *
   * Load all data that is available for this user.
   *
   * @param uid             uid of subject in question
   * @param password        key store password
   * @param propertyStore   property store
   * @return                CryptoBoxCredentials instance
   * @throws CryptoBoxCredentialsException
   */
  public static CryptoBoxCredentials load(String uid, String password, PropertyStore propertyStore) throws CryptoBoxCredentialsException {
    // load crypto keys, or generate new ones if loading fails
    KeyPair cryptoKeyPair;
    try {
      cryptoKeyPair = Crypto.loadKeys(getKeyPath(uid, propertyStore), password);
    } catch (IOException | InvalidCipherTextException | InvalidKeySpecException e1) {
      try {
        cryptoKeyPair = KeyAgreement.getKeyPair();
      } catch (GeneralSecurityException e2) {
        throw new CryptoBoxCredentialsException("Could not generate key pair. (%s)", e2.getMessage());
      }
    }

    // load signing key and certificate chain
    RSAPrivateKey privateSigningKey;
    Certificate[] certificateChain;
    try {
      KeyStore keyStore = SecurityUtil.loadKeyStore(getKeyStorePath(uid, propertyStore), password);
      // Both the key and its entry use the same password as the key store itself.
      privateSigningKey = (RSAPrivateKey) keyStore.getKey(propertyStore.SIGNING_KEY_ALIAS, password.toCharArray());
      certificateChain = keyStore.getCertificateChain(propertyStore.SIGNING_KEY_ALIAS);
    } catch (GeneralSecurityException | IOException e) {
      throw new CryptoBoxCredentialsException("Could not load key store. (%s)", e.getMessage());
    }

    // load trust manager
    X509TrustManager trustManager;
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("X.509");
      tmf.init(SecurityUtil.loadKeyStore(propertyStore.TRUST_STORE, propertyStore.TRUST_STORE_PASSWORD));
      // Takes the first trust manager the factory returns.
      trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
    } catch (GeneralSecurityException | IOException e) {
      throw new CryptoBoxCredentialsException("Could not load trust store. (%s)", e.getMessage());
    }

    // create credentials
    return new CryptoBoxCredentials(uid, cryptoKeyPair, privateSigningKey, certificateChain, trustManager);
  }

  /**
   * Save all crypto bundle data.
   *
   * @param password sets password for the stored data
   * @param propertyStore   property store
   * @throws CryptoBoxCredentialsException
   * @see Crypto
   * @see KeyStore
   */
  public void save(String password, PropertyStore propertyStore) throws CryptoBoxCredentialsException {
    try {
      // save crypto bundle
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with null creates an empty in-memory key store instead of reading a file.
      keyStore.load(null, null);
      keyStore.setKeyEntry(propertyStore.SIGNING_KEY_ALIAS, privateSigningKey, password.toCharArray(), certificateChain);
      SecurityUtil.saveKeyStore(keyStore, getKeyStorePath(uid, propertyStore), password);
      // The key store is written before the key file; if storing keys fails, the key store is
      // already on disk.
      Crypto.storeKeys(cryptoKeyPair, getKeyPath(uid, propertyStore), password);
    } catch (GeneralSecurityException | CryptoException | IOException e) {
      throw new CryptoBoxCredentialsException(e);
    }
  }

  /**
   * Check whether the given credentials work
   *
   * @param uid             subject in question
   * @param password        key store password
   * @param propertyStore   property store
   * @throws IOException
   * @throws CryptoBoxCredentialsException
   */
  public static void testCredentials(String uid, String password, PropertyStore propertyStore) throws IOException, CryptoBoxCredentialsException {
    try {
      // IOException from a missing file propagates as is; only decryption or key format errors
      // count as invalid credentials.
      Crypto.loadKeys(getKeyPath(uid, propertyStore), password);
    } catch (InvalidCipherTextException | InvalidKeySpecException e) {
      throw new CryptoBoxCredentialsException("Invalid credentials. (%s)", e.getMessage());
    }
  }

  /**
   * Get user-specific key file path based on object's properties.
   *
   * @param uid           subject in question
   * @param propertyStore property store
   * @return              full canonical path
   * @throws IOException
   */
  private static String getKeyPath(String uid, PropertyStore propertyStore) throws IOException {
    return new File(propertyStore.KEY_PATH, uid + ".key").getCanonicalPath();
  }

  /**
   * Get user-specific key store file path based on object's properties.
   *
   * @param uid           subject in question
   * @param propertyStore property store
   * @return              full canonical path, or null if neither certificate exchange nor public key lookup is enabled
   * @throws IOException
   */
  private static String getKeyStorePath(String uid, PropertyStore propertyStore) throws IOException {
    if (propertyStore.CERTIFICATE_EXCHANGE_ENABLED) {
      // With certificate exchange the configured key store path is shared by all uids.
      return propertyStore.CERTIFICATE_EXCHANGE_KEYSTORE;
    } else if (propertyStore.PUBLIC_KEY_LOOKUP_ENABLED) {
      return new File(propertyStore.KDI_KEY_STORES_PATH, uid + ".jks").getCanonicalPath();
    } else {
      System.out.println("Neither certificate exchange nor public key lookup is enabled.");
      return null;
    }
  }

  /**
   * @return  subject in question
   */
  public String getUID() {
    return uid;
  }

  /**
   * @return  private signing key
   */
  public RSAPrivateKey getPrivateSigningKey() {
    return privateSigningKey;
  }

  /**
   * @return  long-term public key
   */
  public byte[] getCryptoPublicKey() {
    return cryptoKeyPair.getPublic().getEncoded();
  }

  /**
   * @return  long-term private key
   */
  public byte[] getCryptoPrivateKey() {
    return cryptoKeyPair.getPrivate().getEncoded();
  }

  /**
   * @return  long-term public key's signature
   */
  public byte[] getCryptoPublicKeySignature() {
    return Arrays.copyOf(cryptoPublicKeySignature, cryptoPublicKeySignature.length);
  }

  /**
   * @return  certificate chain
   */
  public Certificate[] getCertificateChain() {
    return certificateChain;
  }

  /**
   * @return  TrustManager loaded with trust store
   */
  public X509TrustManager getTrustManager() {
    return trustManager;
  }
}

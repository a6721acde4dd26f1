package io.norvimex.cryptobox;

import io.norvimex.cryptobox.cache.CryptoCache;
import io.norvimex.cryptobox.cache.EphemeralSymKeyExpiredException;
import io.norvimex.cryptobox.cache.PublicKeyLookupCryptoCache;
import io.norvimex.outbox.Callback;
import io.norvimex.outbox.Filter;
import io.norvimex.outbox.Hooks;
import io.norvimex.outbox.Inbox;
import io.norvimex.outbox.Log;
import io.norvimex.outbox.Notifier;
import io.norvimex.outbox.Outbox;
import io.norvimex.outbox.OutboxAPI;
import io.norvimex.outbox.Util;
import io.norvimex.outbox.Values;
import io.norvimex.security.Crypto;
import io.norvimex.security.EphemeralSymKey;
import io.norvimex.security.KeyAgreement;
import io.norvimex.security.SignUtil;
import io.norvimex.security.publickeylookup.PublicKeyLookup;
import io.norvimex.security.publickeylookup.PublicKeyLookupException;
import io.norvimex.util.Worker;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.NoSuchElementException;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.util.encoders.Base64;

/**
 * CryptoBox wraps Outbox with a layer providing additional transport security while preserving the original API.
 *
 * This means no additional API (except from initialization) is required when using CryptoBox, no additional knowledge is required in order to use CryptoBox.
 */
public class CryptoBox implements OutboxAPI {
  private final PropertyStore propertyStore;
  private final Outbox outbox;
  private final Hooks hooks;
  private final Notifier notifier;
  private final PublicKeyLookup publicKeyLookup;
  private final CryptoBoxCredentials cryptoBundle;
  private final CryptoCache cache;
  private final HandshakeBox handshakeBox;
  private final DecryptBox decryptBox;


  /**
   * Create CryptoBox instance with properties from the default property store.
   *
   * Credentials are loaded if possible otherwise the user is registered via the public key lookup.
   * If initialisation succeeds the CryptoBox has been fully set up and can be used.
   *
   * @param user              user name
   * @param password          password to be used for the key store
   * @throws CryptoBoxCredentialsException
   * @throws PublicKeyLookupException
   * @throws IOException
   * @throws GeneralSecurityException
   * @see CryptoBoxCredentialsException
   * @see PublicKeyLookupException
   * @see PropertyStore
   */
  public CryptoBox(String user, String password) throws CryptoBoxCredentialsException, PublicKeyLookupException, IOException, GeneralSecurityException {
    this(user, password, PropertyStore.loadDefault());
  }

  /**
   * Create CryptoBox instance based on the given properties file.
   *
   * Credentials are loaded if possible otherwise the user is registered via the public key lookup.
   * If initialisation succeeds the CryptoBox has been fully set up and can be used.
   *
   * @param user              user name
   * @param password          password to be used for the key store
   * @param propertyFilename  properties file to be used
   * @throws CryptoBoxCredentialsException
   * @throws PublicKeyLookupException
   * @throws IOException
   * @throws GeneralSecurityException
   * @see CryptoBoxCredentialsException
   * @see PublicKeyLookupException
   * @see PropertyStore
   */
  public CryptoBox(String user, String password, String propertyFilename) throws CryptoBoxCredentialsException, PublicKeyLookupException, IOException, GeneralSecurityException {
    this(user, password, PropertyStore.load(propertyFilename));
  }

  /**
   * Create CryptoBox instance based on the PropertyStore object.
   *
   * Credentials are loaded if possible otherwise the user is registered via the public key lookup.
   * If initialisation succeeds the CryptoBox has been fully set up and can be used.
   *
   * @param user          user name
   * @param password      password to be used for the key store
   * @param propertyStore properties object
   * @throws CryptoBoxCredentialsException
   * @throws PublicKeyLookupException
   * @throws IOException
   * @throws GeneralSecurityException
   * @see CryptoBoxCredentialsException
   * @see PublicKeyLookupException
   * @see PropertyStore
   */
  public CryptoBox(String user, String password, PropertyStore propertyStore) throws CryptoBoxCredentialsException, PublicKeyLookupException, IOException, GeneralSecurityException {
    this.propertyStore = propertyStore;

    publicKeyLookup = new PublicKeyLookup(propertyStore);
    // Runs before the outbox exists, so registration with the public key lookup can happen without
    // any connection being opened.
    cryptoBundle = initCryptoBoxCredentials(user, password);

    outbox = Outbox.newInstance();

    hooks = new Hooks();
    notifier = new Notifier(hooks, outbox);

    cache = initCache();
    handshakeBox = initHandshakeBox();
    decryptBox = initDecryptBox();

    outbox.setOptions(
        Values.init()
            .set("host", propertyStore.BACKEND_IP)
            .set("port", propertyStore.BACKEND_PORT)
    );
    outbox.setAPIKeys(propertyStore.PUBLIC_API_KEY, propertyStore.PRIVATE_API_KEY);
  }

  private CryptoBoxCredentials initCryptoBoxCredentials(String user, String password) throws CryptoBoxCredentialsException, PublicKeyLookupException {
    try {
      return CryptoBoxCredentials.load(user, password, propertyStore);
    } catch (CryptoBoxCredentialsException e) {
      CryptoBoxCredentials cryptoBoxCredentials = publicKeyLookup.register(user, password);
      cryptoBoxCredentials.save(password, propertyStore);
      return cryptoBoxCredentials;
    }
  }

  private CryptoCache initCache() {
    // With lookup enabled the cache can fetch missing keys remotely; otherwise it only holds what
    // handshakes put into it.
    if (propertyStore.PUBLIC_KEY_LOOKUP_ENABLED) {
      return new PublicKeyLookupCryptoCache(propertyStore.CACHE_EXPIRATION, publicKeyLookup);
    }
    return new CryptoCache(propertyStore.CACHE_EXPIRATION);
  }

  private HandshakeBox initHandshakeBox() {
    HandshakeBox handshakeBox;
    if (propertyStore.CERTIFICATE_EXCHANGE_ENABLED) {
      handshakeBox = new CertificateExchangeHandshakeBox(cryptoBundle, cache);
    } else {
      handshakeBox = new HandshakeBox(cryptoBundle, cache);
    }
    // The handshake box is attached before the decrypt box, so each sees incoming messages
    // according to its own filter.
    outbox.attachInbox(handshakeBox::filter, handshakeBox);
    return handshakeBox;
  }

  private DecryptBox initDecryptBox() {
    DecryptBox decryptBox = new DecryptBox(cryptoBundle.getCryptoPrivateKey(), notifier, cache);
    outbox.attachInbox(decryptBox::filter, decryptBox);
    return decryptBox;
  }

  /**
   * Encrypt payload using stored ephemeral symmetric key.
   *
   * If a valid key was found the object is encrypted and passed to the Outbox instance.
   *
   * @param to        recipient
   * @param payload   message
   */
  @Override
  public void put(String to, Values payload) {
    put(to, payload, null);
  }

  /**
   * Encrypt payload using stored ephemeral symmetric key.
   *
   * If a valid key was found the object is encrypted and passed to the Outbox instance.
   *
   * @param to        recipient
   * @param payload   message
   * @param options   options
   */
  @Override
  public void put(String to, Values payload, Values options) {
    put(to, payload, options, null);
  }

  /**
   * CryptoBox does not support custom inboxes and will throw IllegalArgumentException if inbox parameter is not null.
   *
   * @param to        recipient
   * @param payload   message
   * @param options   options
   * @param inbox     inbox, must be null
   */
  @Override
  public void put(String to, Values payload, Values options, Inbox inbox) {
    put(to, payload, options, inbox, null);
  }

  public void put(String to, Values payload, Values options, Inbox inbox, CryptoFailureCallback cbFail) {
    // Rejected synchronously, before any work is queued.
    if (inbox != null) {
      throw new IllegalArgumentException("Custom inbox not available in this version.");
    }
    // Encryption runs on a worker, so failures reach only cbFail; with a null cbFail they are
    // logged.
    Worker.submit(() -> {
      try {
        EphemeralSymKey ephemeralSymKey;
        try {
          ephemeralSymKey = cache.getEphemeralSymKeyForEncryption(to);
        } catch (NoSuchElementException e) {
          // With automatic rekeying a missing key triggers a handshake and this worker blocks
          // until the resulting key is cached.
          if (propertyStore.AUTOMATIC_REKEYING) {
            shakeHands(to, propertyStore.DEFAULT_KEY_VALIDITY);
            ephemeralSymKey = cache.waitForEphemeralSymKeyForEncryption(to);
          } else {
            throw new Exception("No key in cache, please shake hands with user.");
          }
        }
        // The payload is serialised to JSON, encrypted and then Base64 encoded; KEY_ID lets the
        // receiver pick the matching ephemeral key.
        byte[] data = Crypto.encrypt(ephemeralSymKey.useKeyForEncryption(), Util.JSONStringify(payload).getBytes());

        Values encryptedPayload = Values.init()
            .set("CIPHER_TEXT", Base64.toBase64String(data))
            .set("VERSION", "0.2.0")
            .set("KEY_ID", ephemeralSymKey.keyId());

        outbox.put(to, encryptedPayload, options);
      } catch (Exception e) {
        if (cbFail != null) {
          cbFail.onFail(e);
        } else {
          Log.log(Outbox.LOG_LVL_ERROR, Outbox.LOG_CTX_LOCAL, "Put failed. (%s)", e.getMessage());
        }
      }
	});
  }

  public void putUsingLongTermKeys(String to, Values payload, Values options, Inbox inbox, CryptoFailureCallback cbFail) {
    if (inbox != null) {
      throw new IllegalArgumentException("Custom inbox not available in this version.");
    }
    // Long-term key transport needs the peer's public encryption key, which only the lookup-backed
    // cache can supply.
    if (!propertyStore.PUBLIC_KEY_LOOKUP_ENABLED) {
      throw new IllegalArgumentException("Public key lookup required for key transport, review your config file.");
    }
  Worker.submit(() -> {
      try {
        byte[] othersPubKey;
        // Blocks the worker when the key is not cached yet.
        if (cache.hasPublicLongtermEncryptionKey(to)) {
          othersPubKey = cache.getPublicLongtermEncryptionKey(to);
        } else {
          othersPubKey = cache.waitForPublicLongtermEncryptionKey(to);
        }
        // The shared key comes from key agreement between the peer's public key and our long-term
        // private key, so no handshake is needed.
        byte[] key = KeyAgreement.doKeyAgreement(othersPubKey, cryptoBundle.getCryptoPrivateKey());
        byte[] data = Crypto.encrypt(key, Util.JSONStringify(payload).getBytes());

        Values encryptedPayload = Values.init()
            .set("CIPHER_TEXT", Base64.toBase64String(data))
            .set("VERSION", "0.2.0")
            .set("LONG_TERM_KEY", "LONG_TERM_KEY");

        outbox.put(to, encryptedPayload, options);
      } catch (Exception e) {
        if (cbFail != null) {
          cbFail.onFail(e);
        }
      }
    });
  }

  /**
   * Add a new inbox which will be notified of messages delivered to the client.
   *
   * The inbox will be added regardless if the CryptoBox has been started or not.
   * @param inbox
   */
  @Override
  public void attachInbox(Inbox inbox) {
    attachInbox(null, inbox);
  }

  /**
   * Add a new inbox which will be notified of messages delivered to the client.
   *
   * The inbox will be added regardless if the CryptoBox has been started or not.
   * @param filter  filter expression
   * @param inbox   inbox instance
   */
  @Override
  public void attachInbox(Filter filter, Inbox inbox) {
    notifier.addInbox(filter, inbox);
  }

  /**
   * Removes an inbox from the inbox list.
   *
   * @param inbox
   */
  @Override
  public void detachInbox(Inbox inbox) {
    detachInbox(null, inbox);
  }

  /**
   * Removes an Inbox from the Inbox list.
   *
   * @param filter  must be the same filter the inbox was previously added with
   * @param inbox   must be the same the inbox was previously added with
   */
  @Override
  public void detachInbox(Filter filter, Inbox inbox) {
    notifier.removeInbox(inbox, filter);
  }

  /**
   * Start listening for incoming messages and notifying the client.
   *
   * History starts at ticketID '-1'.
   */
  public void start() {
    // History from "-1" is requested before listening, so earlier messages are fetched as well.
    outbox.startHistory("-1");
    outbox.listen(cryptoBundle.getUID());

  }

  /**
   * Start listening for incoming messages and notifying the client.
   *
   * @param ticketID  ticketID where the history should start
   */
  public void start(String ticketID) {
    outbox.startHistory(ticketID);
    outbox.listen(cryptoBundle.getUID());
  }

  /**
   * Start listening for incoming messages and notifying the client.
   *
   * @param ticketID  ticketID where the history should start
   * @param cbUpdate  callback for updated ticketIDs
   */
  public void start(String ticketID, Callback cbUpdate) {
    outbox.startHistory(ticketID, cbUpdate);
    outbox.listen(cryptoBundle.getUID());
  }

  /**
   * Not wrapped.
   */
  @Override
  public void startHistory() {
    outbox.startHistory();
  }


  /**
   * Not wrapped.
   *
   * @param ticketID
   */
  @Override
  public void startHistory(String ticketID) {
    outbox.startHistory(ticketID);
  }

  /**
   * Not wrapped
   *
   * @param ticketID
   * @param cbUpdate
   */
  @Override
  public void startHistory(String ticketID, Callback cbUpdate) {
    outbox.startHistory(ticketID, cbUpdate);
  }

  /**
   * Set history fetching off
   *
   */
  @Override
  public void stopHistory() {
    outbox.stopHistory();
  }

  /**
   * Fetch missed messages from history
   *
   */
  @Override
  public void fetchHistory() {
    outbox.fetchHistory();
  }

  /**
   * Establish the CryptoBox after interruption.
   */
  @Override
  public void resume() {
    outbox.resume();
  }

  /**
   * Close the CryptoBox connection gracefully.
   */
  @Override
  public void resign() {
    outbox.resign();
  }

  /**
   * Currently not implemented.
   */
  @Override
  public void publish(String to, Values payload, Values options, Inbox inbox) {
    throw new RuntimeException("Not implemented.");
  }

  /**
   * Currently not implemented.
   */
  @Override
  public void publish(String to, Values payload, Values options) {
    throw new RuntimeException("Not implemented.");
  }

  /**
   * Currently not implemented.
   */
  @Override
  public void listen(String tag) {
    throw new RuntimeException("Not implemented.");
  }

  /**
   * Currently not implemented.
   */
  @Override
  public void listen(String tag, String addrs) {
    throw new RuntimeException("Not implemented.");
  }

  /**
   * Currently not implemented.
   */
  @Override
  public void subscribe(String tag, String address) {
    throw new RuntimeException("Not implemented.");
  }

  /**
   * Currently not implemented.
   */
  @Override
  public void subscribe(String tag, String address, Callback cb) {
    throw new RuntimeException("Not implemented.");
  }

  /**
   * Currently not implemented.
   */
  @Override
  public void unsubscribe(String tag, String address) {
    throw new RuntimeException("Not implemented.");
  }

  /**
   * Currently not implemented.
   */
  @Override
  public void unsubscribe(String tag, String address, Callback cb) {
    throw new RuntimeException("Not implemented.");
  }

  /**
   * Currently not implemented.
   */
  @Override
  public String hashIfTag(String tag) {
    throw new RuntimeException("Not implemented.");
  }

  /**
   * Set public and private API keys on the Outbox instance.
   *
   * The constructor initially sets them from the PRIVATE_API_KEY and PUBLIC_API_KEY properties.
   *
   * @param publicKey public API key (ID)
   * @param privateKey private key
   */
  @Override
  public void setAPIKeys(String publicKey, String privateKey) {
    outbox.setAPIKeys(publicKey, privateKey);
  }

  /**
   * Add options
   *
   * @param options options values
   */
  @Override
  public void setOptions(Values options) {
    outbox.setOptions(options);
  }

  /**
   * Return hooks.
   *
   * @return  Hooks object used by the notifier
   */
  @Override
  public Hooks hooks() {
    return hooks;
  }

  /**
   * Return UID.
   *
   * @return  UID of the credentials
   */
  public String getUID() {
    return cryptoBundle.getUID();
  }

  public CryptoCache getCryptoCache() {
    return cache;
  }

  public HandshakeBox getHandshakeBox() {
    return handshakeBox;
  }

  /**
   * Sign data.
   * @param b64Data   Base64 data to be signed
   * @return          Base64 signature
   * @throws CryptoException
   */
  public String sign(String b64Data) throws CryptoException {
    byte[] data = Base64.decode(b64Data);
    byte[] sig = SignUtil.signData(data, cryptoBundle.getPrivateSigningKey());
    return Base64.toBase64String(sig);
  }

  /**
   * Check signature on data with the signer's x509 certificate.
   *
   * @param b64Data       data to be verified
   * @param b64Signature  signature to be verified
   * @param from          signer
   * @return              true if the signature was verified
   */
  public boolean verify(String b64Data, String b64Signature, String from) throws PublicKeyLookupException, CertificateException {
    byte[] data = Base64.decode(b64Data);
    byte[] signature = Base64.decode(b64Signature);
    // The cast fails with ClassCastException if the signer's certificate carries a non-RSA key.
    return SignUtil.verifySignature(
        data,
        signature,
        (RSAPublicKey) cache.getCertificate(from).getPublicKey()
    );
  }

  /**
   * Generate handshake and send it to the specified user.
   *
   * Returns right after sending, without waiting for the handshake reply.
   *
   * @param to        key recipient
   * @param validity  validity in hours
   * @return          keyID of the handshake
   * @throws CryptoException
   * @throws GeneralSecurityException
   */
  public String shakeHands(String to, int validity) throws CryptoException, GeneralSecurityException {
    Values hs1 = handshakeBox.generateHS1(to, validity);
    outbox.put(to, hs1);
    return hs1.getString("KEY_ID");
  }

  /**
   * Generate handshake and send it to the specified user.
   *
   * This is an asynchronous implementation and the callback function will not be called until the handshake is completed.
   *
   * @param to        key recipient
   * @param validity  validity in hours
   * @param cb        callback to be called with the handshake result
   * @return          keyID of the handshake
   * @throws CryptoException
   * @throws GeneralSecurityException
   */
  public String shakeHands(String to, int validity, HandshakeCallback cb) throws GeneralSecurityException, CryptoException {
    Values hs1 = handshakeBox.generateHS1(to, validity);
    String keyID = hs1.getString("KEY_ID");
    // The waiter is queued before the handshake is sent so a fast reply cannot complete before
    // anyone waits for it.
    Worker.submit(() -> {
      try {
        // Waits for the specific keyID of this handshake, not any key for the recipient; the
        // callback is skipped on interruption or expiry.
        cb.call(cache.waitForEphemeralSymKeyForEncryption(to, keyID));
      } catch (InterruptedException e) {
        Log.log(Outbox.LOG_LVL_ERROR, Outbox.LOG_CTX_LOCAL, "Handshake interrupted.");
      } catch (EphemeralSymKeyExpiredException e) {
        Log.log(Outbox.LOG_LVL_ERROR, Outbox.LOG_CTX_LOCAL, "Handshake expired. (%s)", e.getMessage());
      }
    });
    outbox.put(to, hs1);
    return keyID;
  }

  /**
   * Callback for the async implementation of the shakeHands method.
   */
  public interface HandshakeCallback {
    /**
     * @param key ephemeral symmetric key established by the handshake
     */
    public void call(EphemeralSymKey key);
  }
}

package io.norvimex.security;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This class is used for symmetric crypto operations.
 */
public final class Crypto {
    /**
     * decrypt(key, nonceAndCipherText) splits its input at exactly this length. Changing it makes
     * all data stored with the old length unreadable.
     */
    private static final int NONCE_LENGTH = 32;
    /**
     * 32 bytes gives an AES-256 key.
     */
    private static final int KEY_LENGTH = 32;
    /**
     * The tag length is in bits: 128 bits puts a 16-byte tag at the end of every ciphertext.
     */
    private static final int TAG_LENGTH = 128;
    /**
     * These extensions are appended directly to cryptoKeyPath without a separator. For example,
     * "/data/key" gives "/data/keypriv", "/data/keypub" and "/data/keysalt".
     */
    private static final String PRIVATE_KEY_EXTENSION = "priv";
    private static final String PUBLIC_KEY_EXTENSION = "pub";
    private static final String SALT_EXTENSION = "salt";

    static {
        // The BC provider is registered as soon as this class loads, so the "BC" lookups here and
        // in other classes find it.
        init();
    }

    /**
     * Initialize crypto package
     */
    public static void init() {
        // Registering only when absent lets init be called again from other static initializers
        // without adding a second instance.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * generates an 256 bit Nonce, which can be used to salt passwords and generate keys.
     *
     * @return Random bytes of length 32 which equals 256 Bits
     */
    public static byte[] generateNonce() {
        return generateRandom(NONCE_LENGTH);
    }

    /**
     * generates an 256 bit Key, which can be used for en/decryption.
     *
     * @return Random bytes of length 32 which equals 256 Bits
     */
    public static byte[] generateKey() {
        return generateRandom(KEY_LENGTH);
    }

    /**
     * generates length random bytes using a {@link SecureRandom} PRNG. The random values are suitably for passwords.
     *
     * @return Random bytes of length length
     */
    public static byte[] generateRandom(int length) {
        SecureRandom rand = new SecureRandom();
        byte[] key = new byte[length];
        rand.nextBytes(key);
        return key;
    }

    /**
     * encrypts the given data with a 256 Bit AES-GCM cipher and returns the ciphertext.
     *
     * @param key  The key to de/-crypt data
     * @param data The data to encrypt (may be any arbitrary message)
     * @return nonce or otherwise known as iv (for instance {@link #generateRandom(int)} or {@link #generateNonce()}
     * with the cipher text appended
     * @throws InvalidCipherTextException Thrown if a message could not be constructed from the encrypted bytes
     */
    public static byte[] encrypt(byte[] key, byte[] data) throws InvalidCipherTextException {
        // A fresh random nonce on every call means encrypting the same data twice under one key
        // gives different output.
        byte[] nonce = generateNonce();
        byte[] cipherText = encrypt(key, data, nonce);
        // The layout is the 32-byte nonce, then the ciphertext, then the 16-byte tag. For example,
        // 10 bytes of data give 32 + 10 + 16 = 58 bytes.
        return concat(nonce, cipherText);
    }

    /**
     * Non secure encryption. This will not produce safe results if used multiple times with the same keyPair and
     * nonce. Use {@link #encrypt(byte[], byte[])} instead.
     *
     * @param key   The key to de/-crypt data
     * @param data  The date to encrypt (may be any arbitrary message)
     * @param nonce A one-time usage random salt
     * @return ciphertext created by
     * <a href="http://www.bouncycastle.org/specifications.html">http://www.bouncycastle.org/specifications.html</a>
     * @throws InvalidCipherTextException if ciphertext could not be generated
     */
    public static byte[] encrypt(byte[] key, byte[] data, byte[] nonce) throws InvalidCipherTextException {
        return encrypt(key, data, nonce, TAG_LENGTH);
    }

    /**
     * Non secure encryption. This will not produce safe results if used multiple times with the same keyPair and
     * nonce. Use {@link #encrypt(byte[], byte[])} instead.
     * <p>
     * This method also allows to adjust the message authentication code. The MAC is appended at the end of the
     * ciphertext and helps to ensure the integrity (and detect unauthorized modification) of the message.
     *
     * @param key      The key to de/-crypt data
     * @param data     The date to encrypt (may be any arbitrary message)
     * @param nonce    A one-time usage random salt
     * @param tagLength The message authentication code length. This is the strength of MAC used in bits.
     * @return ciphertext created by
     * <a href="http://www.bouncycastle.org/specifications.html">http://www.bouncycastle.org/specifications.html</a>
     * @throws InvalidCipherTextException Thrown if a message could not be constructed from the encrypted bytes
     */
    public static byte[] encrypt(byte[] key, byte[] data, byte[] nonce, int tagLength) throws InvalidCipherTextException {
        // A null AAD means no additional data is fed to the cipher.
        return encrypt(key, data, nonce, tagLength, null);
    }

    /**
     * Non secure encryption. This will not produce safe results if used multiple times with the same keyPair and
     * nonce. Use {@link #encrypt(byte[], byte[])} instead.
     *
     * @param key      The key to de/-crypt data
     * @param data     The date to encrypt (may be any arbitrary message)
     * @param nonce    A one-time usage random salt
     * @param tagLength The message authentication code length. This is the strength of MAC used in bits.
     * @param aad      Additional Authenticated Data. This data will not be encrypted but has a big impact on the
     *                 decryption process. If an AAD is used, that is different from the one used before on
     *                 encryption, the cipher would produce useless ciphertext.
     * @return ciphertext
     * @throws InvalidCipherTextException Thrown if a message could not be constructed from the encrypted bytes
     */
    public static byte[] encrypt(byte[] key, byte[] data, byte[] nonce, int tagLength, byte[] aad) throws InvalidCipherTextException {
        GCMBlockCipher encryptCipher = new GCMBlockCipher(new AESFastEngine());
        encryptCipher.init(true, new AEADParameters(new KeyParameter(key), tagLength, nonce));
        // When encrypting, the output size is the data length plus the tag. For example, 10 data
        // bytes with a 128-bit tag give 26.
        byte[] cipherText = new byte[encryptCipher.getOutputSize(data.length)];
        // Decryption must be given the same AAD bytes, or its tag check fails.
        if (aad != null)
            encryptCipher.processAADBytes(aad, 0, aad.length);
        int cipherLength = encryptCipher.processBytes(data, 0, data.length, cipherText, 0);
        // doFinal writes the last bytes and the tag after the cipherLength bytes already written.
        encryptCipher.doFinal(cipherText, cipherLength);
        return cipherText;
    }

    /**
     * Decrypts data that has the nonce prepended before the cipher text (as produced by
     * {@link #encrypt(byte[], byte[])}).
     *
     * @param key             The key to de/-crypt data
     * @param nonceAndCipherText A one-time usage random salt + ciphertext (as produced by {@link #encrypt(byte[],
     *                        byte[])}
     * @return data         The decrypted data
     * @throws InvalidCipherTextException if decryption failed
     */
    public static byte[] decrypt(byte[] key, byte[] nonceAndCipherText) throws InvalidCipherTextException {
        byte[] nonce = new byte[NONCE_LENGTH];
        // Input shorter than 32 bytes gives a negative length here, which throws
        // NegativeArraySizeException before any decryption.
        byte[] cipherText = new byte[nonceAndCipherText.length - nonce.length];
        System.arraycopy(nonceAndCipherText, 0, nonce, 0, nonce.length);
        System.arraycopy(nonceAndCipherText, nonce.length, cipherText, 0, nonceAndCipherText.length - nonce.length);
        // The remainder still ends with the tag, which the next overload expects.
        return decrypt(key, cipherText, nonce);
    }

    /**
     * Decrypts the cipher text with the given, separately passed nonce.
     *
     * @param key       The key to de/-crypt data
     * @param cipherText Ciphertext to decrypt
     * @param nonce     A one-time usage random salt
     * @return data           The decrypted data
     * @throws InvalidCipherTextException if decryption failed
     */
    public static byte[] decrypt(byte[] key, byte[] cipherText, byte[] nonce) throws InvalidCipherTextException {
        return decrypt(key, cipherText, nonce, TAG_LENGTH);
    }

    /**
     * Decrypts the cipher text with the given, separately passed nonce.
     *
     * This method also allows to adjust the message authentication code. The MAC is appended at the end of the
     * ciphertext and helps to ensure the integrity (and detect unauthorized modification) of the message.
     *
     * @param key       The key to de/-crypt data
     * @param cipherText Ciphertext to decrypt
     * @param nonce     A one-time usage random salt
     * @param tagLength  The message authentication code length. This is the strength of MAC used in bits.
     * @return data           The decrypted data
     * @throws InvalidCipherTextException if decryption failed
     */
    public static byte[] decrypt(byte[] key, byte[] cipherText, byte[] nonce, int tagLength) throws InvalidCipherTextException {
        return decrypt(key, cipherText, nonce, tagLength, null);
    }

    /**
     * Decrypts the cipher text with the given, separately passed nonce.
     *
     * @param key        The key to de/-crypt data
     * @param cipherText  Ciphertext to decrypt
     * @param nonce      A one-time usage random salt
     * @param tagLength   The message authentication code length. This is the strength of MAC used in bits.
     * @param aad        Additional Authenticated Data. This data will not be encrypted but has a big impact on the
     *                   decryption process. If an AAD is used, that is different from the one used before on
     *                   encryption, the decryption fails.
     * @return data            The decrypted data
     * @throws InvalidCipherTextException if decryption failed
     */
    public static byte[] decrypt(byte[] key, byte[] cipherText, byte[] nonce, int tagLength, byte[] aad) throws InvalidCipherTextException {
        GCMBlockCipher decryptCipher = new GCMBlockCipher(new AESFastEngine());
        // The key, nonce and tagLength must be the ones used to encrypt.
        decryptCipher.init(false, new AEADParameters(new KeyParameter(key), tagLength, nonce));
        if (aad != null)
            decryptCipher.processAADBytes(aad, 0, aad.length);
        // When decrypting, the output size excludes the tag. For example, 26 cipher bytes with a
        // 128-bit tag give 10.
        byte[] data = new byte[decryptCipher.getOutputSize(cipherText.length)];
        int cipherLength = decryptCipher.processBytes(cipherText, 0, cipherText.length, data, 0);
        // doFinal checks the tag and throws InvalidCipherTextException on any mismatch of key,
        // nonce, AAD or bytes.
        decryptCipher.doFinal(data, cipherLength);
        return data;
    }

    /**
     * create a SHA-256 key using a secure salt and a password. If the salt can't be found, the method will generate
     * a new one and store it at cryptoKeyPath with the salt extension.
     *
     * @return SHA-256 digest of the password followed by the salt
     */
    private static byte[] generateKeyFromPassword(String cryptoKeyPath, String cryptoKeyPassword) throws IOException {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA256");
            // The salt is always 256 bytes. A shorter file throws EOFException, and a longer file
            // contributes only its first 256 bytes.
            byte[] salt = new byte[256];
            try (FileInputStream fis = new FileInputStream(cryptoKeyPath + SALT_EXTENSION)) {
                int read = 0;
                // read may return fewer bytes than requested, so this loops until the buffer is
                // full.
                while (read != salt.length) {
                    int count = fis.read(salt, read, salt.length - read);
                    if (count < 0)
                        throw new EOFException("Salt file is too short: " + cryptoKeyPath + SALT_EXTENSION);
                    read += count;
                }
            } catch (FileNotFoundException e) {
                // salt file does not exist yet, will be created below
                new SecureRandom().nextBytes(salt);
                // write salt also to storage if the salt has been newly created
                createFile(cryptoKeyPath + SALT_EXTENSION);
                try (FileOutputStream fos = new FileOutputStream(cryptoKeyPath + SALT_EXTENSION)) {
                    fos.write(salt);
                }
            }
            // The key is SHA-256 over the UTF-8 password followed by the salt: 32 bytes, which
            // fits the AES-256 key size.
            sha256.update(cryptoKeyPassword.getBytes("UTF-8"));
            sha256.update(salt);
            return sha256.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("Can not generate secret key from password: " + e.getMessage());
        }
    }

    /**
     * load the EC key pair from storage
     *
     * @param cryptoKeyPath The path to where the keyPair pair is stored
     * @param cryptoKeyPassword The password the key files are encrypted with
     * @return keyPair pair from storage
     * @throws IOException if the key files could not be read
     * @throws InvalidKeySpecException if the keys could not be constructed
     * @throws InvalidCipherTextException if the key files could not be decrypted
     */
    public static KeyPair loadKeys(String cryptoKeyPath, String cryptoKeyPassword) throws IOException, InvalidKeySpecException, InvalidCipherTextException {
        // Each derivation rereads the salt file. If that file is missing, the first call creates a
        // new salt, and decrypting the stored keys then fails with InvalidCipherTextException.
        byte[] privateKeyBytes = decrypt(generateKeyFromPassword(cryptoKeyPath, cryptoKeyPassword), load(cryptoKeyPath + PRIVATE_KEY_EXTENSION));
        byte[] publicKeyBytes = decrypt(generateKeyFromPassword(cryptoKeyPath, cryptoKeyPassword), load(cryptoKeyPath + PUBLIC_KEY_EXTENSION));
        try {
            // The bytes must be EC keys in the PKCS#8 and X.509 encodings that storeKeys writes
            // via getEncoded.
            KeyFactory keyFact = KeyFactory.getInstance("EC", "BC");
            PrivateKey privateKey = keyFact.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
            PublicKey publicKey = keyFact.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
            return new KeyPair(publicKey, privateKey);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            // A missing algorithm or provider is reported to the caller as a key spec problem.
            throw new InvalidKeySpecException("Can not construct private key from read data: " + e.getMessage());
        }
    }

    /**
     * Checks if crypto keys have previously been stored within the given cryptoKeyPath.
     *
     * @return true, if both key-pair files exist.
     */
    public static boolean hasKeys(String cryptoKeyPath) {
        File privateKeyFile = new File(cryptoKeyPath + PRIVATE_KEY_EXTENSION);
        File publicKeyFile = new File(cryptoKeyPath + PUBLIC_KEY_EXTENSION);
        // Only the two key files are checked; a missing salt file still reports true.
        return privateKeyFile.exists() && privateKeyFile.isFile() && publicKeyFile.exists() && publicKeyFile.isFile();
    }

    /**
     * loads bytes from storage
     *
     * @param fileName Path of the file to read
     * @return content of the file
     * @throws IOException If file does not exist or could not be read
     */
    private static byte[] load(String fileName) throws IOException {
        byte[] data;
        try (FileInputStream fis = new FileInputStream(fileName)) {
            // The buffer is sized from the file length when the file is opened.
            data = new byte[(int) Files.size(Paths.get(fileName))];
            int read = 0;
            while (read != data.length) {
                read += fis.read(data, read, data.length - read);
            }
        }
        return data;
    }

    /**
     * store the given keyPair encrypted with a key derived from the password
     *
     * @param keyPair The keyPair pair to store
     * @throws InvalidCipherTextException if the keys could not be encrypted
     * @throws IOException if the key files could not be written
     */
    public static void storeKeys(KeyPair keyPair, String cryptoKeyPath, String cryptoKeyPassword) throws InvalidCipherTextException, IOException {
        // The first key derivation creates the salt file if it is missing, so both key files are
        // encrypted under the same salt. FileOutputStream truncates existing files.
        createFile(cryptoKeyPath + PRIVATE_KEY_EXTENSION);
        try (FileOutputStream fos = new FileOutputStream(cryptoKeyPath + PRIVATE_KEY_EXTENSION)) {
            // Each file gets its own random nonce through encrypt(key, data).
            fos.write(encrypt(generateKeyFromPassword(cryptoKeyPath, cryptoKeyPassword), keyPair.getPrivate().getEncoded()));
        }
        createFile(cryptoKeyPath + PUBLIC_KEY_EXTENSION);
        try (FileOutputStream fos = new FileOutputStream(cryptoKeyPath + PUBLIC_KEY_EXTENSION)) {
            fos.write(encrypt(generateKeyFromPassword(cryptoKeyPath, cryptoKeyPassword), keyPair.getPublic().getEncoded()));
        }
    }

    /**
     * creates a file and its directories, if it does not already exist
     *
     * @param filePath The path to the file to create
     */
    private static void createFile(final String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            // Parent directories are created first, because createNewFile throws an IOException
            // when they are missing.
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        }
    }

    /**
     * Concats two byte arrays with O(n) complexity
     *
     * @return concatenated array with the content of a followed by the content of b
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}

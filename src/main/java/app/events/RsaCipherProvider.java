/*
 * Builds RSA Crypters from Base64 keys, reading public keys as X.509 and private keys as PKCS#8
 * according to the flag fixed at construction. loadKey decodes and parses the key, and
 * createRsaCipher sets up an RSA/ECB cipher for the padding name. createCipher pairs the resulting
 * ciphers in an RsaCrypterImpl, and encodedKey reuses loadKey to return the parsed key's standard
 * encoding.
 */
package app.events;

import android.content.Context;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import app.crypto.CryptoException;

import app.logging.Logger;
import app.logging.LoggerFactory;

public class RsaCipherProvider implements CipherProvider {
    public final static Logger LOG = LoggerFactory.getLogger(RsaCipherProvider.class);
    /**
     * OAEP settings with SHA-1 for both the digest and MGF1, applied only when the padding is
     * OAEPPadding.
     */
    public static final OAEPParameterSpec OAEP_PARAMS = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
    public final boolean publicKey;
    public final String padding;

    public RsaCipherProvider(boolean isPublic, String padding) {
        this.publicKey = isPublic;
        this.padding = padding;
    }

    public static Key loadKey(String base64Key, boolean isPublic) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Flag 0 is Base64.DEFAULT.
        byte[] keyBytes = Base64.decode(base64Key, 0);
        EncodedKeySpec spec = keySpec(keyBytes, isPublic);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return isPublic ? keyFactory.generatePublic(spec) : keyFactory.generatePrivate(spec);
    }

    public static EncodedKeySpec keySpec(byte[] bytes, boolean isPublic) {
        return isPublic ? new X509EncodedKeySpec(bytes) : new PKCS8EncodedKeySpec(bytes);
    }

    public static Cipher createRsaCipher(int cipherMode, Key key, String padding) {
        try {
            // The padding name becomes the last part of the transformation; for example,
            // PKCS1Padding gives RSA/ECB/PKCS1Padding.
            Cipher cipher = Cipher.getInstance(String.format("RSA/ECB/%s", padding));
            if ("OAEPPadding".equals(padding)) {
                cipher.init(cipherMode, key, OAEP_PARAMS);
            } else {
                // Any padding other than the two named ones is rejected with CryptoException.
                if (!"PKCS1Padding".equals(padding)) {
                    throw new CryptoException(String.format("Unknown padding scheme %s", padding));
                }

                cipher.init(cipherMode, key);
            }

            return cipher;
        } catch (GeneralSecurityException e) {
            LOG.log('e', "Failed creating Cipher encryption object %s", e.getMessage());
            // Checked security errors are rethrown unchecked as CryptoException.
            throw new CryptoException(e);
        }
    }

    @Override
    public Crypter createCipher(Context context, String key) {
        try {
            Key rsaKey = loadKey(key, publicKey);
            // A public-key crypter gets only an encrypt cipher, with null for decryption; a
            // private-key crypter gets encrypt and decrypt ciphers on the same key.
            if (publicKey)
                return new RsaCrypterImpl(createRsaCipher(Cipher.ENCRYPT_MODE, rsaKey, padding), null);
            return new RsaCrypterImpl(createRsaCipher(Cipher.ENCRYPT_MODE, rsaKey, padding),
                    createRsaCipher(Cipher.DECRYPT_MODE, rsaKey, padding));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            LOG.log('e', "Exception %s when trying to generate public RSA key", e.getMessage());
            // Key parsing failures surface as CryptoException without the original cause.
            throw new CryptoException("Could not init encryption keys");
        }
    }

    @Override
    public byte[] encodedKey(String key) {
        try {
            return loadKey(key, publicKey).getEncoded();
        } catch (GeneralSecurityException e) {
            LOG.log('e', "Could not initialize key type %s",
                    publicKey ? "PUBLIC" : "PRIVATE");
            // Failure yields an empty array instead of an exception, so callers must check its
            // length.
            return new byte[0];
        }
    }
}

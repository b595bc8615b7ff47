package app.events;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import app.crypto.CryptoException;

/**
 * RSA crypter over ready ciphers; a crypter made from a public key has no decrypt cipher. Text
 * forms are base64 without line breaks.
 */
public class RsaCrypterImpl implements Crypter {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public final Cipher encryptCipher;
    public final Cipher decryptCipher;

    /**
     * decryptCipher may be null, and decryption then throws CryptoException.
     */
    public RsaCrypterImpl(Cipher encryptCipher, Cipher decryptCipher) {
        this.encryptCipher = encryptCipher;
        this.decryptCipher = decryptCipher;
    }

    @Override
    public byte[] encryptBytes(byte[] value) {
        return run(encryptCipher, value);
    }

    @Override
    public String encryptString(String value) {
        // RSA seals a single block, so the UTF-8 text must fit the key size less the padding; e.g.
        // at most 245 bytes for a 2048-bit key with PKCS1Padding.
        return encodeBytes(value.getBytes(UTF_8));
    }

    @Override
    public String decryptString(String value) {
        return new String(decryptBytes(value), UTF_8);
    }

    @Override
    public byte[] decryptBytes(String value) {
        if (decryptCipher == null) {
            throw new CryptoException("A public key can only encrypt");
        }
        // Decoded with DEFAULT flags, so base64 with line breaks is accepted as well.
        return run(decryptCipher, Base64.decode(value, Base64.DEFAULT));
    }

    @Override
    public String encodeBytes(byte[] payload) {
        return Base64.encodeToString(encryptBytes(payload), Base64.NO_WRAP);
    }

    /**
     * A Cipher is not safe for concurrent use, so each call holds its lock.
     */
    public final byte[] run(Cipher cipher, byte[] value) {
        synchronized (cipher) {
            try {
                return cipher.doFinal(value);
            } catch (GeneralSecurityException e) {
                throw new CryptoException(e);
            }
        }
    }
}

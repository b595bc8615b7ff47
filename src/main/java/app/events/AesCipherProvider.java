package app.events;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.crypto.CryptoException;

/**
 * Makes AES crypters from a base64 key. Data is sealed with AES/GCM/NoPadding under a fresh
 * 12-byte iv, written as iv followed by the ciphertext and its 16-byte tag; text forms are base64
 * without line breaks.
 */
public class AesCipherProvider implements CipherProvider {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public final boolean supportsDecryption;

    /**
     * Without decryption, crypters made here throw CryptoException on decryptBytes and
     * decryptString.
     */
    public AesCipherProvider(boolean supportsDecryption) {
        this.supportsDecryption = supportsDecryption;
    }

    @Override
    public Crypter createCipher(Context context, String key) {
        // The key string is base64. A decoded length other than 16, 24 or 32 bytes fails when a
        // cipher is initialised, and that failure surfaces as CryptoException.
        return new AesCrypter(new SecretKeySpec(encodedKey(key), "AES"), supportsDecryption);
    }

    @Override
    public byte[] encodedKey(String key) {
        return Base64.decode(key, Base64.DEFAULT);
    }

    public static class AesCrypter implements Crypter {
        /**
         * Shared by all crypters. Every message gets a fresh iv, because reusing an iv under one
         * GCM key breaks its secrecy.
         */
        public static final SecureRandom RANDOM = new SecureRandom();
        public final SecretKey key;
        public final boolean decrypts;

        public AesCrypter(SecretKey key, boolean decrypts) {
            this.key = key;
            this.decrypts = decrypts;
        }

        @Override
        public byte[] encryptBytes(byte[] value) {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
                byte[] sealed = cipher.doFinal(value);
                // Layout is iv, then ciphertext, then tag; e.g. 20 input bytes give 12 + 20 + 16 =
                // 48 bytes.
                byte[] out = new byte[iv.length + sealed.length];
                System.arraycopy(iv, 0, out, 0, iv.length);
                System.arraycopy(sealed, 0, out, iv.length, sealed.length);
                return out;
            } catch (GeneralSecurityException e) {
                throw new CryptoException(e);
            }
        }

        @Override
        public String encryptString(String value) {
            // This seals the text: the result is base64 of the iv, the ciphertext and the tag.
            return encodeBytes(value.getBytes(UTF_8));
        }

        @Override
        public String decryptString(String value) {
            return new String(decryptBytes(value), UTF_8);
        }

        @Override
        public byte[] decryptBytes(String value) {
            if (!decrypts) {
                throw new CryptoException("This AES crypter can only encrypt");
            }
            byte[] data = Base64.decode(value, Base64.DEFAULT);
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The first 12 bytes are the iv and the rest is ciphertext plus tag. Input shorter
                // than 12 bytes, or a failed tag check on altered data, becomes CryptoException.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
                return cipher.doFinal(data, 12, data.length - 12);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new CryptoException(e);
            }
        }

        @Override
        public String encodeBytes(byte[] payload) {
            return Base64.encodeToString(encryptBytes(payload), Base64.NO_WRAP);
        }
    }
}

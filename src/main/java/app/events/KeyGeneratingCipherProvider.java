package app.events;

import android.content.Context;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import app.crypto.CryptoException;

/**
 * Base of the AES key generators (code 2 of CrypterRegistry): the crypter and the encoded key
 * both come from the key that createKey gives.
 */
public abstract class KeyGeneratingCipherProvider implements CipherProvider {

    /**
     * The key string given to createCipher is not used; the crypter takes this key and can also
     * decrypt.
     */
    public abstract SecretKey createKey(Context context);

    /**
     * A new random 256-bit AES key on every call.
     */
    protected SecretKey generateKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            return generator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public Crypter createCipher(Context context, String key) {
        return new AesCipherProvider.AesCrypter(createKey(context), true);
    }

    @Override
    public byte[] encodedKey(String key) {
        // The key string is not read. The encoded form comes from createKey with a null context,
        // so subclasses must accept null.
        return createKey(null).getEncoded();
    }
}

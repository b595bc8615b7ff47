/*
 * Maps integer algorithm codes to cipher providers and caches one Crypter for each pair of session
 * and code. The static helpers forward to the shared INSTANCE. getOrCreateCrypter checks the code,
 * then gets the session's map through crypterMap, which creates it on demand. It builds and stores
 * a Crypter only on the first request for a session and code. Later calls for the same pair return
 * the cached Crypter and ignore the key passed in.
 */
package app.events;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CrypterRegistry {
    /**
     * Readable names for each code, used here only to word the missing-key error; the keys match
     * the provider codes registered in the constructor.
     */
    public static final Map<Integer,String> DESCRIPTIONS = new HashMap<>();
    static {
        DESCRIPTIONS.put(1, "Symmetric AES Algorithm Generator from provided key");
        DESCRIPTIONS.put(5, "Symmetric AES Algorithm Generator from provided key, support decryption");
        DESCRIPTIONS.put(2, "Symmetric AES key Generator");
        DESCRIPTIONS.put(3, "Symmetric RSA Algorithm Generator from public key");
        DESCRIPTIONS.put(4, "Symmetric RSA Algorithm Generator from private key");
    }

    public static final CrypterRegistry INSTANCE = new CrypterRegistry();

    public static Crypter newCrypter(int code, Context context, String key) {
        return INSTANCE.createCrypter(code, context, key);
    }

    public static Crypter getCrypter(String sessionId, int code, Context context, String key) {
        return INSTANCE.getOrCreateCrypter(sessionId, code, context, key);
    }

    public static void registerCrypter(String sessionId, int code, Crypter crypter) {
        INSTANCE.putCrypter(sessionId, code, crypter);
    }

    public static byte[] encodedKey(int code, String key) {
        return INSTANCE.encodeKey(code, key);
    }

    public final Map<Integer, CipherProvider> providers = new HashMap<>();
    /**
     * Session id to a map of code to Crypter; nothing in this class removes entries, so a
     * session's crypters stay for as long as the registry exists.
     */
    public final Map<String, Map<Integer,Crypter>> sessionCrypters = new HashMap<>();
    public CrypterRegistry() {
        providers.put(1, new AesCipherProvider(false));
        providers.put(5, new AesCipherProvider(true));
        providers.put(2, new AesKeyGenerator());
        providers.put(3, new RsaCipherProvider(true, "PKCS1Padding"));
        providers.put(4, new RsaCipherProvider(false, "PKCS1Padding"));
    }

    public final Map<Integer,Crypter> crypterMap(String sessionId) {
        Map<Integer,Crypter> toRet = sessionCrypters.get(sessionId);
        if (toRet == null) {
            toRet = new HashMap<>();
            sessionCrypters.put(sessionId, toRet);
        }
        return toRet;
    }

    public final Crypter createCrypter(int code, Context context, String key) {
        // Unlike getOrCreateCrypter, this neither checks the code nor caches; each call builds a
        // fresh Crypter from the provider.
        return providers.get(code).createCipher(context, key);
    }

    public final Crypter getOrCreateCrypter(String sessionId, int code, Context context, String key) {
        if (!providers.containsKey(code))
            throw new IllegalArgumentException(String.format("Algorithm code %d is not supported", code));
        Map<Integer,Crypter> crypterMap = crypterMap(sessionId);
        Crypter crypter = crypterMap.get(code);
        // Only a cache miss builds a Crypter; a hit returns the stored one even if the key passed
        // now is different.
        if (crypter == null) {
            // codes 1, 3 and 4 cannot be created without a key
            if (key == null &&
                    (1 == code
                    || 3 == code
                    || 4 == code)) {
                throw new NullPointerException(String.format("Algorithm %s require a key which was not provided",
                        DESCRIPTIONS.get(code)));
            }
            crypter = createCrypter(code, context, key);
            crypterMap.put(code, crypter);
        }
        return crypter;
    }

    public final void putCrypter(String sessionId, int code, Crypter crypter) {
        // Overwrites any Crypter already cached for this session and code, and does not check that
        // the code has a provider.
        crypterMap(sessionId).put(code, crypter);
    }

    public final byte[] encodeKey(int code, String key) {
        CipherProvider provider = providers.get(code);
        if (provider == null)
            throw new IllegalArgumentException(String.format("Algorithm code %d is not supported", code));
        // Unknown codes throw here; a key the provider cannot parse is left to the provider's own
        // handling.
        return provider.encodedKey(key);
    }
}

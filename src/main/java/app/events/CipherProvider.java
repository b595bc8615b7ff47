/*
 * Contract for turning a key string into a Crypter and into the raw encoded key bytes.
 */
package app.events;

import android.content.Context;

public interface CipherProvider {
    Crypter createCipher(Context context, String key);
    byte[] encodedKey(String key);
}

/*
 * Supplies the inherited provider's key by delegating to its generateKey; the context is not used.
 */
package app.events;

import android.content.Context;

import javax.crypto.SecretKey;

public class AesKeyGenerator extends KeyGeneratingCipherProvider {

    @Override
    public SecretKey createKey(Context context) {
        return generateKey();
    }
}

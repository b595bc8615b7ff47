package app.events;

import android.content.Context;

import javax.crypto.SecretKey;

public class AesKeyGenerator extends TerminationListener {

    @Override
    public SecretKey createKey(Context context) {
        return loadKey();
    }
}

package app.config;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import app.crypto.CryptoException;
import app.events.Crypter;
import app.events.CrypterRegistry;
import app.events.Encoding;
import app.logging.Logger;
import app.logging.LoggerFactory;

/**
 * The encryption keys that the config hands out.
 * <p>
 * Payloads (event JSON, snapshots, batches) are sealed with an AES key made here; its id, sent with
 * every payload as the storage key, is that AES key encrypted with the server's RSA key from
 * "encryptionPublicKey" (or "sdkId", the name it is stored under), so only the server can open it.
 * <p>
 * Field groups ("encryptedKey": group name to base64 AES key) seal the text of views whose group
 * is listed; the group key id sent with an event is the listed names joined by commas.
 */
public class EncryptedConfig implements ConfigListener {
    public static final Logger LOG = LoggerFactory.getLogger(EncryptedConfig.class);
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final EncryptedConfig INSTANCE = new EncryptedConfig();

    /**
     * The config the keys were last read from; a service in this process takes its challenge key
     * from it.
     */
    public volatile Config config = RemoteConfig.createDefaultConfig();
    /**
     * This is the server key the current payload key was made for. configure compares against it
     * to avoid remaking the key.
     */
    public String publicKey;
    /**
     * This is null until a config names a server key. The first element is the key id and the
     * second the crypter.
     */
    public volatile Pair<String, Crypter> payloadPair;
    public volatile Pair<String, Map<String, Encoding>> groupsPair =
            Pair.create(null, Collections.<String, Encoding>emptyMap());

    /**
     * The process-wide keys, kept up to date as a config listener of the agent.
     */
    public static EncryptedConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Keys of the given config, or the process-wide ones when it names no server key.
     */
    public static EncryptedConfig forConfig(Config config) {
        // Without a server key no payload key could be made, so the shared instance's keys are
        // used.
        if (serverKey(config) == null) {
            return INSTANCE;
        }
        EncryptedConfig encryptedConfig = new EncryptedConfig();
        // This instance is configured once, from this config only.
        encryptedConfig.configure(config);
        return encryptedConfig;
    }

    public static String serverKey(Config config) {
        String key = config.get("encryptionPublicKey", null);
        // An empty encryptionPublicKey counts as absent, so sdkId is tried next.
        return !TextUtils.isEmpty(key) ? key : config.<String>get("sdkId", null);
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    /**
     * A new payload key is made only when the server key changes.
     */
    @Override
    public synchronized void configure(Config config) {
        this.config = config;
        String key = serverKey(config);
        // An unchanged server key keeps the current payload key, so the key id stays the same
        // across config reloads.
        if (!TextUtils.isEmpty(key) && !key.equals(publicKey)) {
            byte[] rawKey = CrypterRegistry.encodedKey(2, null);
            String keyId = CrypterRegistry.newCrypter(3, null, key).encodeBytes(rawKey);
            // The id and crypter are published together as one Pair in a volatile field. A reader
            // never sees one without the other.
            payloadPair = Pair.create(keyId, CrypterRegistry.newCrypter(1, null, Base64.encodeToString(rawKey, Base64.NO_WRAP)));
            // This is recorded only after the pair is built. If building throws, the old key stays
            // and the next config retries.
            publicKey = key;
            LOG.log('d', "new payload key for the server key of the config");
        }
        // A sorted map keeps the joined group names in a fixed order, e.g. "a,b" whatever order
        // the JSON had.
        TreeMap<String, Object> groups = new TreeMap<>(config.get("encryptedKey", Collections.<String, Object>emptyMap()));
        Map<String, Encoding> encodings = new HashMap<>();
        for (Map.Entry<String, Object> group : groups.entrySet()) {
            // Each group value must be a string, or the cast throws.
            encodings.put(group.getKey(), new Encoding(CrypterRegistry.newCrypter(1, null, (String) group.getValue())));
        }
        // No groups gives a null group key id together with an empty map.
        groupsPair = Pair.create(groups.isEmpty() ? null : TextUtils.join(",", groups.keySet()), encodings);
    }

    /**
     * The storage key id and the crypter of payloads; throws CryptoException while no server key
     * is known.
     */
    public Pair<String, Crypter> getPayloadPair() {
        Pair<String, Crypter> pair = payloadPair;
        // The field is read once into a local, so the null check and the return see the same pair.
        if (pair == null) {
            throw new CryptoException("No encryption key in the configuration");
        }
        return pair;
    }

    public Pair<String, Map<String, Encoding>> getAllGroupsPair() {
        return groupsPair;
    }

    public byte[] encryptValue(byte[] value, Crypter crypter) {
        return crypter.encryptBytes(value);
    }

    public byte[] encryptValue(String value, Crypter crypter) {
        return crypter.encryptBytes(value.getBytes(UTF_8));
    }

    public byte[] encryptValue(String value, Encoding encoding) {
        return encryptValue(value, encoding.crypter);
    }
}

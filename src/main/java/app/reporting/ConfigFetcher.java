/*
 * Fetches configuration from the server on a background task and reports the outcome through a
 * callback. fetchConfig raises the shared inProgress flag and schedules a FetchTask on the
 * TaskScheduler. The task clears that flag when it ends, however it ends. For a payload that is
 * not an internal config, the task first fetches the server's public key and encrypts a freshly
 * generated client key with it. It sends that encrypted key in a request header and decrypts the
 * response with the same client key. Otherwise the config is fetched plainly, without headers.
 */
package app.reporting;

import android.text.TextUtils;
import android.util.Base64;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import e4.SendResult;
import app.common.JsonUtils;
import app.exception.CertificateValidationException;
import m3.ConfigException;
import app.exception.SchedulingException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.service.TaskScheduler;
import app.events.CrypterRegistry;

/**
 * Fetches new config from the server.
 */

public class ConfigFetcher {
    public static final Logger LOG = LoggerFactory.getLogger(ConfigFetcher.class);

    public final TaskScheduler executor;

    /**
     * Shared between fetchConfig, which sets it before scheduling, and FetchTask.run, which clears
     * it in a finally block; isInProgress reads it.
     */
    public final AtomicBoolean inProgress = new AtomicBoolean(false);
    public final ServiceContract.ReportPayload payload;
    public final BreachListener breachListener;

    public ConfigFetcher(TaskScheduler executor, BreachListener breachListener,
                  ServiceContract.ReportPayload payload) {
        this.executor = executor;
        this.breachListener = breachListener;
        this.payload = payload;
    }

    /**
     * Reads the "key" field from a JSON response; malformed JSON or a missing or empty key throws
     * SecurityException, which FetchTask.run does not catch, so no callback method is invoked in
     * that case.
     */
    public String parsePublicKey(String message) {
        String result = null;
        try {
            Map<?, ?> jsonObject = JsonUtils.toStringMap(new JSONObject(message));
            result = (String) jsonObject.get("key");
        } catch (JSONException e) {
            LOG.log('e', "Can't pull public key from response message=%s", new Object[]{null});
            throw new SecurityException("Can't pull public key from response");
        }
        if (TextUtils.isEmpty(result)) {
            throw new SecurityException("Can't decrypt, empty public key");
        }
        return result;
    }

    /**
     * Scheduling failure is reported through onFailure and clears the progress flag.
     */
    public void fetchConfig(FetchCallback callback, Transport transport) {
        // Set before scheduling, so a task that runs and finishes at once cannot have its clearing
        // of the flag overwritten afterwards.
        inProgress.set(true);
        try {
            // The task's encrypted flag is taken from isInternalConfig at scheduling time; true
            // skips the key exchange and the response decryption.
            executor.scheduleDelayed(new FetchTask(callback, transport, payload.isInternalConfig()),
                    TaskScheduler.TaskType.Service, false, 0L);
        } catch (SchedulingException ex) {
            LOG.logException('e', "Failed to fetch configuration", ex);
            inProgress.set(false);
            callback.onFailure(ex);
        }

    }

    public boolean isInProgress() {
        return inProgress.get();
    }

    public interface FetchCallback {
        void onSuccess(boolean success, String message);

        void onFailure(Throwable cause);

    }

    public class FetchTask implements Runnable {
        public final FetchCallback callback;
        public final boolean encrypted;
        public Transport source;

        public FetchTask(FetchCallback callback, Transport source, boolean encrypted) {
            this.callback = callback;
            this.source = source;
            this.encrypted = encrypted;
        }

        /**
         * Returns success with the config text, or failure with the connection error message on
         * ConnectException; a ConfigException is logged and falls through to the final result,
         * which carries no message.
         */
        public final SendResult fetch() {
            try {
                String message;
                byte[] key = null;
                final Map<String, String> headers;
                if (!encrypted) {
                    // The raw client key is kept so the response can be decrypted with it after
                    // the request; on the plain path it stays null and is never used.
                    key = CrypterRegistry.encodedKey(2, null);
                    String clientKey = CrypterRegistry.newCrypter(3, null,
                            parsePublicKey(source.fetchPublicKey())).encodeBytes(key);

                    headers = new HashMap<>(1);
                    headers.put("X-Glassbox-Client-Key", clientKey);

                } else {
                    headers = null;
                }
                message = source.fetchConfig(headers);

                if (!encrypted) {
                    String keyString = Base64.encodeToString(key, Base64.NO_WRAP);
                    message = CrypterRegistry.newCrypter(5, null, keyString).decryptString(message);
                }
                return new SendResult(true, message);

            } catch (ConfigException e) {
                LOG.log('w', e.getMessage());
            } catch (ConnectException e1) {
                return new SendResult(false, e1.getMessage());

            }
            return new SendResult(true);
        }

        @Override
        public void run() {
            // Result stays null when certificate validation fails, so onSuccess is skipped then
            // and only the breach listener, if one is set, is told.
            SendResult result = null;
            try {
                result = fetch();
            } catch (CertificateValidationException e) {
                if (breachListener != null) {
                    breachListener.onSecurityBreach();
                }
            } finally {
                // ended task, even if it was with certificate validation exception
                inProgress.set(false);
            }
            if (result != null) {
                callback.onSuccess(result.isSuccess(), result.getMessage());
            }
        }
    }
}

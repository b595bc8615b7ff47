package com.clarisite.mobile;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.common.ConfigPreferences;
import app.common.JsonUtils;
import app.config.ChallengeKeyGenerator;
import app.config.Config;
import app.config.ConfigMap;
import app.config.EncryptedConfig;
import app.handler.HandlerResult;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.network.CookieStore;
import app.reporting.ClientSupport;
import app.reporting.DefaultHandlerRegistry;
import app.reporting.HandlerRequest;
import app.reporting.ServiceContract;
import flutter.elements.ServiceLocator;

/**
 * The reporting service: it sends the events that the agent hands it to the report server and
 * answers the agent's result receiver. Its manifest meta-data is where the agent's settings fall
 * back to.
 */
public class ClarisiteService extends IntentService {
    public static final Logger LOG = LoggerFactory.getLogger(ClarisiteService.class);

    public ClarisiteService() {
        super("ReportingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without extras carries no request, so it is dropped with no reply.
        if (intent != null && intent.getExtras() != null) {
            handle(this, intent.getExtras());
        }
    }

    /**
     * Runs one request and replies with code 85492; the cookies the server set go back under
     * "token", for the agent's session tokens.
     */
    public static void handle(Context context, Bundle extras) {
        HandlerRequest request = HandlerRequest.fromExtras(extras);
        // Must run before the sender is built, since Services reads the config from the
        // process-wide instance when it is created.
        loadStoredKeys(context);
        // A concurrent map, because the cookie store in Services writes into it from inside the
        // sender.
        Map<String, String> tokens = new ConcurrentHashMap<>();
        HandlerResult result;
        try {
            result = DefaultHandlerRegistry.create(context, ClientSupport.createSender(request.metadata,
                    new Services(context, request.metadata, tokens))).handle(request);
        } catch (RuntimeException e) {
            LOG.logException('e', "Failed handling request type %d", e, request.getType());
            result = new HandlerResult(false);
        }
        // Without a receiver the request still runs, but nothing is sent back.
        if (request.receiver != null) {
            Bundle reply = result.toBundle(request.getType());
            // The token bundle is added only when the server set cookies.
            if (!tokens.isEmpty()) {
                Bundle token = new Bundle();
                for (Map.Entry<String, String> entry : tokens.entrySet()) {
                    token.putString(entry.getKey(), entry.getValue());
                }
                reply.putBundle("token", token);
            }
            request.receiver.send(85492, reply);
        }
    }

    /**
     * In a process of its own the service has no config of the agent; the server key is then the
     * one the stored config kept (as "sdkId", when the config asked for it to be kept).
     */
    public static void loadStoredKeys(Context context) {
        EncryptedConfig keys = EncryptedConfig.getInstance();
        // Keys already set in this process are kept; the stored config is read only when they are
        // missing.
        if (keys.payloadPair != null) {
            return;
        }
        String stored = new ConfigPreferences(context).getString("clarisite_configuration");
        // With no stored config the keys stay unset.
        if (!TextUtils.isEmpty(stored)) {
            try {
                // A parse failure is logged and leaves the keys unset.
                keys.configure(new ConfigMap(JsonUtils.parseMap(stored), 1));
            } catch (JSONException e) {
                LOG.logException('e', "Stored configuration can't be read", e);
            }
        }
    }

    /**
     * The services a sender needs, as the service has them: its context, the config that the
     * process-wide keys came from with its challenge key, and a cookie store that keeps what the
     * server sets for the reply.
     */
    public static class Services implements ServiceLocator {
        public final Context context;
        public final ServiceContract.ReportPayload metadata;
        public final Map<String, String> tokens;
        /**
         * Read once, when the locator is built, so it reflects the keys loaded just before.
         */
        public final Config config = EncryptedConfig.getInstance().config;

        public Services(Context context, ServiceContract.ReportPayload metadata, Map<String, String> tokens) {
            // The application context, so the locator holds no reference to the service itself.
            this.context = context.getApplicationContext();
            this.metadata = metadata;
            this.tokens = tokens;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getService(int id) {
            // Only these ids are served; any other id gets null.
            switch (id) {
                case 6:
                    return (T) context;
                case 11:
                    return (T) config;
                case 15:
                    // savePreferences is ignored; cookies go only into the reply's token map.
                    return (T) new CookieStore() {
                        @Override
                        public void saveCookies(Map<String, String> keyValues, boolean savePreferences) {
                            tokens.putAll(keyValues);
                        }
                    };
                case 18:
                    return (T) new ChallengeKeyGenerator(config, context, metadata);
                default:
                    return null;
            }
        }
    }
}

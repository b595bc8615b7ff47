package app.handler;

import android.content.Context;
import android.util.Pair;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import app.config.EncryptedConfig;
import app.config.RemoteConfig;
import app.crypto.CryptoException;
import app.event.EventKind;
import app.event2.Payload;
import app.event2.SessionEvent;
import app.events.Crypter;
import app.events.EventDatabase;
import app.events.EventStoreFactory;
import app.exception.CertificateValidationException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.reporting.HandlerRequest;
import app.reporting.Transport;
import e4.SendContext;

/**
 * Sends the events of one request to the server, in order, stopping at the first that fails.
 * <p>
 * A batch goes as one upload, with its stream of snapshot records after it. Any other event goes
 * sealed (sealed here with the payload key if it was not yet), with its snapshot after it.
 * Events of a request that carries them (types 0 and 5) that were not sent are stored, and once
 * all of such a request went, the stored events follow. Events of a request by ids (type 1) are
 * read from the store, and those sent are removed from it.
 */
public class ServiceRequestHandler<T> implements ConfigurableHandler {
    public static final Logger LOG = LoggerFactory.getLogger(ServiceRequestHandler.class);
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public final Context context;
    public final Transport transport;
    public final Store<T> store;

    public ServiceRequestHandler(Context context, Transport transport, Store<T> store) {
        this.context = context;
        this.transport = transport;
        this.store = store;
    }

    @Override
    @SuppressWarnings("unchecked")
    public HandlerResult handle(HandlerRequest request) {
        // Non-null only for a deferred store. It then supplies the events and receives the
        // deletions.
        EventDatabase database = null;
        List<SessionEvent> events = request.sessionEvents;
        if (store.isDeferred()) {
            database = new EventStoreFactory(context).createStore();
            events = new ArrayList<>();
            // With no ids nothing is read, and the request sends nothing.
            if (!request.eventIds.isEmpty()) {
                Iterable<SessionEvent> stored = database.getBySessionIds(request.session, request.eventIds);
                if (stored != null) {
                    for (SessionEvent event : stored) {
                        events.add(event);
                    }
                }
            }
        }
        List<SessionEvent> sent = new ArrayList<>();
        List<SessionEvent> unsent = new ArrayList<>();
        boolean breach = false;
        SendContext sendContext = new SendContext();
        for (SessionEvent event : events) {
            // Once one event fails or a certificate is rejected, every later event stays unsent.
            // This keeps the order, since nothing is sent past a gap.
            if (!unsent.isEmpty() || breach) {
                unsent.add(event);
                continue;
            }
            try {
                if (send(event, sendContext)) {
                    sent.add(event);
                } else {
                    unsent.add(event);
                }
            } catch (CertificateValidationException e) {
                LOG.logException('e', "Server certificate rejected", e);
                breach = true;
                unsent.add(event);
            } catch (CryptoException e) {
                // An event that can't be sealed can't be sent later either, so it is dropped.
                LOG.log('e', "Dropping event %s that could not be encrypted: %s", event, e.getMessage());
            }
        }
        LOG.log('d', "request type %d: %d events sent, %d not sent", request.getType(), sent.size(), unsent.size());
        // When deferred, sent events are deleted and unsent ones stay in the database. Otherwise
        // only unsent events are stored, and the cast needs the store to accept SessionEvent.
        if (database != null) {
            if (!sent.isEmpty()) {
                database.deleteEvents(sent);
            }
        } else if (!unsent.isEmpty()) {
            store.store((Collection<T>) (Collection<?>) unsent);
        }
        // Success means nothing is left unsent; an event dropped for encryption counts as done.
        HandlerResult result = new HandlerResult(unsent.isEmpty());
        result.securityBreach = breach;
        // Stored events follow only after a request that carried its own events sent all of them,
        // so the stored events go after it.
        if (database == null && unsent.isEmpty()) {
            sendStored(result, sendContext);
        }
        return result;
    }

    /**
     * The server answers again: what earlier requests had to store goes now, session by session,
     * until one fails.
     */
    public final void sendStored(HandlerResult result, SendContext sendContext) {
        // Events are deleted only after they were sent, so on a failure the rest stay stored.
        EventDatabase database = new EventStoreFactory(context).createStore();
        if (database.isEmpty()) {
            return;
        }
        // The first session that fails ends the loop, and later sessions are not tried.
        for (String session : database.getSessions()) {
            Collection<SessionEvent> stored = database.getBySession(session);
            if (stored == null) {
                continue;
            }
            List<SessionEvent> sent = new ArrayList<>();
            boolean failed = false;
            try {
                for (SessionEvent event : stored) {
                    if (!send(event, sendContext)) {
                        failed = true;
                        break;
                    }
                    sent.add(event);
                }
            } catch (CertificateValidationException e) {
                LOG.logException('e', "Server certificate rejected", e);
                result.securityBreach = true;
                failed = true;
            }
            if (!sent.isEmpty()) {
                database.deleteEvents(sent);
            }
            if (failed) {
                return;
            }
        }
    }

    public final boolean send(SessionEvent event, SendContext sendContext) {
        String sessionId = event.getSessionId();
        int eventNumber = event.getEventNumber();
        // A missing or malformed correlation id is sent as null.
        UUID correlationId = toUuid(event.getCorrelationId());
        // A batch is sent as is: its metadata bytes go under its own storage key, without sealing
        // here.
        if (event.getEventType() == EventKind.batchEvent) {
            boolean sent = transport.sendBatch(event.getMetadataPayload(), sessionId, eventNumber,
                    event.getIntegrationId(), event.getNumEventsInBatch(), sendContext, event.getStorageKey(), false);
            // For a batch, the visual payload holds the snapshot records. They go only if the
            // batch upload succeeded.
            byte[] records = bytesOf(event.getVisualPayload());
            if (sent && records != null) {
                sent = transport.sendRecord(records, sessionId, eventNumber, correlationId, sendContext, event.getStorageKey());
            }
            return sent;
        }
        byte[] data;
        byte[] snapshot = bytesOf(event.getVisualPayload());
        String storageKey;
        if (event.isEncrypted()) {
            data = event.getMetadataPayload();
            storageKey = event.getStorageKey();
        } else {
            // The payload key is read from the default remote config each time an unsealed event
            // is sent.
            Pair<String, Crypter> key = EncryptedConfig.forConfig(RemoteConfig.createDefaultConfig()).getPayloadPair();
            data = key.second.encryptBytes(event.getModelData().getBytes(UTF_8));
            if (snapshot != null) {
                // The snapshot is sealed with the same crypter, so both parts go under one key id.
                snapshot = key.second.encryptBytes(snapshot);
            }
            storageKey = key.first;
        }
        boolean sent = transport.sendEncrypted(data, sessionId, eventNumber, event.getEventType(),
                event.getIntegrationId(), correlationId, "event", sendContext, storageKey, false);
        // The snapshot goes only after the event was accepted, and a failure of either part makes
        // the event unsent.
        if (sent && snapshot != null) {
            sent = transport.sendBytes(snapshot, sessionId, eventNumber, event.getIntegrationId(), correlationId, sendContext, storageKey);
        }
        return sent;
    }

    /**
     * Only the payload's valid length is sent.
     */
    public static byte[] bytesOf(Payload payload) {
        if (payload == null || payload.getBytes() == null) {
            return null;
        }
        // Only the first getSize bytes are copied; e.g. a 4096-byte buffer with length 1500 gives
        // 1500 bytes. A length beyond the array throws.
        byte[] bytes = new byte[payload.getSize()];
        System.arraycopy(payload.getBytes(), 0, bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * Gives null for null or non-UUID text instead of throwing, so the event is still sent.
     */
    public static UUID toUuid(String value) {
        try {
            return value != null ? UUID.fromString(value) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Where the events that could not be sent are kept; a deferred store is read by ids instead.
     */
    public interface Store<T> {
        /**
         * True when the events are read from the database by id. handle then deletes the sent ones
         * instead of storing the unsent ones.
         */
        boolean isDeferred();

        void store(Collection<T> events);
    }
}

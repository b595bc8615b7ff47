package app.event2;

import app.event.EventKind;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The session event. Built from an EventInfo it numbers itself from the session's counter (an
 * event with a snapshot takes two numbers: the snapshot's and the model's); read back from a
 * parcel or the database it keeps the number it had.
 */
public class EventImpl implements SessionEvent {
    /**
     * Shared by every session in the process; resetCounters restarts it at 0.
     */
    public static final AtomicInteger eventCounter = new AtomicInteger();
    public static volatile EventImpl lastEvent;

    public final String sessionId;
    public final EventKind eventType;
    public final int eventNumber;
    public final String storageKey;
    public final String correlationId;
    public final String encryption;
    public final int numEventsInBatch;
    public final String integrationId;
    public final boolean deferred;
    public final int[] batchFlags;
    public final byte[] metadata;
    public final JSONObject model;
    public String modelData;
    public Payload visualPayload;
    public boolean splitBatch;

    public EventImpl(String sessionId, EventKind eventType, byte[] metadata, Payload visualPayload, int eventNumber, String storageKey,
                     String correlationId, String encryption, int numEventsInBatch, String integrationId, boolean deferred, int[] batchFlags) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.metadata = metadata;
        this.visualPayload = visualPayload;
        this.eventNumber = eventNumber;
        this.storageKey = storageKey;
        this.correlationId = correlationId;
        this.encryption = encryption;
        this.numEventsInBatch = numEventsInBatch;
        this.integrationId = integrationId;
        this.deferred = deferred;
        this.batchFlags = batchFlags;
        this.model = null;
    }

    public EventImpl(String sessionId, EventKind eventType, String modelData, Payload visualPayload, int eventNumber,
                     String correlationId, String encryption, int numEventsInBatch, String integrationId) {
        // model stays null for these events, so refreshModelData leaves modelData as given.
        this(sessionId, eventType, null, visualPayload, eventNumber, null, correlationId, encryption, numEventsInBatch, integrationId, false, null);
        this.modelData = modelData;
    }

    public EventImpl(String sessionId, EventKind eventType, UUID correlationId, JSONObject model, Payload visualPayload, String encryption, String integrationId) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.metadata = null;
        this.visualPayload = visualPayload;
        // getAndAdd returns the value before the step. With the counter at 5, a snapshot event
        // gets 5 and leaves 7; a following event without one gets 7 and leaves 8.
        this.eventNumber = eventCounter.getAndAdd(visualPayload != null ? 2 : 1);
        this.storageKey = null;
        this.correlationId = correlationId != null ? correlationId.toString() : null;
        this.encryption = encryption;
        this.numEventsInBatch = 1;
        this.integrationId = integrationId;
        this.deferred = false;
        this.batchFlags = null;
        this.model = model;
        // model must not be null here, or toString throws NullPointerException.
        this.modelData = model.toString();
        // Only this constructor records the last event; events read back from a parcel or the
        // database never become it.
        lastEvent = this;
    }

    /**
     * Drops the snapshot of the most recently built event too, which may no longer be queued.
     */
    public static void invalidateLastEvent() {
        // The volatile field is read once into a local, so the check and the calls use the same
        // event even if another thread replaces it.
        EventImpl last = lastEvent;
        lastEvent = null;
        if (last != null) {
            // Clear first: refreshModelData writes hasSnapshot false only when the payload is
            // already gone.
            last.clearVisualPayload();
            last.refreshModelData();
        }
    }

    /**
     * Starts the numbering of a new session.
     */
    public static void resetCounters() {
        eventCounter.set(0);
        lastEvent = null;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public EventKind getEventType() {
        return eventType;
    }

    @Override
    public int getEventNumber() {
        return eventNumber;
    }

    @Override
    public String getCorrelationId() {
        return correlationId;
    }

    @Override
    public String getEncryption() {
        return encryption;
    }

    @Override
    public String getIntegrationId() {
        return integrationId;
    }

    @Override
    public String getStorageKey() {
        return storageKey;
    }

    @Override
    public int getNumEventsInBatch() {
        return numEventsInBatch;
    }

    @Override
    public byte[] getMetadataPayload() {
        return metadata;
    }

    @Override
    public String getModelData() {
        return modelData;
    }

    @Override
    public Payload getVisualPayload() {
        return visualPayload;
    }

    @Override
    public int[] getBatchFlags() {
        return batchFlags;
    }

    @Override
    public boolean isEncrypted() {
        // Only events built with metadata bytes count as encrypted.
        return metadata != null;
    }

    @Override
    public boolean isDeferred() {
        return deferred;
    }

    @Override
    public void clearVisualPayload() {
        visualPayload = null;
    }

    @Override
    public synchronized void refreshModelData() {
        if (model == null) {
            return;
        }
        try {
            if (visualPayload == null) {
                // Only false is ever written; while a payload remains, the key stays as the model
                // had it.
                model.put("hasSnapshot", false);
            }
        } catch (JSONException e) {
            // the key is never null
        }
        modelData = model.toString();
    }

    @Override
    public void setSplitBatch(boolean splitBatch) {
        this.splitBatch = splitBatch;
    }

    @Override
    public int getSizeBytes() {
        // Metadata length wins over modelData, and modelData counts chars, not bytes. 100 bytes of
        // metadata plus a snapshot of size 2000 gives 2100.
        int size = metadata != null ? metadata.length : modelData != null ? modelData.length() : 0;
        return size + (visualPayload != null ? visualPayload.getSize() : 0);
    }

    @Override
    public String getQueueKey() {
        return sessionId;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String toString() {
        return "EventImpl{" + eventType + " #" + eventNumber + " session=" + sessionId + "}";
    }
}

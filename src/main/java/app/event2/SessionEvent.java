package app.event2;

import app.event.EventKind;

/**
 * A session event ready to be stored and sent: its model JSON (or, once encrypted, its metadata
 * bytes), its snapshot and its sending attributes.
 */
public interface SessionEvent extends ReplayableEvent {
    String getSessionId();

    /**
     * batchEvent selects the batch upload path when the event is sent.
     */
    EventKind getEventType();

    int getEventNumber();

    String getCorrelationId();

    /**
     * The group (field-encryption) key.
     */
    String getEncryption();

    String getIntegrationId();

    /**
     * The id of the key the payload is encrypted with.
     */
    String getStorageKey();

    /**
     * For a batch event, the count of events it carries, sent with the batch upload.
     */
    int getNumEventsInBatch();

    /**
     * The encrypted model data, null while the event is not encrypted.
     */
    byte[] getMetadataPayload();

    /**
     * The plain model JSON.
     */
    String getModelData();

    /**
     * May be null; the event is then sent without a snapshot.
     */
    Payload getVisualPayload();

    /**
     * Per report host, whether the event was already sent there.
     */
    int[] getBatchFlags();

    boolean isEncrypted();

    boolean isDeferred();

    void clearVisualPayload();

    /**
     * Renders the model JSON again after the event changed (e.g. its snapshot was dropped).
     */
    void refreshModelData();
}

/*
 * Groups unencrypted session events into one batch event per run of the same session, optionally
 * capped by a BatchPolicy that configure can replace. batchEvents sorts the events by session id,
 * then writes each event as a record of big-endian ints and bytes. Model data goes into a gzip
 * stream, while visual payloads are encrypted one by one into a separate uncompressed metadata
 * stream. When the session changes or the policy's limit is reached, buildBatch closes the gzip
 * stream and encrypts the compressed bytes with the key pair fetched once per call, and fresh
 * streams start the next batch. Events that are already encrypted are returned unchanged alongside
 * the batches.
 */
package app.reporting;

import android.text.TextUtils;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import app.event.EventKind;
import app.common.Transformer;
import app.event2.BatchPolicy;
import app.event2.BatchSizePolicy;
import app.event2.EventImpl;
import app.event2.Payload;
import app.event2.SessionEvent;
import app.exception.CryptoSetupException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.events.Crypter;
import app.config.Config;
import app.config.ConfigListener;
import app.config.EncryptedConfig;

/**
 * Combines session events into gzip-compressed batch events.
 */
public class EventBatcher implements Transformer<List<SessionEvent>, Collection<SessionEvent>>, ConfigListener {

    public static final Logger LOG = LoggerFactory.getLogger(EventBatcher.class);

    /**
     * Orders by session id only; since Collections.sort is stable, events of one session keep
     * their incoming order.
     */
    public static final Comparator<SessionEvent> EVENT_ORDER = new Comparator<SessionEvent>() {
        @Override
        public int compare(SessionEvent lhs, SessionEvent rhs) {
            return lhs.getSessionId().compareTo(rhs.getSessionId());
        }
    };

    public final EncryptedConfig encoder;

    /**
     * Replaced by configure from each new Config; apply hands this field to batchEvents.
     */
    public BatchPolicy<SessionEvent> splitter;

    public EventBatcher(EncryptedConfig encoder, BatchPolicy<SessionEvent> batchSizePolicy) {
        this.encoder = encoder;
        splitter = batchSizePolicy;
    }

    /**
     * Closes the gzip stream so its trailer is flushed into payload before the bytes are read. The
     * whole compressed payload is encrypted with the crypter in encryption.second, and
     * encryption.first is passed into the new event. The metadata bytes are attached as they are,
     * since each entry in them was encrypted when written. An IOException is logged and yields
     * null, which callers skip.
     */
    public final SessionEvent buildBatch(ByteArrayOutputStream meta, ByteArrayOutputStream payload, GZIPOutputStream gzip, int baseEventNum,
                                    String sessionId, int eventCount, Pair<String, Crypter> encryption, String integrationId) {
        try {
            gzip.close();
            if (payload.size() == 0) {
                // nothing was written, skip this batch
                return null;
            }
            byte[] rawData = payload.toByteArray();
            Payload metaPayload = null;
            if (meta.size() > 0) {
                byte[] metaRaw = meta.toByteArray();
                metaPayload = new Payload(metaRaw, metaRaw.length);
            }
            return new EventImpl(sessionId, EventKind.batchEvent, encoder.encryptValue(rawData, encryption.second), metaPayload,
                    baseEventNum, encryption.first, null, null, eventCount, integrationId, false, null);
        } catch (IOException e) {
            LOG.logException('e', "failed generating batch count %d", e, eventCount);
            return null;
        }

    }


    @Override
    public Collection<SessionEvent> apply(List<SessionEvent> input) {
        try {
            // An IOException from writing is rethrown unchecked as CryptoSetupException.
            return batchEvents(input, splitter);
        } catch (IOException e) {
            throw new CryptoSetupException(e);
        }
    }

    /**
     * Combines the given events into batch events, one batch per session,
     * split further by the given policy.
     *
     * @param events   events to batch
     * @param splitter policy deciding how many events fit into one batch, may be null
     * @return the created batch events and the events that were passed through unchanged
     * @throws IOException if exception occurs when writing
     */
    public Collection<SessionEvent> batchEvents(List<SessionEvent> events, BatchPolicy<SessionEvent> splitter) throws IOException {
        if (events == null || events.isEmpty()) {
            LOG.log('d', "Events are empty, no batches are created");
            return Collections.emptySet();
        }
        // sort by session id so that events of one session are adjacent
        Collections.sort(events, EVENT_ORDER);

        // The first event seeds the open batch's session id, integration id and base event number.
        // The sort above reorders the caller's own list.
        String prevSessionId = events.get(0).getSessionId();
        String prevIntegrationId = events.get(0).getIntegrationId();
        ByteArrayOutputStream metaData = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(data);
        Set<SessionEvent> result = new HashSet<>();
        int baseEventNum = events.get(0).getEventNumber();

        int batchedEventCount = 0;
        int batchStartIndex = 0;
        boolean startNewBatch = false;

        // Fetched once, so every batch and every visual payload in this call is encrypted with the
        // same crypter and labelled with the same first element.
        Pair<String, Crypter> encryptionKeyPair = encoder.getPayloadPair();

        int i = 0;
        for (SessionEvent event : events) {
            // Counts every event seen, so after the increment i - 1 is the index of this event,
            // the one that opens a new batch.
            i++;
            try {
                int eventType;
                if (event.isEncrypted()) {
                    // passed through unchanged
                    result.add(event);
                    continue;
                }
                // clickMap events are recorded with the userEvent code; every other kind keeps its
                // own code.
                eventType = (event.getEventType() == EventKind.clickMap ? EventKind.userEvent : event.getEventType()).getCode();

                if (!prevSessionId.equals(event.getSessionId())) {
                    // session changed
                    startNewBatch = true;
                }
                // Example: if countFitting returns 3 each time for a run of five same-session
                // events, the first three are written. The fourth sees 3 >= 3 and closes a batch
                // of three, and the fourth and fifth form the next batch. The batchedEventCount >
                // 0 guard keeps at least one event per batch even when the policy returns 0.
                if (splitter != null) {
                    // how many events from the start of the current batch fit into one batch
                    int countFit = splitter.countFitting(events.subList(batchStartIndex, events.size()));
                    // Starts a new batch when the current one already holds as many events as the
                    // policy allows from its start.
                    if (batchedEventCount > 0 && batchedEventCount >= countFit) {
                        startNewBatch = true;
                    }
                }
                if (startNewBatch) {
                    if (batchedEventCount > 0) {
                        // close up the previous batch
                        SessionEvent batchedEvent = buildBatch(metaData, data, gzip,
                                baseEventNum, prevSessionId, batchedEventCount, encryptionKeyPair, prevIntegrationId);
                        if (batchedEvent != null) {
                            result.add(batchedEvent);
                        }

                    }
                    closeStreams(metaData, data);


                    // we will start new batch
                    prevSessionId = event.getSessionId();
                    // Integration id, base event number and start index now come from the event
                    // that triggered the switch, so that event opens the new batch.
                    // batchStartIndex points at it for the policy's next count.
                    prevIntegrationId = event.getIntegrationId();

                    metaData = new ByteArrayOutputStream();
                    data = new ByteArrayOutputStream();
                    // A fresh gzip stream is needed because buildBatch closed the previous one.
                    gzip = new GZIPOutputStream(data);
                    batchedEventCount = 0;
                    batchStartIndex = i - 1;
                    baseEventNum = event.getEventNumber();
                    startNewBatch = false;
                }

                int eventNum = event.getEventNumber();
                // A visual payload is copied up to its reported size and encrypted on its own. It
                // is written to the metadata stream as eventNum, type, JSON length, JSON holding
                // the correlation id if any, encrypted length and encrypted bytes. eventNum is
                // then raised by one, so for event number 7 the metadata entry carries 7 and the
                // model record below carries 8.
                if (event.getVisualPayload() != null) {
                    byte[] payload = Arrays.copyOf(event.getVisualPayload().getBytes(), event.getVisualPayload().getSize());
                    if (payload != null) {
                        byte[] encrypted = encoder.encryptValue(payload, encryptionKeyPair.second);
                        int encryptedLength = encrypted.length;
                        writeInt(eventNum, metaData);
                        writeInt(eventType, metaData);
                        String json = "{}";
                        if (!TextUtils.isEmpty(event.getCorrelationId())) {
                            json = String.format("{ \"uuid\":\"%s\"}", event.getCorrelationId());
                        }
                        writeInt(json.length(), metaData);
                        metaData.write(json.getBytes());

                        writeInt(encryptedLength, metaData);
                        metaData.write(encrypted);
                        eventNum++;
                    }
                }
                byte[] modelData = event.getModelData().getBytes();
                int length = modelData.length;

                // Each model record is eventNum, type, JSON length, JSON with the event's
                // encryption value if set, data length and the model bytes, with every int written
                // as four big-endian bytes. batchedEventCount counts these records.
                writeInt(eventNum, gzip);
                writeInt(eventType, gzip);
                String json = "{}";
                if (!TextUtils.isEmpty(event.getEncryption())) {
                    json = String.format("{ \"encryptionKey\":\"%s\"}", event.getEncryption());
                }
                writeInt(json.length(), gzip);
                gzip.write(json.getBytes());
                writeInt(length, gzip);
                gzip.write(modelData);
                batchedEventCount++;

            } catch (Exception e) {
                // A failing event is logged and the loop moves on to the next event.
                LOG.logException('e', "Exception when batching event %s", e, event);
            }

        }

        // After the loop, the last open batch is built the same way.
        if (batchedEventCount > 0) {
            SessionEvent batchedEvent = buildBatch(metaData, data, gzip, baseEventNum, prevSessionId, batchedEventCount,
                    encryptionKeyPair, prevIntegrationId);
            if (batchedEvent != null) {
                result.add(batchedEvent);
            }
        }
        closeStreams(metaData, data);
        return result;
    }

    /**
     * Writes value as four bytes, most significant first; for example, 258 becomes 00 00 01 02,
     * and negative values keep their two's-complement bits.
     */
    public final void writeInt(int value, OutputStream stream) throws IOException {
        stream.write(new byte[]{
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value
        });
    }

    public final void closeStreams(ByteArrayOutputStream meta, ByteArrayOutputStream data) {
        try {
            data.close();
            meta.close();
        } catch (IOException e) {
            LOG.logException('e', "io exception when attempting to close ByteArrayOutputStream used for batching", e);
        }
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    @Override
    public void configure(Config config) {
        splitter = BatchSizePolicy.createFromConfig(config);
    }
}

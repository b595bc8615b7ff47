/*
 * Carries a SessionEvent through a Parcel in one of two layouts, and writeToParcel picks the
 * layout. Encrypted events use the full layout, which holds the metadata bytes, the storage key
 * and the deferred flag. Other events use the light layout, which holds the model data string
 * instead. A leading byte, 1 for full and 0 for light, lets CREATOR choose the matching reader.
 * Each reader must consume fields in exactly the order its writer produced them. Read failures are
 * logged and yield null, while write failures are logged and rethrown.
 */
package app.event2;

import android.os.Parcel;
import android.os.Parcelable;

import app.event.EventKind;
import app.logging.Logger;
import app.logging.LoggerFactory;

public class EventParcel implements Parcelable {

    public static final Logger LOG = LoggerFactory.getLogger(EventParcel.class);

    /**
     * Android looks this object up to rebuild instances, and createFromParcel reads the layout
     * byte before anything else. An exception while reading is logged and turned into a null
     * result instead of propagating, for example an event type ordinal outside EventKind.values().
     */
    public final static Parcelable.Creator<EventParcel> CREATOR = new Parcelable.Creator<EventParcel>() {

        @Override
        public EventParcel[] newArray(int size) {
            return new EventParcel[size];
        }

        @Override
        public EventParcel createFromParcel(Parcel source) {
            try {
                boolean fullEvent = (source.readByte() == 1);
                if (fullEvent) {
                    return fromParcelFull(source);
                }
                else {
                    return fromParcelLight(source);
                }
            }
            catch (Exception ex) {
                getLogger().log('e', "exception %s when creating event from parcel", ex.getMessage());
                return null;
            }
        }
    };

    public final SessionEvent event;

    public static EventParcel fromParcelFull(Parcel source) {
        return readFullEvent(source);
    }

    public EventParcel(SessionEvent e) {
        event = e;
    }

    public static Logger getLogger() {
        return LOG;
    }

    public static EventParcel fromParcelLight(Parcel source) {
        return readLightEvent(source);
    }

    public static EventParcel readFullEvent(Parcel source) {
        String sessionId = source.readString();
        String integrationId = source.readString();
        String encryption = source.readString();
        String correlationId = source.readString();
        // The type travels as its ordinal, so writer and reader need the same EventKind constant
        // order. An out-of-range value throws and ends in the CREATOR's null result.
        EventKind eventType = EventKind.values()[source.readInt()];

        // The explicit length written by writeFullEvent sizes the array, because readByteArray
        // into an existing array needs its length to match the stored array length.
        int payloadSize = source.readInt();
        byte[] metadata = new byte[payloadSize];
        source.readByteArray(metadata);

        int eventNumber = source.readInt();
        int numEventsInBatch = source.readInt();

        int visualPayloadSize = source.readInt();
        byte[] visualPayloadBytes = null;

        // A zero size means writeFullEvent wrote no array after it, so nothing more is read here
        // and the payload stays null.
        if (visualPayloadSize != 0) {
            visualPayloadBytes = new byte[visualPayloadSize];
            source.readByteArray(visualPayloadBytes);
        }

        // The storage key and the deferred flag exist only in the full layout, which is why
        // readLightEvent stops after the visual payload.
        String storageKey = source.readString();

        boolean isDeferred = source.readByte() == 1;

        Payload payload = (visualPayloadSize != 0)? new Payload(visualPayloadBytes, visualPayloadSize) : null;

        return new EventParcel(new EventImpl(sessionId, eventType, metadata, payload, eventNumber, storageKey, correlationId,
                                             encryption, numEventsInBatch, integrationId, isDeferred, null));
    }

    public static EventParcel readLightEvent(Parcel source) {
        String sessionId = source.readString();
        String integrationId = source.readString();
        String encryption = source.readString();
        String correlationId = source.readString();
        EventKind eventType = EventKind.values()[source.readInt()];
        String json = source.readString();

        int eventNumber = source.readInt();
        int numEventsInBatch = source.readInt();

        int visualPayloadSize = source.readInt();
        byte[] visualPayloadBytes = null;

        if (visualPayloadSize != 0) {
            visualPayloadBytes = new byte[visualPayloadSize];
            source.readByteArray(visualPayloadBytes);
        }

        Payload payload = (visualPayloadSize != 0)? new Payload(visualPayloadBytes, visualPayloadSize) : null;

        // The light layout has no storage key or deferred flag, so the shorter constructor is
        // used.
        return new EventParcel(new EventImpl(sessionId, eventType, json, payload, eventNumber, correlationId,
                                             encryption, numEventsInBatch, integrationId));
    }

    public SessionEvent getEvent() {
        return event;
    }

    @Override
    public int describeContents() {
        // Zero declares that the flattened contents hold no file descriptors.
        return 0;
    }


    public final void writeFullEvent(Parcel dest) {
        // Marker that makes createFromParcel choose readFullEvent.
        dest.writeByte((byte) 1);
        dest.writeString(event.getSessionId());
        dest.writeString(event.getIntegrationId());
        dest.writeString(event.getEncryption());
        dest.writeString(event.getCorrelationId());
        dest.writeInt(event.getEventType().ordinal());

        byte[] metadata = event.getMetadataPayload();
        dest.writeInt(metadata.length);
        dest.writeByteArray(metadata);

        dest.writeInt(event.getEventNumber());
        dest.writeInt(event.getNumEventsInBatch());
        Payload visualPayload = event.getVisualPayload();
        if(visualPayload != null) {
            dest.writeInt(visualPayload.getSize());
            // Only the first getSize bytes are written, so any extra room in the backing array
            // stays out of the parcel.
            dest.writeByteArray(visualPayload.getBytes(), 0, visualPayload.getSize());
        }
        else {
            dest.writeInt(0);
        }

        dest.writeString(event.getStorageKey());
        // Deferred travels as one byte, 1 for true and 0 for false, which matches the == 1 test on
        // read.
        dest.writeByte((byte)((event.isDeferred() == true)? 1 : 0));
    }

    public final void writeLightEvent(Parcel dest) {
        dest.writeByte((byte) 0);
        dest.writeString(event.getSessionId());
        dest.writeString(event.getIntegrationId());
        dest.writeString(event.getEncryption());
        dest.writeString(event.getCorrelationId());
        dest.writeInt(event.getEventType().ordinal());
        dest.writeString(event.getModelData());
        dest.writeInt(event.getEventNumber());
        dest.writeInt(event.getNumEventsInBatch());
        Payload visualPayload = event.getVisualPayload();

        if(visualPayload != null) {
            dest.writeInt(visualPayload.getSize());
            dest.writeByteArray(visualPayload.getBytes(), 0, visualPayload.getSize());
        }
        else {
            dest.writeInt(0);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A write is refused before any byte reaches dest unless the event has a session id and at
        // least one of model data or metadata.
        if ((event.getModelData() == null && event.getMetadataPayload() == null)|| event.getSessionId() == null) {
            throw new IllegalArgumentException("An event must have at least a session id and a json description!");
        }

        try {
            // Encryption alone decides the layout.
            if (event.isEncrypted()) {
                writeFullEvent(dest);
            }
            else {
                writeLightEvent(dest);
            }
        }
        catch (Exception ex) {
            // A write failure is logged and rethrown, so the caller drops the partly written parcel.
            LOG.log('e', "exception %s when writing event to parcel", ex.getMessage());
            // Rethrowing the caught Exception compiles without a throws clause because the try
            // body can only throw unchecked exceptions.
            throw ex;
        }
    }

}

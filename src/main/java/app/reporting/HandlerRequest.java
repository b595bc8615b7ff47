package app.reporting;

import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.event2.EventParcel;
import app.event2.ReplayableEvent;
import app.event2.SessionEvent;

/**
 * A request to the reporting service, read from the extras that ReportService put into it.
 */
public class HandlerRequest {
    /**
     * Events of type 5 requests, handed over by reference because the service runs in the same
     * process; each request carries the key of its own events and takes them out when read.
     */
    public static final Map<Integer, List<? extends ReplayableEvent>> events = new ConcurrentHashMap<>();
    /**
     * Counter for the keys of events. Each type 5 request reads its own key back from the
     * eventsKey extra.
     */
    public static final AtomicInteger lastKey = new AtomicInteger();

    public final int type;
    public final ResultReceiver receiver;
    public final ServiceContract.ReportPayload metadata;
    public final List<SessionEvent> sessionEvents;
    public final List<Integer> eventIds;
    public final String session;

    public HandlerRequest(int type, ResultReceiver receiver, ServiceContract.ReportPayload metadata,
                          List<SessionEvent> sessionEvents, List<Integer> eventIds, String session) {
        this.type = type;
        this.receiver = receiver;
        this.metadata = metadata;
        this.sessionEvents = sessionEvents;
        this.eventIds = eventIds;
        this.session = session;
    }

    /**
     * Type 0 carries its events as parcels, type 5 by reference, type 1 as ids of stored events.
     */
    public static HandlerRequest fromExtras(Bundle extras) {
        // The class loader must be set before any parcelable is read. Otherwise app classes such
        // as EventParcel and ReportPayload could not be unmarshalled from the extras.
        extras.setClassLoader(HandlerRequest.class.getClassLoader());
        // This is -1 when the extra is absent. Any type other than 0 and 5 leaves sessionEvents
        // empty.
        int type = extras.getInt("Request", -1);
        List<SessionEvent> sessionEvents = new ArrayList<>();
        if (type == 0) {
            ArrayList<Parcelable> parcels = extras.getParcelableArrayList("events");
            if (parcels != null) {
                for (Parcelable parcel : parcels) {
                    // A parcel that could not be read comes back as null and is skipped.
                    if (parcel instanceof EventParcel) {
                        sessionEvents.add(((EventParcel) parcel).getEvent());
                    }
                }
            }
        } else if (type == 5) {
            // The events are removed, not just read, so the map drops them and a second read of
            // the same key finds nothing. A missing eventsKey reads as 0.
            List<? extends ReplayableEvent> handed = events.remove(extras.getInt("eventsKey"));
            if (handed != null) {
                for (ReplayableEvent event : handed) {
                    // Throws ClassCastException if anything other than a SessionEvent was stored
                    // under the key.
                    sessionEvents.add((SessionEvent) event);
                }
            }
        }
        // Absent ids become an empty list, so eventIds is never null.
        List<Integer> ids = extras.getIntegerArrayList("event_ids");
        return new HandlerRequest(type, (ResultReceiver) extras.getParcelable("receiver"),
                (ServiceContract.ReportPayload) extras.getParcelable("agentMetadata"), sessionEvents,
                ids != null ? ids : Collections.<Integer>emptyList(), extras.getString("session"));
    }

    public int getType() {
        return type;
    }
}

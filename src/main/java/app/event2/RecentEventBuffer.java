/*
 * Gives each of three event kinds a RingBufferList created with size 10 that holds timestamped
 * payloads. recordPayload and findNearestPayload share lock, so adding to a buffer and scanning it
 * do not interleave. Kinds outside the three get no buffer, so recording them does nothing and
 * lookups return null.
 */
package app.event2;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.common.RingBufferList;
import app.event.EventKind;

/**
 * Holds recently recorded payloads per event kind, so that the payload recorded closest before a given time
 * can be looked up.
 */
public class RecentEventBuffer {

    public static class CacheEntry {
        public final long timestamp;
        public final Map<String, Object> payload;

        public CacheEntry(long timestamp, Map<String, Object> payload) {
            this.timestamp = timestamp;
            this.payload = payload;
        }

        public Map<String, Object> getPayload() {
            return payload;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    public final Object lock = new Object();
    public final Map<EventKind, List<CacheEntry>> bufferedByType;

    public RecentEventBuffer() {
        this.bufferedByType = new EnumMap<>(EventKind.class);
        initBuffers(Arrays.asList(EventKind.rawCapture, EventKind.crashReport, EventKind.custom));
    }

    public Map<String, Object> findNearestPayload(EventKind type, long timestamp) {

        Map<String, Object> closestPayload = null;
        List<CacheEntry> entries = bufferedByType.get(type);

        if (entries == null || entries.isEmpty()) {
            return closestPayload;
        }

        synchronized (lock) {
            // Starting minDiff at timestamp with a strict < lets only entries with 0 <= diff <
            // timestamp qualify. Example: at 1000, entries at 400, 900 and 1100 give diffs 600,
            // 100 and -100, so the 900 entry wins. A later entry never replaces an equal diff, and
            // an entry at time 0 is never chosen.
            long minDiff = timestamp;
            Iterator<CacheEntry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                CacheEntry entry = iterator.next();
                if (entry != null) {
                    long timeDiff = timestamp - entry.getTimestamp();
                    if (0 <= timeDiff && timeDiff < minDiff) {
                        closestPayload = entry.getPayload();
                        minDiff = timeDiff;
                    }
                }
            }
        }

        return closestPayload;
    }



    public void recordPayload(EventKind type, Map<String, Object> payload, long timestamp) {
        List<CacheEntry> buffer = this.bufferedByType.get(type);
        if (null != buffer) {
            CacheEntry entry = new CacheEntry(timestamp, payload);
            synchronized (lock) {
                buffer.add(entry);
            }
        }
    }

    /**
     * Each call puts a new buffer for every kind given, replacing any buffer already stored for
     * that kind.
     */
    public final void initBuffers(Collection<EventKind> types) {
        int defaultSize = 10;
        for (EventKind type : types) {
            this.bufferedByType.put(type, new RingBufferList<CacheEntry>(defaultSize, CacheEntry.class));
        }
    }


}

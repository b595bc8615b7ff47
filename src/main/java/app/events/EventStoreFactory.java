/*
 * Stores session events in a SQLite reports table, one row per session and counter, and reads them
 * back. The factory takes the row cap from config and builds a SqliteEventStore over a new
 * ReportDatabaseHelper. On insert, the store first trims the oldest rows when the batch would pass
 * the cap. It then encrypts the metadata and snapshot of events that are not already encrypted,
 * using the key provider's current crypter, and writes the storage key and other fields into a
 * JSON attrs column. Queries rebuild EventImpl objects from those columns in readEvents, and each
 * operation closes the helper when it finishes.
 */
package app.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

import app.common.JsonUtils;
import app.config.Config;
import app.config.EncryptedConfig;
import app.config.RemoteConfig;
import app.crypto.CryptoException;
import app.event.EventKind;
import app.event2.EventImpl;
import app.event2.Payload;
import app.event2.SessionEvent;
import app.logging.Logger;
import app.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * An Event store implementation backed by sqlite.
 */
public class EventStoreFactory {
    /**
     * Row cap for the store, read from the config key maxBackupEvents, with 500 as the default.
     */
    public final int maxBackupEvents;
    public final EncryptedConfig keyProvider;
    public final Context context;

    public EventStoreFactory(Context context) {
        this(context, RemoteConfig.createDefaultConfig());
    }

    public EventStoreFactory(Context context, Config config) {
        this(context, EncryptedConfig.forConfig(config), config);
    }

    public EventStoreFactory(Context context, EncryptedConfig encryptedConfig, Config config) {
        this.context = context;
        this.maxBackupEvents = config.getInt("maxBackupEvents", 500);
        this.keyProvider = encryptedConfig;
    }

    /**
     * Create the event storage object.
     * @return event sink
     */
    public EventDatabase createStore() {
        // Each call builds a new helper, so two stores from one factory hold separate helpers over
        // the same database file.
        return new SqliteEventStore(new ReportDatabaseHelper(context), keyProvider, maxBackupEvents);
    }

    public static class SqliteEventStore implements EventDatabase {
        public final static Logger LOG = LoggerFactory.getLogger(SqliteEventStore.class);
        /**
         * Opened on demand by readableDb and writableDb, and closed by closeHelper at the end of
         * each operation.
         */
        public final SQLiteOpenHelper helper;
        /**
         * Soft cap: insertEvents trims before writing, but deleteOldest removes whole date groups.
         * The row count can therefore end up below the cap, or above it when deletion falls short.
         */
        public final int maxEvents;
        public final EncryptedConfig keyProvider;

        public SqliteEventStore(SQLiteOpenHelper helper, EncryptedConfig keyProvider, int maxEvents) {
            this.helper = helper;
            this.keyProvider = keyProvider;
            this.maxEvents = maxEvents;
        }

        @Override
        public int store(Collection<SessionEvent> events) {
            // The counters of inserted events go into a set that is then discarded; only the count
            // is returned.
            return insertEvents(events, new HashSet<Integer>());
        }

        @Override
        public boolean clear() {
            try {
                // Removes every row but keeps the table; returns false only when SQLite raises
                // SQLException.
                writableDb().execSQL("DELETE FROM reports");
                return true;
            } catch (SQLException ex) {
                return false;
            } finally {
                closeHelper();
            }
        }

        @Override
        public Collection<SessionEvent> getBySession(String sessionId) {
            // Integer.MAX_VALUE is the sentinel for no LIMIT clause in getBySessionLimited.
            return getBySessionLimited(sessionId, Integer.MAX_VALUE);
        }

        @Override
        public Collection<SessionEvent> getBySessionLimited(String sessionId, int limit) {
            LOG.log('d', "On getBySession for session : %s, limit : %d", sessionId, limit);
            Collection<SessionEvent> events = null;
            Cursor cursor = null;
            try {
                // Distinct query ordered by counter, so events come back in sequence. The limit is
                // passed as text, and as null when unlimited; for example, limit 50 gives LIMIT
                // 50.
                cursor = readableDb().query(true, "reports",
                        new String[]{
                                "session",
                                "counter",
                                "metadata",
                                "attrs",
                                "snapshot"},
                        "session=?",
                        new String[]{sessionId},
                        null,
                        null,
                        "counter",
                        limit != Integer.MAX_VALUE ? String.valueOf(limit) : null);
                // readEvents closes the cursor and returns null for zero rows, so callers get null
                // both for an empty session and for a query error.
                events = readEvents(cursor);
            } catch (SQLException e) {
                LOG.log('e', "Exception %s when trying to query db using session %s",
                        e.getMessage(), sessionId);
            }
            finally {
                closeHelper();
            }
            return events;
        }

        @Override
        public int insertEvents(Collection<SessionEvent> toInsert, Collection<Integer> inserted) {
            // inserted is an out parameter: it is cleared first and then filled with the counter
            // of each row written, so the caller can tell which events were stored.
            inserted.clear();
            long before = System.currentTimeMillis();
            int num_inserted = 0;
            // countEvents returns -1 on error, which only makes the cap check less likely to fire.
            int numEvents = (int) countEvents();
            if (toInsert.size() + numEvents > maxEvents) {
                // Deletes twice the overflow to leave headroom. Example: maxEvents 500, 480 rows
                // and 40 new events give (40 + 480 - 500) * 2 = 40 rows to remove.
                int numToDelete = (toInsert.size() + numEvents - maxEvents) * 2;
                LOG.log('w', "db exceed max size, deleting %d old entries", numToDelete);
                // countEvents and deleteOldest each close the helper, so the writable handle below
                // is opened again afterwards.
                int deleted = deleteOldest(numToDelete);
                if (deleted < numToDelete)
                    LOG.log('w', "only %d out of the required %d were deleted", deleted, numToDelete);
            }
            SQLiteDatabase db = writableDb();
            try {
                // No transaction wraps the loop, so rows written before a failure stay in the
                // table.
                for (SessionEvent event : toInsert) {
                    try
                    {
                        // Already-encrypted events bring their own storage key and metadata
                        // payload; the others are encrypted here with the provider's current
                        // crypter.
                        boolean encrypted = event.isEncrypted();
                        // The attrs column holds a JSON map of simple fields
                        Map<String, Object> attrs = new HashMap<>();
                        attrs.put("event", event.getEventType().getCode());

                        // The first element of the pair is recorded as the storage value, and the
                        // second is the Crypter that encrypts this row's blobs.
                        Pair<String, Crypter> payloadPair = keyProvider.getPayloadPair();

                        attrs.put("storage",
                                encrypted ? event.getStorageKey() : payloadPair.first);

                        if (!TextUtils.isEmpty(event.getCorrelationId()))
                            attrs.put("correlation_uuid", event.getCorrelationId());

                        if (!TextUtils.isEmpty(event.getEncryption()))
                            attrs.put("group_key", event.getEncryption());

                        if (!TextUtils.isEmpty(event.getIntegrationId()))
                            attrs.put("integration_id", event.getIntegrationId());

                        attrs.put("num_events_in_batch", event.getNumEventsInBatch());

                        // Only the first two batch flags are kept, as first_host and second_host;
                        // a null or empty array adds neither.
                        int[] hosts = event.getBatchFlags();
                        if (hosts != null) {
                            if (hosts.length > 0) {
                                attrs.put("first_host", hosts[0]);
                            }
                            if (hosts.length > 1) {
                                attrs.put("second_host", hosts[1]);
                            }
                        }

                        ContentValues values = new ContentValues();
                        values.put("session", event.getSessionId());
                        values.put("metadata", encrypted ? event.getMetadataPayload() :
                                keyProvider.encryptValue(event.getModelData(), payloadPair.second));
                        values.put("counter", event.getEventNumber());
                        // payloadBytes trims the payload buffer to its declared length before
                        // encryption.
                        byte[] visual = payloadBytes(event.getVisualPayload());
                        // A missing snapshot stays null in the column and is not encrypted.
                        if (visual != null && !encrypted)
                            visual = keyProvider.encryptValue(visual, payloadPair.second);
                        values.put("snapshot", visual);
                        // readEvents parses these same attrs keys back when rebuilding events.
                        values.put("attrs", JsonUtils.toJsonString(attrs, Collections.emptyList()));
                        // insertOrThrow raises SQLException on failure, including a repeated
                        // session and counter primary key, and the catch below then ends the whole
                        // batch.
                        long val = db.insertOrThrow("reports", null, values);
                        // The -1 check returns early with the rows written so far; finally still
                        // closes the helper.
                        if (val == -1) {
                            LOG.log('e', "Failed inserting event %s to database", event);
                            return num_inserted;
                        }
                        inserted.add(event.getEventNumber());
                        num_inserted++;
                    } catch (CryptoException e) {
                        //can't encrypt a single item, avoid failing all items
                        LOG.log('w', "Failed encrypting a db item before writing it to the database. error %s; this item will be lost", e.getMessage());
                    }
                }
            }
            catch (SQLException ex) {
                // An SQL error stops the batch; num_inserted and inserted still reflect the rows
                // already written.
                LOG.log('e', "exception %s when writing entry number %d", ex.getMessage(), num_inserted);
            } finally {
                closeHelper(); //always close db
            }
            LOG.log('d', "%d entries were entered to the database which took %d milliseconds", num_inserted,
                    (System.currentTimeMillis() - before));
            return num_inserted;
        }

        @Override
        public Iterable<SessionEvent> getBySessionIds(String session, List<Integer> eventIds) {
            LOG.log('d', "On getBySession for session %s", session);
            Cursor cursor = null;
            Collection<SessionEvent> events = null;
            // An empty list would still produce one placeholder from placeholders but no matching
            // argument from sessionArgs, so it is rejected before querying.
            if (eventIds.isEmpty())
                throw new IllegalArgumentException("Expecting ids");

            try {
                // Selects only the listed counters of one session, ordered by counter; ids not in
                // the table are simply absent from the result.
                cursor = readableDb().query(true, "reports", new String[]{"session",
                                "counter", "metadata", "attrs",
                                "snapshot"},
                        "session=? AND counter IN ("
                                + placeholders(eventIds) + ")",
                        sessionArgs(session, eventIds),
                        null, null, "counter", null);
                events = readEvents(cursor);
            } catch (SQLException e) {
                LOG.log('e', "Exception %s when trying to query db using session %s",
                        e.getMessage(), session);
            }
            finally {
                closeHelper();
            }
            // Null when no row matched or the query failed.
            return events;
        }

        @Override
        public Iterable<String> getSessions() {
            Cursor cursor = null;
            Collection<String> sessions = new ArrayList<>();
            try {
                // Distinct session ids in sorted order. Unlike the event queries, this returns an
                // empty list rather than null when nothing is found or on error.
                cursor = readableDb().query(true, "reports", new String[]{"session"},
                        null, null, null, null, "session", null);
                if (cursor != null) {
                    LOG.log('d', "database contain %d different sessions", cursor.getCount());
                    if (cursor.moveToFirst()) {
                        do {
                            sessions.add(cursor.getString(cursor.getColumnIndex("session")));
                        } while (cursor.moveToNext());
                    }
                    closeCursor(cursor);
                }
            } catch (SQLException e) {
                LOG.log('e', "Exception %s when trying to query db to get all sessions", e.getMessage());
            } finally {
                closeHelper();
            }
            return sessions;
        }

        @Override
        public boolean isEmpty() {
            // countEvents yields -1 on error, so a failed count also reads as empty.
            return countEvents() <= 0;
        }

        @Override
        public boolean deleteSession(String sessionId) {
            boolean ret = true;
            try {
                // Returns true even when no row matched; only SQLException gives false.
                int num_items_deleted = writableDb().delete("reports",
                        "session=?", new String[]{sessionId});
                LOG.log('d', "Session %s delete from database. %d hits were deleted successfully",
                        sessionId, num_items_deleted);
            }
            catch (SQLException ex) {
                LOG.log('e', "exception %s while deleting session %s from database", sessionId);
                ret = false;
            } finally {
                closeHelper();
            }
            return ret;
        }

        @Override
        public boolean deleteEvents(Iterable<SessionEvent> events) {
            boolean ret = true;
            // Groups counters by session, so each session costs one DELETE with an IN list.
            Map<String,List<Integer>> eventsBySession = new HashMap<>();
            for (SessionEvent event : events) {
                String sessionId = event.getSessionId();
                List<Integer> eventIds = eventsBySession.get(sessionId);
                if (eventIds == null) {
                    eventIds = new ArrayList<>();
                    eventsBySession.put(sessionId, eventIds);
                }
                eventIds.add(event.getEventNumber());
            }
            for (Map.Entry<String,List<Integer>> entry : eventsBySession.entrySet()) {
                try {
                    int num_items_deleted = writableDb().delete("reports",
                            "session=? AND counter IN (" + placeholders(entry.getValue()) + ")",
                            sessionArgs(entry.getKey(), entry.getValue()));
                    // A group that deletes nothing makes the whole call return false, but the
                    // remaining groups are still processed.
                    if (num_items_deleted < 1)
                        ret = false;
                    LOG.log('d', "successfully deleted events: %s", events);
                } catch (SQLException ex) {
                    LOG.logThrowable('e', "exception %s while deleting event %s from database", ex, entry);
                    ret = false;
                }
            }
            // The helper is closed once after all groups, not after each DELETE.
            closeHelper();
            return ret;
        }

        public final long countEvents() {
            // -1 marks a failed count; callers compare it as if the table were smaller than any
            // real size.
            long ret = -1;
            try {
                ret = DatabaseUtils.queryNumEntries(readableDb(), "reports");
            }
            catch (SQLException ex) {
                LOG.log('e', "exception %s when querying size of database", ex.getMessage());
            }
            finally {
                closeHelper();
            }
            return ret;
        }

        public final int deleteOldest(int numToDelete) {
            Cursor cursor = null;
            int num_deleted = 0;
            try {
                SQLiteDatabase db = writableDb();
                // Distinct dates in ascending order, oldest first. The date column defaults to
                // CURRENT_TIMESTAMP at insert, so rows written in the same second share a date.
                cursor = db.query(true, "reports",
                        new String[]{"date"},
                        null, null, null, null, "date", null);
                if (cursor != null) {
                    LOG.log('d', "database contain %d different dates", cursor.getCount());
                    if (cursor.moveToFirst()) {
                        do {
                            String oldestDate = cursor.getString(cursor.getColumnIndex("date"));
                            LOG.log('d', "Deleting entries with date %s", oldestDate);
                            // Removes all rows with this date at once, so the total can overshoot.
                            // Example: numToDelete 40, with the oldest two dates holding 30 rows
                            // each, deletes 60.
                            num_deleted += db.delete("reports",
                                    "date=?", new String[]{oldestDate});
                            if (numToDelete <= num_deleted) break; //stop after deleting the numToDelete items
                        } while (cursor.moveToNext());
                    }
                    closeCursor(cursor);
                    LOG.log('d', "%d entries were requested to be deleted from db, %d where deleted", numToDelete, num_deleted);
                }
            }
            catch (SQLException ex) {
                LOG.log('e', "exception %s while deleting %d values from the database", ex.getMessage(), numToDelete);
            }
            finally {
                closeHelper();
            }
            return num_deleted;
        }

        /**
         * SQLiteOpenHelper opens or creates the database on demand and runs onCreate or onUpgrade
         * on the first open.
         */
        public final SQLiteDatabase readableDb() {
            return helper.getReadableDatabase();
        }

        public final SQLiteDatabase writableDb() {
            return helper.getWritableDatabase();
        }

        /**
         * Closes the helper's database; the next readableDb or writableDb call opens it again.
         */
        public final void closeHelper() {
            if (helper != null)
                helper.close();
        }

        public final void closeCursor(Cursor cursor) {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        /**
         * Returns the payload's buffer when it is exactly getLength bytes, and otherwise a copy of
         * its first getLength bytes; getLength must not exceed the buffer size. Example: a
         * 1024-byte buffer with length 300 yields a new 300-byte array.
         */
        public final byte[] payloadBytes(Payload visualPayload) {
            if (visualPayload == null)
                return null;

            byte[] buffer = visualPayload.getBytes();
            if (buffer.length == visualPayload.getLength())
                return buffer;

            byte[] ret = new byte[visualPayload.getLength()];
            System.arraycopy(buffer, 0, ret, 0, visualPayload.getLength());
            return ret;
        }

        /**
         * Builds the bind arguments for placeholders: the session first, then each id as text.
         * Example: session s with ids [4, 7] gives [s, 4, 7].
         */
        public final String[] sessionArgs(String sessionId, Collection<Integer> ids) {
            String[] idArr = new String[ids.size() + 1];
            int i = 0;
            idArr[i++] = sessionId;
            for (Integer id : ids) {
                idArr[i++] = id.toString();
            }
            return idArr;
        }

        /**
         * Emits one ? per id, joined by " ,"; for example, three ids give "? ,? ,?". An empty list
         * still yields a single ?.
         */
        public final String placeholders(List<Integer> ids) {
            StringBuilder eid = new StringBuilder();
            for (int i = 0; i < ids.size() - 1; i++) {
                eid.append("?");
                eid.append(" ,");
            }
            eid.append("?");
            return eid.toString();
        }

        public final Collection<SessionEvent> readEvents(Cursor cursor) {
            // Null, not an empty collection, signals no rows; the cursor is closed either way.
            if (cursor == null || cursor.getCount() == 0) {
                LOG.log('d', "No result returned from query");
                closeCursor(cursor);
                return null;
            }
            long before = System.currentTimeMillis();
            Collection<SessionEvent> events = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do
                {
                    try {
                        String sessionId = cursor.getString(cursor.getColumnIndex("session"));
                        byte[] metadata = cursor.getBlob(cursor.getColumnIndex("metadata"));

                        int eventId = cursor.getInt(cursor.getColumnIndex("counter"));
                        byte[] visual = cursor.getBlob(cursor.getColumnIndex("snapshot"));
                        Payload visualPayload = null;
                        if (visual != null) {
                            // The whole blob is the payload, so its length equals the array
                            // length.
                            visualPayload = new Payload(visual, visual.length);
                        }

                        // Numeric attrs are cast to Integer, so the parser must return Integer for
                        // them; a JSONException drops only this row.
                        Map<String, Object> json = JsonUtils.parseMap(cursor.getString(cursor.getColumnIndex("attrs")));
                        EventKind eventKind = EventKind.fromCode((Integer)json.get("event"));
                        String encryptedKey = (String)json.get("storage");
                        String correlationId = (String)json.get("correlation_uuid");
                        String integrationId = (String)json.get("integration_id");

                        int numEventsInBatch = 0;
                        // Rows written without num_events_in_batch read back as 0.
                        if (json.containsKey("num_events_in_batch"))
                            numEventsInBatch = (Integer)json.get("num_events_in_batch");

                        // A missing first host is stored as -1 when a second host exists
                        int firstHost = -1;
                        int[] batchFlags = null;
                        // Rebuilds batchFlags: first only gives [first], second only gives [-1,
                        // second], both give [first, second], and neither leaves null.
                        if (json.get("first_host") != null) {
                             firstHost = (Integer) json.get("first_host");
                             batchFlags = new int[]{firstHost};
                        }
                        if (json.get("second_host") != null) {
                            batchFlags = new int[]{firstHost,
                                    (Integer) json.get("second_host")};
                        }

                        String encryptionKey = (String) json.get("group_key");

                        // Metadata and snapshot are passed on as read from the row, with no
                        // decryption here; the storage key and group key come from attrs.
                        SessionEvent eventReport = new EventImpl(sessionId, eventKind, metadata, visualPayload,
                                eventId, encryptedKey, correlationId, encryptionKey, numEventsInBatch, integrationId, true, batchFlags);

                        events.add(eventReport);
                    }
                    catch (JSONException e) {
                        LOG.logThrowable('e', "Failed reading event attribute of persisted event error %s. this item will be lost.", e, e.getMessage());
                    }
                }
                while (cursor.moveToNext());
            }
            // The count includes rows dropped for bad attrs.
            LOG.log('d', "%d entries were fetched from the database which took %d milliseconds", cursor.getCount(), (System.currentTimeMillis() - before));
            closeCursor(cursor);
            return events;
        }
    }
}

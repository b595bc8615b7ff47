/*
 * Turns a user custom event into a CustomEvent payload, or discards it when custom events are
 * switched off or its name is on the exclusion list. configure sets both the switch and the list.
 * Until it runs, customEventsEnabled is false, so every event is discarded. The payload is rebuilt
 * recursively by sanitizeValue, sanitizeCollection and sanitizeMap. Maps and collections become
 * new containers, supported values are kept, other objects become their toString, and null or
 * unconvertible entries are dropped with a diagnostic entry written to the sink.
 */
package app.capture;

import app.config.Config;
import app.config.ConfigListener;
import agent2.KeyValueSink;
import app.event2.EventInfo;
import app.event2.EventTypes;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.payload.CustomEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CustomEventProcessor extends BaseProcessor implements ConfigListener {
    public static final Logger LOG = LoggerFactory.getLogger(CustomEventProcessor.class);

    public final KeyValueSink diagnostics;
    public Collection<String> excludedEvents;
    public boolean customEventsEnabled;
    /**
     * A sentinel compared by reference. It separates "could not convert" from a null value, and
     * the sanitize methods drop it instead of putting it in their output.
     */
    public static final Object UNSUPPORTED_MARKER = new Object();

    public CustomEventProcessor(KeyValueSink diagnostics) {
        this.diagnostics = diagnostics;
        // Starts as an empty set so that process can call contains before configure has run.
        this.excludedEvents = Collections.emptySet();
    }

    @Override
    public ProcessResult process(EventInfo event, EventTypes.EventType eventType) {
        String customName = event.getCustomName();

        LOG.log('d', "On User Custom event : name : %s", customName);
        if (customEventsEnabled) {

            // The lookup matches the exact event name. It runs only after the enabled check has
            // passed.
            if (excludedEvents.contains(customName)) {
                LOG.log('w', "Discarding event %s as it is black listed by configuration", customName);
                return ProcessResult.Discard;
            }
            final Map<String, Object> rawCustomPayload = event.getCustomPayload();
            // A missing payload stays null rather than becoming an empty map.
            final Map<String, Object> payload = rawCustomPayload != null ? sanitizeMap(rawCustomPayload): null;
            event.setPayload(new CustomEvent(event.getCustomName(), event.getCustomIndex(), payload));
        } else {
            LOG.log('d', "Custom events have been disabled by the server");
            return ProcessResult.Discard;
        }
        return ProcessResult.Processed;
    }

    public final Object sanitizeValue(String key, Object value) {
        if (value == null) {
            return null;
        }

        // Collections and maps must be checked before isSupportedType. A java.util container would
        // otherwise pass its "java." package test and be kept without its entries being sanitized.
        if (value instanceof Collection) {
            return sanitizeCollection(key, (Collection<?>) value);
        }

        if (value instanceof Map) {
            return sanitizeMap((Map<String, Object>) value);
        }

        if (isSupportedType(value)) {
            return value;
        }
        // A toString that throws or returns null both yield the marker, so the caller drops the
        // entry.
        final String rval = safeToString(value);
        return rval != null ? rval : UNSUPPORTED_MARKER;
    }

    public final Collection<Object> sanitizeCollection(String key, Collection<?> col) {
        List<Object> newList = new ArrayList<>();
        // The index counts every element, including dropped ones, so a diagnostic names the
        // original position. For example, a null third element is reported under
        // "CustomEvent_Collection_<key>_2".
        int index = 0;
        for (Object o: col) {
            Object object = sanitizeValue(key, o);

            // A nested collection is reported under the key of the map entry that holds it,
            // because key is passed down unchanged.
            if (object == null) {
                final String diagnosticKey = String.format(Locale.US, "CustomEvent_Collection_%s_%d", key, index);
                final String message = String.format(Locale.US, "Error value on key: %s position %d is NULL! Discarding the entry", key, index);
                this.diagnostics.put(diagnosticKey, message);
            } else if (object != UNSUPPORTED_MARKER){
                newList.add(object);
            } else {
                // unsupported entry at this position, report that
                final String diagnosticKey = String.format(Locale.US, "CustomEvent_Collection_%s_%d", key, index);
                final String message = String.format(Locale.US, "Error parsing CustomEvents value on key: %s position %d, discarding entry", key, index);
                this.diagnostics.put(diagnosticKey, message);
            }
            index++;
        }
        return newList;
    }

    public final Map<String, Object> sanitizeMap(Map<String, Object> rawCustomPayload) {
        final Map<String, Object> newMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : rawCustomPayload.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            final Object newValue = sanitizeValue(key, value);
            if (newValue == null) {
                // Map diagnostics carry only the key. A later call with the same key overwrites
                // the earlier message in the sink.
                String diagnosticKey =  "CustomEvent_Dictionary_" + key;
                String message = String.format(Locale.US, "Error value on key: %s is NULL! Discarding the entry", key);
                this.diagnostics.put(diagnosticKey, message);
            } else if (newValue != UNSUPPORTED_MARKER) {
                newMap.put(key, newValue);
            } else {
                // unsupported entry at this key, report and skip
                String diagnosticKey =  "CustomEvent_Dictionary_" + key;
                String message = String.format(Locale.US, "Error parsing CustomEvents value on key: %s, discarding entry", key);
                this.diagnostics.put(diagnosticKey, message);
            }
        }

        return newMap;
    }

    public final boolean isSupportedType(Object object) {
        try {
            // Boxed primitives and String are kept as they are, and so is any class whose package
            // name starts with "java.", such as java.math.BigDecimal. A class with no package
            // makes getPackage() return null, and the resulting exception is caught, so the value
            // is reported as unsupported.
            if (object instanceof Boolean || object instanceof Byte || object instanceof Character || object instanceof Double ||
                    object instanceof Float || object instanceof Integer || object instanceof Long || object instanceof Short ||
                    object instanceof String || object.getClass().getPackage().getName().startsWith("java.")) {
                return true;
            }
        } catch (Exception e) {
        }
        LOG.log('e', "Class %s is a custom unsupported class as event parameters", object.getClass().getSimpleName());
        return false;
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    public final String safeToString(Object object) {
        try {
            return object.toString();
        } catch (Exception e) {
            LOG.logWithThrowable('e', "Exception when attempting toString a param object", e);
            return null;
        }
    }


    @Override
    public void configure(Config config) {
        // Defaults to enabled when the key is absent from the config.
        this.customEventsEnabled = config.get("customEventsEnabled", Boolean.TRUE);
        final Config eventsSection = config.getSection("events");
        // Each exclude entry is a map. Only its "eventName" value is used, and entries without
        // that key are skipped.
        final Collection<Map<String, String>> excluded = eventsSection.getCollection("exclude", Collections.<Map<String, String>>emptySet());

        final Collection<String> exclusionSet = new HashSet<>();
        for (Map<String, String> entry : excluded) {
            String eventName = entry.get("eventName");
            if (eventName != null) {
                exclusionSet.add(eventName);
            }
        }
        // Each configure call replaces the previous list rather than adding to it.
        if (!exclusionSet.isEmpty()) {
            excludedEvents = exclusionSet;
        } else {
            excludedEvents = Collections.emptySet();
        }
    }
}
